/*
 * A static pass-through to ContextCompat.checkSelfPermission, so callers need only an Activity;
 * the granted or denied constant comes back unchanged.
 */
package app.permission;

import android.app.Activity;

import androidx.core.content.ContextCompat;

/**
 * Whether the app holds a permission (PackageManager.PERMISSION_GRANTED or _DENIED).
 */
public abstract class PermissionChecker {

    public static int checkSelfPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission);
    }
}
