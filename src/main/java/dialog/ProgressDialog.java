/*
 * Configures a horizontal platform progress dialog whose progress runs 0..100, so the values given
 * are percents. Callers push text and progress through update or updateProgress. setCancelListener
 * adds the Cancel button only when a listener is supplied.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.inseal.CarDVR.R;

/**
 * A bar with the progress of a download or upgrade; its Cancel button calls the cancel listener.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public interface CancelListener {
        void onCancel(DialogInterface dialog);
    }

    public ProgressDialog(Context context) {
        // Theme 0 selects the platform's default dialog theme.
        this(context, 0);
    }

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
        setCanceledOnTouchOutside(false);
    }

    public void setCancelListener(final CancelListener listener) {
        // Each call replaces the negative button; listener is invoked without a null check, so it
        // must be non-null.
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel(dialog);
            }
        });
    }

    /** Shows "done MB / total MB  (index/count)" and the percent. */
    public void updateProgress(String doneMb, String totalMb, int percent, int index, int count) {
        // For example ("12.5", "40.0", 31, 2, 5) shows "12.5MB / 40.0MB  (2/5)" with the bar at
        // 31%.
        update(doneMb + "MB / " + totalMb + "MB  (" + index + "/" + count + ")", percent);
    }

    public void update(String message, int percent) {
        setMessage(message);
        // Values above 100 fill the bar, since setMax(100) was set in the constructor.
        setProgress(percent);
    }
}
