/*
 * Shows the platform spinner dialog with a touch outside it not cancelling it.
 */
package dialog;

import android.content.Context;

/**
 * A spinning wait dialog with a message.
 */
public class LoadingDialog extends android.app.ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        // Only outside touches are blocked; the back key keeps the platform default.
        setCanceledOnTouchOutside(false);
    }
}
