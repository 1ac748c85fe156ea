/*
 * A single-method callback, so a list can take it as a lambda.
 */
package app.media.list;

/**
 * A tap on the row at the given position.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}
