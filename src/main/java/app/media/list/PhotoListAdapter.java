/*
 * Lists photos in a swipe-menu RecyclerView with date header rows mixed in, using each MediaFile's
 * type as the view type. getItemViewType feeds onCreateContentView, which inflates the header,
 * parking or photo layout, and the same type steers the holder's view lookups and bindData. No
 * file is ever loaded from disk: a photo shows its in-memory thumbnail or a fixed image. The
 * listener is copied into holders at creation, so it must be set before rows are built.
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

public class PhotoListAdapter extends SwipeMenuAdapter {

    public Fragment fragment;
    public LayoutInflater inflater = null;

    /**
     * Held by reference; each element must be a MediaFile, and getItemCount treats null as empty.
     */
    public ArrayList items;

    public ItemClickListener listener;
    public void setListener(ItemClickListener listener) { this.listener = listener; }

    public PhotoListAdapter(Fragment fragment, ArrayList items) {
        this.fragment    = fragment;
        this.items       = items;
    }

    public void bindItem(PhotoViewHolder viewHolder, int position) {
        MediaFile item = (MediaFile) items.get(position);
        viewHolder.bindData(item);

    }

    @Override
    public PhotoViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        PhotoViewHolder viewHolder = new PhotoViewHolder(fragment, realContentView, viewType);
        // Only holders created after setListener receive the listener.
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
        // Returning item.type makes rows with the same type share recycled holders and layouts.
        return item.type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((PhotoViewHolder) viewHolder, position);
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        // Inflated once from the first parent's context, then reused.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        // 5: date header, 3: parking photo, anything else: photo
        View v;
        if (viewType == 5) {
            v = inflater.inflate(R.layout.item_remote_date_photo, parent, false);
        } else if(viewType == 3) {
            v = inflater.inflate(R.layout.item_parking_photo, parent, false);
        } else {
            v = inflater.inflate(R.layout.item_local_photo, parent, false);
        }
        return v;
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameText, flagText;
        public ImageView image, selectIcon;

        public int viewType;
        public ItemClickListener listener;

        public Fragment fragment;

        public PhotoViewHolder(Fragment fragment, View v, int viewType) {
            super(v);
            this.fragment = fragment;
            this.viewType = viewType;
            // Header rows look up only the flag text and get no click listener. Any type other
            // than 5 and 3 is treated as a plain photo row, matching the layout choice in
            // onCreateContentView.
            if (viewType == 5) {
                flagText = (TextView) v.findViewById(R.id.txt_flag);
            } else if(viewType == 3) {
                flagText = (TextView) v.findViewById(R.id.txt_flag);
                image = (ImageView) v.findViewById(R.id.img);
                selectIcon = (ImageView) v.findViewById(R.id.img_select);
                nameText = (TextView)  v.findViewById(R.id.name_txt);
                v.setOnClickListener(this);
            } else {
                image = (ImageView) v.findViewById(R.id.img);
                selectIcon = (ImageView) v.findViewById(R.id.img_select);
                nameText = (TextView)  v.findViewById(R.id.name_txt);
                v.setOnClickListener(this);
            }
        }

        public void bindData(MediaFile item) {
            AppLog.log("photo setData type:" + item.date + ", time:" + item.time + ", type:" + viewType + ", pos:" + getAdapterPosition());
            // Every visibility and image is set on both paths because holders are reused across
            // rows.
            if (viewType == 5) {
                if (item.isToday) {
                    flagText.setText(fragment.getString(R.string.today));
                } else {
                    flagText.setText(item.date);
                }
            } else if (viewType == 3) {
                // Parking rows always show the raw date in the flag text, whereas headers swap in
                // the today string.
                flagText.setText(item.date);
                if (item.time != null) {
                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(item.time);
                } else {
                    nameText.setVisibility(View.GONE);
                }
                // Parking rows need both a thumbnail and a url to show the thumbnail; otherwise
                // ic_no_image is shown.
                if (item.thumbnail != null && item.url != null) {
                    image.setImageDrawable(new BitmapDrawable(fragment.getResources(), item.thumbnail));
                } else {
                    image.setImageDrawable(fragment.getResources().getDrawable(R.mipmap.ic_no_image));
                }
                if (item.selected) {
                    selectIcon.setVisibility(View.VISIBLE);
                } else {
                    selectIcon.setVisibility(View.GONE);
                }
            } else {
                if (item.time != null) {
                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(item.time);
                } else {
                    nameText.setVisibility(View.GONE);
                }
                // Plain photos use the thumbnail when present and placeholder_photo otherwise;
                // unlike parking rows, no url is required.
                if (item.thumbnail != null) {
                    image.setImageDrawable(new BitmapDrawable(fragment.getResources(), item.thumbnail));
                } else {
                    image.setImageDrawable(fragment.getResources().getDrawable(R.mipmap.placeholder_photo));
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
            // Reports the holder's current adapter position, which can be RecyclerView.NO_POSITION
            // if the row has been removed; the listener receives it as is.
            if (listener != null)
                listener.onItemClick(getAdapterPosition());
        }
    }
}
