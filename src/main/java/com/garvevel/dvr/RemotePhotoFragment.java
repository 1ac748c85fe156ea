/*
 * Shows the remote device's photo list as a three-column grid and opens a tapped photo in
 * ImageDetailActivity once a copy of it is on local storage. The constructor takes the item list,
 * and the same list is shared with PhotoListAdapter, so the host RemoteActivity changes it and
 * then calls refreshAdapter, refreshItem or removeItem to redraw. When a tapped photo has neither
 * a local nor a parking-folder copy, pendingPosition is recorded and the activity is asked to
 * download the file; openPendingItem opens that entry when it is called. The scroll listener asks
 * the activity for another page when the grid comes to rest on its last item, guarded by the
 * activity's photoLoading and photoFirstFetch flags.
 */
package com.garvevel.dvr;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.list.ItemClickListener;
import app.media.list.PhotoListAdapter;
import app.util.AppLog;

import app.storage.StoragePaths;

import com.garvevel.model.MediaFile;
import com.inseal.CarDVR.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class RemotePhotoFragment extends Fragment {

    /**
     * Raw list of MediaFile entries. It is null unless the one-argument constructor ran, and it
     * must be non-null before onCreateView, which hands this same instance to the adapter and the
     * span lookup.
     */
    public ArrayList items = null;
    /**
     * This class only writes this flag, resetting it each time the view is built.
     */
    public boolean loading = false;
    /**
     * Last position the layout manager reported as visible. It starts at 0 and is -1 when no item
     * is visible; the scroll listener treats -1 like being at the end of the list.
     */
    public int lastVisibleItem = 0;
    /**
     * -1 means no download is waiting to be opened. Only onItemClick sets it, when neither a local
     * nor a cached copy exists; openPendingItem sets it back to -1 once the entry is opened.
     */
    public int pendingPosition = -1;
    public SwipeMenuRecyclerView recyclerView;
    public GridLayoutManager gridLayoutManager;
    public PhotoListAdapter adapter;
    public RelativeLayout noneLayout;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        AppLog.log("RemotePhotoFragment onActivityResult");
	}
	
	/**
	 * Does nothing until onCreateView has built the adapter. This also keeps updateEmptyView from
	 * touching noneLayout before that view exists.
	 */
	public void refreshAdapter() {
		if (adapter != null) {
			updateEmptyView();
		}
	}
	
	/**
	 * Redraws one cell, for example after its selected flag flips in edit mode.
	 */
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

    public RemotePhotoFragment() {}

    /**
     * The list passed here is kept by reference, not copied, so the caller's later edits show up
     * after a notify call.
     */
    public RemotePhotoFragment(ArrayList items) {
        this.items = items;
    }

    /**
     * Tells the adapter that the whole list changed, then shows the placeholder only when items is
     * empty. noneLayout is used without a null check, so onCreateView must have run first.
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
     * Opens the entry whose download onItemClick started. The localPhotoDir copy is preferred;
     * otherwise the parking-photo folder path is passed. Resetting pendingPosition at the end
     * makes a second call do nothing.
     */
    public void openPendingItem() {
        if (pendingPosition != -1) {
            MediaFile mFile = (MediaFile) items.get(pendingPosition);

            Bundle bundle = new Bundle();
            bundle.putBoolean("isLocal", false);
            bundle.putInt("pos", pendingPosition);
            bundle.putString("date", mFile.date);
            bundle.putString("time", mFile.time);

            File localFile = new File(StoragePaths.localPhotoDir, mFile.fileName);
            File cacheFile = new File(StoragePaths.localParkingPhotoDir, mFile.fileName);

            if (!localFile.exists()) {
                bundle.putString("path", cacheFile.getAbsolutePath());
            } else {
                bundle.putString("path", localFile.getAbsolutePath());
            }

            Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
            intent.putExtras(bundle);
            // Started through the activity, so the result goes to the activity's onActivityResult
            // with request code 1, not to this fragment.
            getActivity().startActivityForResult(intent, 1);
            pendingPosition = -1;
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_remote_photo, container, false);

        recyclerView = (SwipeMenuRecyclerView) root.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        noneLayout = (RelativeLayout) root.findViewById(R.id.layout_none);
        TextView txtNone = (TextView) root.findViewById(R.id.txt_none);
        txtNone.setText(getString(R.string.none_photo));
        ImageView imageNone = (ImageView) root.findViewById(R.id.img_none);
        imageNone.setImageResource(R.mipmap.ic_no_image);

        // Three spans per row, so ordinary photos, which take one span each, fit three to a row.
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // items of media type 5 take the full row
                if (((MediaFile)items.get(i)).type == 5) {
                    // This value must equal the span count given to the GridLayoutManager above
                    // for the item to fill the row.
                    return 3;
                }
                else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new PhotoListAdapter(this, items);
        adapter.setListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        loading = false;
		
		return root;
	}

    /**
     * In edit mode a tap toggles selection. Otherwise it opens an existing copy, or it starts a
     * download that openPendingItem later opens.
     */
    public ItemClickListener itemClickListener = new ItemClickListener() {

        @Override
        public void onItemClick(int position) {
            AppLog.log("mOnItemClickListener position:" + position);
            MediaFile mFile = (MediaFile)items.get(position);

            // Entries with a null url ignore taps.
            if (mFile.url != null) {
                RemoteActivity rActivity = (RemoteActivity) getActivity();
                // In edit mode no file is opened. The activity's select-all text is refreshed
                // because the selection count changed.
                if (rActivity.editMode) {
                    mFile.selected = !mFile.selected;
                    refreshItem(position);
                    rActivity.updateSelectAllText();
                }
                else {
                    File localFile = new File(StoragePaths.localPhotoDir, mFile.fileName);
                    File cacheFile = new File(StoragePaths.localParkingPhotoDir, mFile.fileName);
                    // Neither copy is on disk. For example, tapping position 4 sets
                    // pendingPosition to 4 so that openPendingItem later opens items[4]. Nothing
                    // happens if the activity is finishing.
                    if (!localFile.exists() && !cacheFile.exists()) {
                        if (!rActivity.isFinishing()) {
                            pendingPosition = position;
                            ((RemoteActivity)getActivity()).downloadSingleFile(mFile);
                        }
                    } else {

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isLocal", false);
                        bundle.putInt("pos", position);
                        bundle.putString("date", mFile.date);
                        bundle.putString("time", mFile.time);

                        // When both copies exist, the local folder wins.
                        if (!localFile.exists()) {
                            bundle.putString("path", cacheFile.getAbsolutePath());
                        } else {
                            bundle.putString("path", localFile.getAbsolutePath());
                        }

                        Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
                        intent.putExtras(bundle);
                        getActivity().startActivityForResult(intent, 1);
                    }
                }
            }
        }
    };

    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            AppLog.log("===Photo onScrollStateChanged newState:" + newState);

            RemoteActivity rActivity = (RemoteActivity) getActivity();

            // While a page request is outstanding, every scroll event returns here, so a second
            // request is not sent.
            if (rActivity.photoLoading)
            {
                return;
            }

            AppLog.log("===Photo onScrollStateChanged lastVisibleItem:" + lastVisibleItem + ", size:" + items.size());

            //如果走到了最后并且停止滑动了
            if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                    (lastVisibleItem == -1 || lastVisibleItem == (items.size() - 1))) {
                // Reached only when scrolling stopped with the last item visible, or with none
                // visible. With 30 items, lastVisibleItem 29 gets here and 28 does not.
                // photoFirstFetch then chooses between asking for another page and showing the
                // load-complete toast.
                if (rActivity.photoFirstFetch)
                {
                    // The flag is set before the request so the guard above blocks repeats. This
                    // class never clears it.
                    rActivity.photoLoading = true;
                    AppLog.log("Photo onScrollStateChanged load more");
                    Toast.makeText(getActivity(), getString(R.string.load_more), Toast.LENGTH_SHORT).show();
                    rActivity.requestPhotoList();
                }
                else
                {
                    Toast.makeText(getActivity(), getString(R.string.load_complete), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Updated on every scroll so that the idle handler can compare it with the end of the
            // list.
            lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();

            AppLog.log("===Photo onScrolled lastVisibleItem:" + lastVisibleItem + ", dx:" + dx + ", dy:" + dy);
        }
    };
}
