/*
 * Backs a ListView of string options in which one selected row is marked by a visible button.
 * getView reuses rows through a holder stored in each view's tag. A tap on a row updates the
 * selection, reports the position to the listener and redraws the list so the marker moves.
 */
package app.media.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inseal.CarDVR.R;

import java.util.ArrayList;

public class VideoSizeAdapter extends BaseAdapter {

    public ItemClickListener listener;

    public Context context;

    /**
     * Every element must be a String, because getView casts each one.
     */
    public ArrayList items = new ArrayList();
    public LayoutInflater inflater;

    /**
     * Row whose button is visible; starts at the value passed to the constructor.
     */
    public int selectedIndex;
    /**
     * Stays 0 until a row is tapped, whatever value selectedIndex starts with.
     */
    public int lastClicked = 0;

    public VideoSizeAdapter(Context context, ArrayList items, int selectedIndex, ItemClickListener listener){
        this.context       = context;
        this.inflater      = LayoutInflater.from(context);
        this.items         = items;
        this.selectedIndex = selectedIndex;
        this.listener      = listener;
    }

    public final class SizeViewHolder {
        public TextView label;
        public RelativeLayout layout;
        public ImageButton selectButton;
    }

    @Override
    public int getCount(){
        return items.size();
    }
    @Override
    public Object getItem(final int position){
        return items.get(position);
    }
    @Override
    public long getItemId(final int position)
    {
        // Positions double as ids, so an id does not follow its item when the list changes.
        return (long)position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        if(position > getCount()) {
            return null;
        }
        String item = (String)getItem(position);
        SizeViewHolder holder;
        // A new row is inflated without a parent, and its looked-up views are stored as the tag so
        // reused rows skip findViewById.
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.item_video_size, null);
            holder = new SizeViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout_item);
            holder.label = (TextView) convertView.findViewById(R.id.text_tv);
            holder.selectButton = (ImageButton) convertView.findViewById(R.id.select_btn);
            holder.selectButton.setVisibility(View.INVISIBLE);
            convertView.setTag(holder);

        } else {
            holder = (SizeViewHolder) convertView.getTag();
        }

        if(holder != null) {
            holder.label.setText(item);
            // Hidden first and then shown only for the selected position, because a reused row may
            // still show the marker from its old position.
            holder.selectButton.setVisibility(View.INVISIBLE);
            if(selectedIndex== position){
                holder.selectButton.setVisibility(View.VISIBLE);
            }

            // Attached on every call because the captured position changes when the row is reused.
            holder.layout.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    selectedIndex = (byte) position;
                    lastClicked = position;
                    listener.onItemClick(position);
                    // Redrawing makes getView move the marker to the new selection.
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }

    public int getLastClicked(){
        return lastClicked;
    }
}
