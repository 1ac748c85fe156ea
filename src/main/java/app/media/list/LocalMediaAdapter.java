/*
 * Shows local media files in a swipe-menu RecyclerView, choosing a row layout and a holder setup
 * from each MediaFile's integer type. getItemViewType returns item.type, and the swipe base class
 * passes that type to onCreateContentView to inflate a layout and then to
 * onCompatCreateViewHolder, whose holder looks up only the views that layout carries. bindData
 * later fills those views by the same type: 5 is a date header, 3 a parking photo, 1 a photo, and
 * 0 and 2 are video rows. The click listener is copied into each holder when the holder is
 * created, so setListener must run before the list builds its rows.
 */
package app.media.list;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvevel.model.MediaFile;
import com.inseal.CarDVR.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import app.util.AppLog;

import java.io.File;
import java.util.ArrayList;

public class LocalMediaAdapter extends SwipeMenuAdapter {

    /**
     * Supplies strings, resources and the activity that Glide ties its loads to; every holder
     * shares it.
     */
    public Fragment fragment;
    /**
     * Created lazily from the first parent's context and reused for every later row.
     */
    public LayoutInflater inflater = null;

    /**
     * Holds the caller's list by reference. Every element must be a MediaFile or the casts in
     * getItemViewType and bindItem throw, and changes to the list need a notify call on the
     * adapter.
     */
    public ArrayList items;

    /**
     * Handed to holders only when they are created; replacing it later does not reach holders
     * already built.
     */
    public ItemClickListener listener;
    public void setListener(ItemClickListener listener) { this.listener = listener; }

    public LocalMediaAdapter(Fragment fragment, ArrayList items) {
        this.fragment    = fragment;
        this.items       = items;
    }

    /**
     * Looks up the item at the adapter position and lets the holder, whose viewType was fixed at
     * creation, decide which fields to fill.
     */
    public void bindItem(LocalMediaViewHolder viewHolder, int position) {
        MediaFile item = (MediaFile) items.get(position);
        viewHolder.bindData(item);
    }

