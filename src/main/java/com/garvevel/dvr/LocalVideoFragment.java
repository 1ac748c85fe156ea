/*
 * Shows local videos as a two-column grid over a list shared with its owner, with type 5 entries
 * spanning the full row. In the LocalActivity's editing mode a tap toggles an entry's selection.
 * Otherwise the tap opens Playback2Activity with the file's path, name, resolution, size, a
 * date-and-time string, mode 1 and its position. When playback answers request 0 with result code
 * 2, the entry at the returned position is removed, and the adapter and empty-state view are
 * updated through onItemRemoved.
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

import androidx.recyclerview.widget.GridLayoutManager;

import app.media.list.ItemClickListener;
import app.media.list.LocalMediaAdapter;
import app.util.AppLog;

import com.garvevel.model.MediaFile;
import com.inseal.CarDVR.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;

/**
 * 本地视频界面
 */
@SuppressLint("ValidFragment")
public class LocalVideoFragment extends Fragment {

    public LocalVideoFragment() {
    }

    /**
     * Stores the caller's list itself, so the owner and this fragment see each other's changes.
     */
    public LocalVideoFragment(ArrayList mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    public SwipeMenuRecyclerView recyclerView;

    public LocalMediaAdapter adapter;

    public final int initialOffset = 0;
    public final int spanCount = 2;

    public ArrayList mediaFiles = null;

    public ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // Unlike the photo grid, there is no path check before acting, so every entry responds
            // to taps.
            LocalActivity activity = (LocalActivity) getActivity();
            if (activity.editing) {
                MediaFile mf = (MediaFile) mediaFiles.get(position);
                mf.selected = !mf.selected;
                refreshItem(position);
                activity.updateSelectAllState();
            } else {
                MediaFile mf = (MediaFile) mediaFiles.get(position);
                AppLog.debug("file resolution = " + mf.resolution + "--file size = " + mf.size);
                Bundle bundle = new Bundle();
                bundle.putString("path", mf.path);
                bundle.putString("name", mf.name);
                bundle.putString("resolution", mf.resolution);
                bundle.putString("size", mf.size);
                // Date and time are joined with two spaces into a single display string.
                bundle.putString("videoTime", mf.date + "  " + mf.time);
                bundle.putInt("mode", 1);
                bundle.putInt("pos", position);
                AppLog.log("Local Video path:" + mf.path);
                AppLog.log("Local Video=====:" + mf.toString());
                Intent intent = new Intent(getActivity(), Playback2Activity.class);
                intent.putExtras(bundle);
                // Request code 0 is the only one onActivityResult acts on, and only together with
                // result code 2.
                startActivityForResult(intent, 0);
            }
        }
    };

    public RelativeLayout noneLayout;

    /**
     * Does a full redraw plus the empty-state toggle. noneLayout comes from onCreateView, so call
     * this only after the view is built.
     */
    public void refreshView() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (mediaFiles.size() == 0) {
            noneLayout.setVisibility(View.VISIBLE);
        } else {
            noneLayout.setVisibility(View.GONE);
        }
    }

    public void refreshItem(int position) {
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Expects the entry to be gone from mediaFiles already. The adapter animates the removal, and
     * the empty view follows the new size.
     */
    public void onItemRemoved(int position) {
        if (adapter != null) {
            adapter.notifyItemRemoved(position);
        }

        if (mediaFiles.size() == 0) {
            noneLayout.setVisibility(View.VISIBLE);
        } else {
            noneLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == 2) {
            AppLog.log("there is one video file have been deleted, now refresh view!");
            // A missing "pos" extra falls back to 0, the first entry.
            int delPos = data.getIntExtra("pos", 0);
            mediaFiles.remove(delPos);
            onItemRemoved(delPos);
            // After the removal, a type 5 entry left at delPos-1 is also removed when it has
            // become the last entry or when the entry now at delPos is type 5 as well. For
            // example, [5,A,5,B] with delPos 1 becomes [5,5,B]; entries 0 and 1 are both type 5,
            // so entry 0 goes, leaving [5,B].
            if (mediaFiles.size() - 1 == delPos - 1 && ((MediaFile) mediaFiles.get(delPos - 1)).type == 5) {
                mediaFiles.remove(delPos - 1);
                onItemRemoved(delPos - 1);
            } else if (((MediaFile) mediaFiles.get(delPos - 1)).type == 5 && ((MediaFile) mediaFiles.get(delPos)).type == 5) {
                mediaFiles.remove(delPos - 1);
                onItemRemoved(delPos - 1);
            }
        }
        // Logged for every result, including those the branch above ignores.
        AppLog.log("LocalVideoFragment onActivityResult requestcode == " + requestCode + "--resultcode ==" + resultCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local, container, false);
        recyclerView = (SwipeMenuRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        noneLayout = (RelativeLayout) view.findViewById(R.id.layout_none);
        TextView txt = (TextView) view.findViewById(R.id.txt_none);
        txt.setText(getString(R.string.none_video));

        ImageView img = (ImageView) view.findViewById(R.id.img_none);
        img.setImageResource(R.mipmap.ic_no_video);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Type 5 entries take both columns; every other entry takes one.
                MediaFile mediaFile = (MediaFile) mediaFiles.get(position);
                if (mediaFile.type == 5) {
                    return spanCount;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new LocalMediaAdapter(this, mediaFiles);
        adapter.setListener(itemClickListener);
        recyclerView.setAdapter(adapter);

        return view;
    }
}
