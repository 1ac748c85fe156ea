/*
 * Re-exports string resource ids from the app's generated R class as constants, so the helpers can
 * name these strings without importing R themselves. The values are resource ids, not text, and
 * must be resolved through a Context.
 */
package app.res;

import com.inseal.CarDVR.R;

/**
 * The string ids the app/util helpers show.
 */
public final class StringRes {
    public static final int done = R.string.done;
    public static final int back = R.string.back;
    public static final int need_camera_permission = R.string.need_camera_permission;
    public static final int need_storage_permission = R.string.need_storage_permission;
    public static final int need_location_permission = R.string.need_location_permission;
    public static final int need_telephone_permission = R.string.need_telephone_permission;
    public static final int permission_don_allow = R.string.permission_don_allow;
    public static final int permission_setting = R.string.permission_setting;
}
