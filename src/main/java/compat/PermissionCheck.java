/*
 * Returns the platform permission check result for one permission, delegating to ContextCompat.
 */
package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Whether the app holds a permission: 0 granted, -1 denied.
 */
public abstract class PermissionCheck {

    /**
     * Static only; the class is abstract so it is never instantiated.
     */
    public static int check(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
