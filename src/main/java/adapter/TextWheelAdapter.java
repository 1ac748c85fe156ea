/*
 * Rows are built anew on each getItem call from the shared items array, so a wheel never reuses a
 * row. getItemsCount treats a null array as zero rows, while getItemText and getItem expect a
 * valid index.
 */
package adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives a WheelView one centred line of text per entry of a String array.
 */
public class TextWheelAdapter {

    public Context context;
    public String[] items;

    public TextWheelAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    public int getItemsCount() {
        // A null array counts as zero rows, so a wheel with no data stays empty instead of
        // failing.
        return items == null ? 0 : items.length;
    }

    public String getItemText(int index) {
        // There is no bounds check: an index outside 0..getItemsCount()-1, or any index while
        // items is null, throws.
        return items[index];
    }

    /** A new row of the given height showing entry index. */
    public TextView getItem(int index, int height) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setSingleLine(true);
        textView.setText(getItemText(index));
        return textView;
    }
}
