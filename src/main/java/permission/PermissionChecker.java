/*
 * Registers a broadcast receiver, passing the export flags only where the platform supports them.
 */
package permission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers a receiver with its export flag (4 = Context.RECEIVER_NOT_EXPORTED).
 */
public abstract class PermissionChecker {

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // The three-argument registerReceiver exists from API 26 (O); on older versions the flags
        // are dropped and the two-argument form is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, flags);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
