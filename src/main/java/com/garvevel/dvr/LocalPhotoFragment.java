/*
 * Shows the album's local photos as a three-column grid, backed by a list that the owner passes in
 * and this fragment edits in place. Type 5 entries fill a whole row. When the LocalActivity is in
 * editing mode, a tap toggles an entry's selection; otherwise it opens ImageDetailActivity at the
 * tapped position. An OK result from that screen names a deleted path, which is removed from the
 * list, or blanked for type 3 entries, before the adapter is told. refreshView, refreshItem and
 * onItemRemoved keep the adapter and the empty-state layout in step with the list after each
 * change.
 */
package com.garvevel.dvr;

import android.annotation.SuppressLint;
import android.app.Activity;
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
 * 本地照片界面
 */
@SuppressLint("ValidFragment")
public class LocalPhotoFragment extends Fragment {

    public SwipeMenuRecyclerView recyclerView;
    public LocalMediaAdapter adapter;
    public final int initialOffset = 0;
    public final int spanCount = 3;
    /**
     * Raw list of MediaFile, shared by reference with the caller and the adapter. Every method
     * here reads it without a null check, so it is expected to be set through the one-argument
     * constructor before the view is built.
     */
    public ArrayList mediaFiles = null;

    public ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(int position) {
            MediaFile mf = (MediaFile) mediaFiles.get(position);
            LocalActivity activity = (LocalActivity) getActivity();
            // Entries with a null path ignore taps in both modes. Deleted type 3 entries get a
            // null path in onActivityResult, so blanked slots stay inert.
            if (mf.path != null) {
                if (activity.editing) {
                    mf.selected = !mf.selected;
                    // Only the flipped row is redrawn, then the activity recomputes its select-all
                    // state from the new flags.
                    refreshItem(position);
                    activity.updateSelectAllState();
                } else {
                    Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isLocal", true);
                    bundle.putInt("curPos", position);
                    intent.putExtras(bundle);
                    // The detail screen's answer arrives in onActivityResult below, which reads
                    // the deleted path rather than the position.
                    startActivityForResult(intent,0);
                }
            }
        }
    };

    public RelativeLayout noneLayout;

    public LocalPhotoFragment() {
    }

    public LocalPhotoFragment(ArrayList mfs) {
        mediaFiles = mfs;
    }

    /**
     * Redraws the whole grid, then shows noneLayout only when the list is empty. noneLayout is
     * assigned in onCreateView, so the view must exist before this is called.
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
     * Call only after the entry has already been taken out of mediaFiles, because the empty check
     * reads the list's current size.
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
        AppLog.log("LocalPhotoFragment onActivityResult");

        if (resultCode == Activity.RESULT_OK) {
            String deletePath = data.getStringExtra("deleteItem");
            int del = data.getIntExtra("pos", -1);
            for (int i = 0; i < mediaFiles.size(); i++) {
                String path = ((MediaFile) mediaFiles.get(i)).path;
                AppLog.debug("path : " + path + " , " + deletePath);

                if (path == null || !path.equals(deletePath)) {
                    continue;
                }
                // A match that is not type 3 is removed, then an orphaned type 5 entry just before
                // it is dropped too. For [5,A,5,B], deleting B at 3 leaves [5,A,5]; the last entry
                // is type 5 at i-1, so it goes, giving [5,A]. Deleting A at 1 leaves [5,5,B];
                // entries 0 and 1 are both type 5, so entry 0 goes.
                if (((MediaFile) mediaFiles.get(i)).type != 3) {
                    mediaFiles.remove(i);
                    onItemRemoved(i);
                    if (i - 1 == mediaFiles.size() - 1 && ((MediaFile) mediaFiles.get(i - 1)).type == 5) {
                        mediaFiles.remove(i - 1);
                        onItemRemoved(i - 1);

                    } else if (((MediaFile) mediaFiles.get(i - 1)).type == 5 && ((MediaFile) mediaFiles.get(i)).type == 5) {
                        mediaFiles.remove(i - 1);
                        onItemRemoved(i - 1);
                    }
                    // Stops after the first removal, since every index past i has shifted.
                    return;
                } else {
                    ((MediaFile) mediaFiles.get(i)).path = null;
                    ((MediaFile) mediaFiles.get(i)).time = null;
                    ((MediaFile) mediaFiles.get(i)).date = "";
                    // A type 3 match keeps its slot, with path, time and date cleared. The loop
                    // then continues, so every type 3 entry with that path is blanked.
                    refreshItem(i);
                }
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local, container, false);
        recyclerView = (SwipeMenuRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        noneLayout = (RelativeLayout) view.findViewById(R.id.layout_none);
        TextView txt = (TextView) view.findViewById(R.id.txt_none);
        txt.setText(getString(R.string.none_photo));

        ImageView img = (ImageView) view.findViewById(R.id.img_none);
        img.setImageResource(R.mipmap.ic_no_image);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        // Type 5 entries span all three columns and so sit alone on a row; every other entry takes
        // one cell.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                MediaFile mediaFile = (MediaFile) mediaFiles.get(position);
                if (mediaFile.type == 5) {
                    return spanCount;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // The adapter holds this same list object, so edits made here followed by a notify call
        // are exactly what it shows.
        adapter = new LocalMediaAdapter(this, mediaFiles);
        adapter.setListener(itemClickListener);

        recyclerView.setAdapter(adapter);
        return view;
    }

}
