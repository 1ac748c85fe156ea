/*
 * Shows the remote device's videos as a vertical list and opens a tapped video in
 * Playback2Activity. VideoItemClickHandler handles taps and calls back through the static helpers
 * to read items, check and set loading, and call playVideo. The loading flag blocks further taps
 * until playVideo, a failed request or a dialog choice clears it. playerOpen blocks a second
 * player until onActivityResult runs. httpListener treats a reply's request id as a list position:
 * a reply containing "1440" leads to a download offer or notice, and any other reply plays the
 * video.
 */
package com.garvevel.dvr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.list.RemoteVideoAdapter;
import app.media.list.RemoteVideoListener;
import app.util.AppLog;

import http.HttpCallback;

import app.storage.StoragePaths;

import com.garvevel.model.MediaFile;
import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ValidFragment")
public class RemoteVideoFragment extends Fragment {

    /**
     * This same list is handed to RemoteVideoAdapter, so edits made elsewhere need a notify call
     * to show.
     */
    public ArrayList items = null;
    /**
     * VideoItemClickHandler sets this before opening a video. It is cleared in playVideo, in
     * httpListener's failure path and in the 1440 dialog paths.
     */
    public boolean loading = false;
    public int lastVisibleItem = 0;
    public SwipeMenuRecyclerView recyclerView;
    public LinearLayoutManager linearLayoutManager;
    public RemoteVideoAdapter adapter;
    public RelativeLayout noneLayout;
    /**
     * True from the moment the player is started until onActivityResult, so a double tap cannot
     * open two players.
     */
    public boolean playerOpen = false;
    /**
     * This class never creates the dialog; httpListener.onFinish only dismisses it when it is
     * showing.
     */
    public LoadingDialog progressDialog;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it items and the flags, when the activity is re-created,
		// for example on rotation.
		setRetainInstance(true);

	}

    public RemoteVideoFragment() {}

    public RemoteVideoFragment(ArrayList items) {
        this.items = items;
    }

    /**
     * Static accessors that VideoItemClickHandler uses to reach these fields.
     */
    public static boolean isLoading(RemoteVideoFragment fragment) {
        return fragment.loading;
    }

    public static ArrayList getItems(RemoteVideoFragment fragment) {
        return fragment.items;
    }

    public static void setLoading(RemoteVideoFragment fragment, boolean loading) {
        fragment.loading = loading;
    }

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        
        AppLog.log("RemoteVideoFragment onActivityResult");
        
		// Cleared for every result, including a cancel, so the next tap can open a player again.
		playerOpen = false;
		
		// On RESULT_OK, data must be non-null. The player returns the entry's position, which
		// defaults to 0 when absent, along with new fPath and path values. The entry is then
		// marked locked and its path and url are replaced.
		if (resultCode == Activity.RESULT_OK) {
			int pos = data.getIntExtra("pos", 0);
			String fPath = data.getStringExtra("fPath");
			String path = data.getStringExtra("path");
            AppLog.log("RemoteVideoFragment onActivityResult pos:" + pos);
            MediaFile mFile = (MediaFile)items.get(pos);
			mFile.locked = true;
			mFile.path = fPath;
			mFile.url = path;
		    refreshItem(pos);
		}
    }
 
    @Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_remote, container, false);

        recyclerView = (SwipeMenuRecyclerView) root.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        noneLayout = (RelativeLayout) root.findViewById(R.id.layout_none);
        TextView txtNone = (TextView) root.findViewById(R.id.txt_none);
        txtNone.setText(getString(R.string.none_video));
        ImageView imageNone = (ImageView) root.findViewById(R.id.img_none);
        imageNone.setImageResource(R.mipmap.ic_no_video);

        // Vertical and not reversed, so list position 0 is drawn at the top.
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new RemoteVideoAdapter(this, items);
        adapter.setListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
		return root;
	}

    public void refreshAdapter() {
        if (adapter != null) {
            updateEmptyView();
        }
    }

    public void refreshItem(int pos) {
        if (adapter != null) {
            adapter.notifyItemChanged(pos);
        }
    }

    public void removeItem(int pos) {
        if (adapter != null) {
            adapter.notifyItemRemoved(pos);
        }
    }

    /**
     * Calls notifyDataSetChanged, then shows the placeholder only when items is empty. noneLayout
     * must already have been set by onCreateView.
     */
    public void updateEmptyView() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (items.size() == 0) {
            noneLayout.setVisibility(View.VISIBLE);
        }
        else {
            noneLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Row taps and lock-icon taps go to a separate handler that holds this fragment.
     */
    public RemoteVideoListener itemClickListener = new VideoItemClickHandler(this);

    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            AppLog.log("===Video onScrollStateChanged newState:" + newState);

            RemoteActivity rActivity = (RemoteActivity) getActivity();

            // The in-flight guard is the activity's photoLoading flag, the same one the photo list
            // uses. A pending page request from either list therefore suppresses load-more here.
            if (rActivity.photoLoading)
            {
                return;
            }

            AppLog.log("===Video onScrollStateChanged lastVisibleItem:" + lastVisibleItem + ", size:" + items.size());

            //如果走到了最后并且停止滑动了
            if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                    (lastVisibleItem == -1 || lastVisibleItem == (items.size() - 1))) {
                // Reached only when scrolling stopped on the last row or with no row visible.
                // videoFirstFetch decides between requesting another page and showing the complete
                // toast.
                if (rActivity.videoFirstFetch)
                {
                    rActivity.photoLoading = true;
                    AppLog.log("Video onScrollStateChanged load more");
                    Toast.makeText(getActivity(), getString(R.string.load_more), Toast.LENGTH_SHORT).show();
                    rActivity.requestVideoList();
                }
                else
                {
                    Toast.makeText(getActivity(), getString(R.string.load_complete), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Saved so that the idle handler can tell whether the last row is showing.
            lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

            AppLog.log("===Video onScrolled lastVisibleItem:" + lastVisibleItem + ", dx:" + dx + ", dy:" + dy);
        }
    };

    /**
     * loading is cleared first, so taps are unblocked even when a player is already open and
     * nothing new starts. mFile.url must be non-null.
     */
    public final void playVideo(MediaFile mFile, int pos) {
		loading = false;
		
	    if (!playerOpen) {
	        playerOpen = true;
	        String path = mFile.url;
	        // Every "HI.MOV" in the url becomes "LO.MOV", so "clip_HI.MOV" is played as
	        // "clip_LO.MOV".
	        if (path.contains("HI.MOV")) {
	        	path = path.replace("HI.MOV", "LO.MOV");
	        }
	        Bundle bundle = new Bundle();
            // fPath carries the device path and path the playable url. onActivityResult reads the
            // same keys back.
            bundle.putString("fPath", mFile.path);
	        bundle.putString("path", path);
            bundle.putString("videoTime", mFile.date + "  " + mFile.time);
            bundle.putString("size", mFile.size);
	        bundle.putBoolean("lock", mFile.locked);
	        bundle.putInt("pos", pos);
	        bundle.putInt("mode", 0);
	        
	        AppLog.log("Remote Video path:" + mFile.url);
	        
	        Intent intent = new Intent(getActivity(), Playback2Activity.class);
	        intent.putExtras(bundle);
	        // Started from the fragment, so the result returns to this fragment's onActivityResult
	        // with request code 0.
	        startActivityForResult(intent, 0);
	        getActivity().overridePendingTransition(R.anim.trans_in_right, R.anim.trans_out_left);
		}
    }

    public static void openVideo(RemoteVideoFragment fragment, MediaFile file, int pos) {
        fragment.playVideo(file, pos);
    }

    /**
     * Handles replies where what is the list position that was requested.
     */
    public HttpCallback httpListener = new HttpCallback() {

        @Override
        public void onSucceed(int what, Response response) {

            int responseCode = response.getHeaders().getResponseCode();
            String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}",
                    responseCode, response.getNetworkMillis());
            String result = (String) response.get();
            AppLog.log("Remote onSucceed what:" + what + ", responseCode:" + responseCode +
                    ", headResult:" + headResult + ", result:\n" + result);

            MediaFile mFile = null;
            // An out-of-range what leaves mFile null. Then nothing is shown or opened, and loading
            // keeps its current value.
            if (what < items.size()) {
                mFile = (MediaFile) items.get(what);
            }

            // A reply containing "1440" is not played. If the file is absent from localVideoDir the user
            // may download it; otherwise they are told it is already downloaded.
            if (result != null && result.contains("1440") && mFile != null) {

                File defaultFile = new File(StoragePaths.localVideoDir, mFile.fileName);

                if (!defaultFile.exists()) {
                    ConfirmDialog cDialog = new ConfirmDialog(getActivity(), null,
                            getString(R.string.video_too_big_not_support_1440p),
                            getActivity().getString(R.string.cancel),
                            getActivity().getString(R.string.ok));
                    // A final copy that the anonymous dialog listener can capture.
                    final MediaFile downloadFile = mFile;
                    // Both buttons clear loading so the list accepts taps again; only confirm
                    // starts the download.
                    cDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            loading = false;
                        }

                        @Override
                        public void onConfirm(DialogInterface dialog) {
                            loading = false;
                            RemoteActivity rActivity = (RemoteActivity) getActivity();
                            rActivity.startSingleDownload(downloadFile);
                        }
                    });
                    cDialog.show();
                } else {
                    ConfirmDialog cDialog = new ConfirmDialog(getActivity(), getString(R.string.video_already_download_1440p));
                    cDialog.show();
                    loading = false;
                }

            } else {
                if (mFile != null) {
                    openVideo(RemoteVideoFragment.this, mFile, what);
                }
            }
        }

        @Override
        public void onFailed(int what, Response response) {

            // A failure only clears loading so the user can tap again; no message is shown.
            loading = false;

        }

        @Override
        public void onFinish(int what) {
            // Runs after a success or a failure. The dialog is dismissed only while the activity
            // is not finishing and the dialog is showing.
            if (!getActivity().isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                //加载进度条完成
                progressDialog.dismiss();
            }
        }
    };
}