    @Override
    public LocalMediaViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        // viewType here is the value getItemViewType returned, so the holder looks up the same
        // view ids that the inflated layout carries.
        LocalMediaViewHolder viewHolder = new LocalMediaViewHolder(fragment, realContentView, viewType);
        viewHolder.listener = listener;
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list shows no rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        MediaFile item = (MediaFile) items.get(position);
        // The raw type doubles as the view type, so items with equal types share recycled holders
        // and layouts.
        return item.type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((LocalMediaViewHolder) viewHolder, position);
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        // 5: date header, 3: parking photo, 1: photo, anything else: video
        View v = null;
        // Types 0, 2 and any unlisted value all fall to the video layout, but the holder looks up
        // video fields only for 0 and 2.
        if (viewType == 5) {
            v = inflater.inflate(R.layout.item_remote_date_photo, parent, false);
        } else if (viewType == 3) {
            v = inflater.inflate(R.layout.item_parking_photo, parent, false);
        } else if (viewType == 1) {
            v = inflater.inflate(R.layout.item_local_photo, parent, false);
        } else {
            v = inflater.inflate(R.layout.item_local_video, parent, false);
        }
        return v;
    }

    public static class LocalMediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image, lockIcon, selectIcon;
        public RelativeLayout durationLayout;
        public TextView nameText, resolutionText, durationText, sizeText, flagText;

        public int viewType;
        public ItemClickListener listener;

        public Fragment fragment;

        /**
         * RESOURCE disk caching stores the decoded, transformed image, and centerCrop fills the
         * ImageView; the placeholder is added per load in bindData.
         */
        public RequestOptions options;

        {
            options = new RequestOptions()
                  .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                  .centerCrop();
        }

        public LocalMediaViewHolder(Fragment fragment, View v, int viewType) {
            super(v);
            this.fragment = fragment;
            this.viewType = viewType;
            // Each branch looks up only the ids its layout has, and views that are not looked up
            // stay null. The date header registers no click listener, so header rows cannot be
            // tapped.
            if (viewType == 5) {
                flagText = (TextView) v.findViewById(R.id.txt_flag);
            } else if ((viewType == 0) || (viewType == 2)){
                image = (ImageView) v.findViewById(R.id.img);
                lockIcon = (ImageView) v.findViewById(R.id.img_lock);
                selectIcon = (ImageView) v.findViewById(R.id.img_select);
                durationLayout = (RelativeLayout) v.findViewById(R.id.duration_layout);
                nameText = (TextView) v.findViewById(R.id.name_txt);
                resolutionText = (TextView) v.findViewById(R.id.resolution_txt);
                durationText = (TextView) v.findViewById(R.id.duration_txt);
                sizeText = (TextView) v.findViewById(R.id.size_txt);
                v.setOnClickListener(this);
            } else if (viewType == 1) {
                image = (ImageView) v.findViewById(R.id.img);
                selectIcon = (ImageView) v.findViewById(R.id.img_select);
                nameText = (TextView)  v.findViewById(R.id.name_txt);
                v.setOnClickListener(this);
            } else if (viewType == 3) {
                flagText = (TextView) v.findViewById(R.id.txt_flag);
                image = (ImageView) v.findViewById(R.id.img);
                selectIcon = (ImageView) v.findViewById(R.id.img_select);
                nameText = (TextView)  v.findViewById(R.id.name_txt);
                v.setOnClickListener(this);
            }
        }

        public void bindData(MediaFile item) {
            // Logs whether img_lock was found, since findViewById returns null when the inflated
            // layout lacks that id.
            AppLog.logWithTag("LocalFile", "viewType:" + viewType + " ,img_lock:" + (lockIcon != null));
            if (viewType == 5) {
                // Today's header shows the localized today string instead of the raw date.
                if (item.isToday) {
                    flagText.setText(fragment.getString(R.string.today));
                } else {
                    flagText.setText(item.date);
                }
            } else if ((viewType == 2) || (viewType == 0)) {
                // A thumbnail already in memory wins. Otherwise Glide decodes the file at
                // item.path, showing placeholder_photo until it arrives, and Glide.with the
                // activity ties the load to that activity's lifecycle.
                if (item.thumbnail != null) {
                    image.setImageDrawable(new BitmapDrawable(fragment.getResources(), item.thumbnail));
                } else {
                    File f = new File(item.path);
                    Glide.with(fragment.getActivity())
                            .load(Uri.fromFile(f))
                            .apply(options.placeholder(R.mipmap.placeholder_photo))
                            .into(image);
                }
                nameText.setText(item.time);

                AppLog.logWithTag("LocalFile", "file.resolution:" + item.resolution);
                // Maps the raw resolution text to a label by substring, checked in order, so the
                // first match wins and text containing none of these numbers stays 1080P. For
                // example, 1280x720 gives 720P; 720x480 skips the 720 test because it also
                // contains 480 and gives 480P; 864x486 matches 864 first and gives 486P.
                if (item.resolution != null) {
                    String resolution = "1080P";
                    String source = item.resolution;
                    if (source.contains("2160")) {
                        resolution = "2160P";
                    } else if (source.contains("1440")) {
                        resolution = "1440P";
                    } else if (source.contains("1080")) {
                        resolution = "1080P";
                    } else if (source.contains("720") && !source.contains("480")) {
                        resolution = "720P";
                    } else if (source.contains("864")) {
                        resolution = "486P";
                    } else if (source.contains("480")) {
                        resolution = "480P";
                    } else if (source.contains("486")) {
                        resolution = "486P";
                    }

                    resolutionText.setText(resolution);
                }
                if (item.size != null) {
                    sizeText.setText(item.size);
                }

                AppLog.logWithTag("LocalFile", "file.duration:" + item.duration);
                // Every visibility flag is set in both directions because recycled holders keep
                // the state of the row they last showed.
                if (item.duration != null) {
                    durationText.setText(item.duration);
                    durationLayout.setVisibility(View.VISIBLE);
                } else {
                    durationLayout.setVisibility(View.GONE);
                }
                if (item.selected) {
                    selectIcon.setVisibility(View.VISIBLE);
                } else {
                    selectIcon.setVisibility(View.GONE);
                }
                AppLog.logWithTag("LocalFile", "file.lock:" + item.locked);
                // Only type 0 and 2 holders look up img_lock, and it stays null when their layout
                // lacks that id, so the lock state is skipped in that case.
                if (lockIcon != null) {
                    if (item.locked) {
                        lockIcon.setVisibility(View.VISIBLE);
                    } else {
                        lockIcon.setVisibility(View.GONE);
                    }
                }
            } else if (viewType != 3) {
                if (item.thumbnail != null) {
                    image.setImageDrawable(new BitmapDrawable(fragment.getResources(), item.thumbnail));
                } else {
                    File f = new File(item.path);
                    Glide.with(fragment.getActivity())
                            .load(Uri.fromFile(f))
                            .apply(options.placeholder(R.mipmap.placeholder_photo))
                            .into(image);
                }
                // A missing time hides the label instead of leaving an empty gap.
                if (item.time != null) {
                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(item.time);
                } else {
                    nameText.setVisibility(View.GONE);
                }
                if (item.selected) {
                    selectIcon.setVisibility(View.VISIBLE);
                } else {
                    selectIcon.setVisibility(View.GONE);
                }
            } else {
                flagText.setText(item.date);
                // Without a path there is nothing to load, so ic_no_image is shown even if a
                // thumbnail exists. With a path, a thumbnail wins over a Glide load of the file.
                if (item.thumbnail != null && item.path != null) {
                    image.setImageDrawable(new BitmapDrawable(fragment.getResources(), item.thumbnail));
                } else if (item.path == null) {
                    image.setImageResource(R.mipmap.ic_no_image);
                } else {
                    File f = new File(item.path);
                    Glide.with(fragment.getActivity())
                            .load(Uri.fromFile(f))
                            .apply(options.placeholder(R.mipmap.placeholder_photo))
                            .into(image);
                }
                if (item.time != null) {
                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(item.time);
                } else {
                    nameText.setVisibility(View.GONE);
                }
                if (item.selected) {
                    selectIcon.setVisibility(View.VISIBLE);
                } else {
                    selectIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position, which is
            // RecyclerView.NO_POSITION once the holder no longer maps to data; that value is
            // passed on unchanged.
            if (listener != null)
                listener.onItemClick(getAdapterPosition());
        }
    }

}
