/*
 * Lists videos in a swipe-menu RecyclerView, with date header rows separating the video rows. The
 * MediaFile type selects the layout in onCreateContentView and the views the holder looks up: type
 * 5 is a header and every other type is a video row. Headers draw an axis line above them except
 * at the top of the list. Taps go to a RemoteVideoListener that each holder receives at creation,
 * and a tap on the lock icon reports separately from a tap on the rest of the row.
 */
package app.media.list;

import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvevel.model.MediaFile;
import com.inseal.CarDVR.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import app.util.AppLog;

import java.util.ArrayList;

public class RemoteVideoAdapter extends SwipeMenuAdapter {

    public Fragment fragment;
    public LayoutInflater inflater = null;

    /**
     * Kept by reference; elements must be MediaFile, and null counts as no rows.
     */
    public ArrayList items;

    public RemoteVideoListener listener;
    public void setListener(RemoteVideoListener listener) { this.listener = listener; }

    public RemoteVideoAdapter(Fragment fragment, ArrayList items) {
        this.fragment    = fragment;
        this.items       = items;
    }

    public void bindItem(RemoteVideoViewHolder viewHolder, int position) {
        MediaFile item = (MediaFile) items.get(position);
        viewHolder.bindData(item);
    }

    @Override
    public RemoteVideoViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        RemoteVideoViewHolder viewHolder = new RemoteVideoViewHolder(fragment, realContentView, viewType);
        // The listener is copied at creation, so a later setListener does not reach holders
        // already built.
        viewHolder.listener = listener;
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        MediaFile item = (MediaFile) items.get(position);
        // item.type is the view type, so headers and videos are recycled only within their own
        // kind.
        return item.type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((RemoteVideoViewHolder) viewHolder, position);
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        // Created lazily from the first parent's context.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        // 5: date header, anything else: video
        View v;
        if (viewType == 5) {
            v = inflater.inflate(R.layout.item_remote_date_video, parent, false);
        } else {
            v = inflater.inflate(R.layout.item_remote_video, parent, false);
        }
        return v;
    }

    public static class RemoteVideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameText, sizeText, downloadedText, timeText, flagText;
        public ImageView image, flagIcon, lockIcon;

        public int viewType;
        public RemoteVideoListener listener;

        public Fragment fragment;

        public View topAxis;

        public RemoteVideoViewHolder(Fragment fragment, View v, int viewType) {
            super(v);
            this.fragment = fragment;
            this.viewType = viewType;
            // Only video rows register click listeners, on the whole row and separately on the
            // lock icon, so onClick can tell the two apart by view id. Header rows cannot be
            // tapped.
            if (viewType == 5) {
                topAxis= v.findViewById(R.id.top_axis);
                flagText = (TextView) v.findViewById(R.id.txt_flag);
            } else {
                image = (ImageView) v.findViewById(R.id.img);
                flagIcon = (ImageView) v.findViewById(R.id.img_flag);
                downloadedText = (TextView) v.findViewById(R.id.txt_downloaded);
                lockIcon = (ImageView) v.findViewById(R.id.img_lock);
                lockIcon.setOnClickListener(this);
                timeText = (TextView) v.findViewById(R.id.txt_time);
                nameText = (TextView) v.findViewById(R.id.txt_name);
                sizeText = (TextView) v.findViewById(R.id.txt_size);
                v.setOnClickListener(this);
            }
        }

        /**
         * Holders are reused, so every visibility, image and text is written on each bind.
         */
        public void bindData(MediaFile item) {
            if (viewType == 5) {
                if (item.isToday) {
                    flagText.setText(fragment.getString(R.string.today));
                } else {
                    flagText.setText(item.date);
                }
                // The axis line above a header is hidden when getAdapterPosition() is 0 and shown otherwise. Both
                // states are set because holders are reused.
                if (getAdapterPosition() == 0) {
                    topAxis.setVisibility(View.INVISIBLE);
                } else {
                    topAxis.setVisibility(View.VISIBLE);
                }
            } else {
                // Without a thumbnail the placeholder image is shown; no file is loaded.
                if (item.thumbnail != null) {
                    image.setImageDrawable(new BitmapDrawable(fragment.getResources(), item.thumbnail));
                } else {
                    image.setImageDrawable(fragment.getResources().getDrawable(R.mipmap.placeholder_photo));
                }
                AppLog.log("RemoteVideo downloaded:" + item.downloaded);
                // The downloaded label appears only for items already marked as downloaded.
                if (item.downloaded) {
                    downloadedText.setVisibility(View.VISIBLE);
                } else {
                    downloadedText.setVisibility(View.GONE);
                }
                // A GONE view receives no touches, so onLockClick can fire only for rows whose
                // item is locked.
                if (item.locked) {
                    lockIcon.setVisibility(View.VISIBLE);
                } else {
                    lockIcon.setVisibility(View.GONE);
                }
                // Selection is shown by swapping the flag icon's image rather than hiding the
                // icon.
                if (item.selected) {
                    flagIcon.setImageResource(R.mipmap.flag_selected);
                } else {
                    flagIcon.setImageResource(R.mipmap.flag_normal);
                }
                // These texts are set even when the values are null, which a TextView shows as
                // empty.
                timeText.setText(item.time);
                nameText.setText(item.name);
                sizeText.setText(item.size);
            }
        }

        @Override
        public void onClick(View v) {
            // The lock icon has its own click handler, so a tap on it reports onLockClick instead
            // of onItemClick. Both pass getAdapterPosition().
            switch (v.getId()) {
                case R.id.img_lock:
                    if (listener != null)
                        listener.onLockClick(getAdapterPosition());
                    break;
                default:
                    if (listener != null)
                        listener.onItemClick(getAdapterPosition());
                    break;
            }
        }
    }
}
