/*
 * Wraps AlertDialog so each constructor funnels into the five-argument one. A null title leaves
 * the dialog untitled and a null cancel text gives a single OK button. Button clicks are forwarded
 * to whatever ConfirmDialogListener is set at click time. Dismissal is reported through a separate
 * DismissCallback.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.inseal.CarDVR.R;

/**
 * A message with one button (OK) or two (cancel and OK); the buttons call the listener.
 */
public class ConfirmDialog extends AlertDialog {

    /**
     * onCancel fires only from the cancel button, not from back or an outside touch, which go to
     * the dismiss path instead.
     */
    public interface ConfirmDialogListener {
        void onCancel(DialogInterface dialog);

        void onConfirm(DialogInterface dialog);
    }

    public interface DismissCallback {
        void onDismiss(DialogInterface dialog);
    }

    /**
     * Read when a button is clicked, so setListener may be called after construction or after
     * show.
     */
    private ConfirmDialogListener listener;

    public ConfirmDialog(Context context, String message) {
        // The one-argument form takes the OK text from the app's strings.
        this(context, null, message, null, context.getString(R.string.ok));
    }

    public ConfirmDialog(Context context, String message, String ok) {
        this(context, null, message, null, ok);
    }

    public ConfirmDialog(Context context, String title, String message, String ok) {
        this(context, title, message, null, ok);
    }

    public ConfirmDialog(Context context, String title, String message, String cancel, String ok) {
        super(context);
        if (title != null) {
            setTitle(title);
        }
        setMessage(message);
        if (cancel != null) {
            setButton(BUTTON_NEGATIVE, cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no listener set, the button still closes the dialog through
                    // AlertDialog's default dismissal.
                    if (listener != null) {
                        listener.onCancel(dialog);
                    }
                }
            });
        }
        setButton(BUTTON_POSITIVE, ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirm(dialog);
                }
            }
        });
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    public void setDismissCallback(final DismissCallback callback) {
        // Passing null removes any dismiss listener set earlier.
        setOnDismissListener(callback == null ? null : new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onDismiss(dialog);
            }
        });
    }
}
