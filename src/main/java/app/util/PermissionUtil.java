/*
 * Checks and requests runtime permissions and reacts to the answers. requestPermission asks only
 * when the permission is missing on Android M or later. onPermissionResult takes the results of
 * such a request and, for camera, storage, location or phone-state permissions, shows
 * showPermissionDialog on denial. showPermissionDialog sends the user to the app's system settings
 * page. A granted storage permission instead creates the media directories through StorageUtil.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import dialog.ConfirmDialog;
import app.permission.PermissionChecker;
import app.permission.PermissionRequester;
import app.res.StringRes;

public abstract class PermissionUtil {
    public static String TAG = "PermissionUtil";

    public static boolean hasPermission(Activity activity, String perm){

        // Below Android M, permissions are granted at install, so true is returned without a
        // check.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }

        int hasPermission = PermissionChecker.checkSelfPermission(activity, perm);
        if(hasPermission == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;
    }

    public static void onPermissionResult(Activity activity, int requestCode,
                                           String[] permissions, int[] grantResults) {
        AppLog.warn(TAG, "requestPermissionResult requestCode:" + requestCode);
        // Only the first entry that enters one of the branches below is handled; the break ends
        // the loop there. A granted camera, location or phone permission falls through to the next
        // entry.
        for (int i = 0; i < permissions.length; i++) {
            AppLog.warn(TAG, "onRequestPermissionsResult permission:" + permissions[i] + ", grantResult:" + grantResults[i]);
            // A result that is neither granted nor denied leaves this true, so it is treated as
            // granted.
            boolean hasPermission = true;
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
            } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                hasPermission = false;
            }

            if(!hasPermission && Manifest.permission.CAMERA.equals(permissions[i])){
                showPermissionDialog(activity, activity.getString(StringRes.need_camera_permission));
                break;
            }
            else if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])){
                if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                    showPermissionDialog(activity, activity.getString(StringRes.need_storage_permission));
                }
                else if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    StorageUtil.createMediaDirs();
                }
                break;
            }
            else if(!hasPermission && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])){
                showPermissionDialog(activity, activity.getString(StringRes.need_location_permission));
                break;
            }
            else if(!hasPermission && Manifest.permission.READ_PHONE_STATE.equals(permissions[i])){
                showPermissionDialog(activity, activity.getString(StringRes.need_telephone_permission));
                break;
            }
        }
    }

    public static boolean requestPermission(Activity activity, String permission, int requestCode){
        boolean requested = false;
        // Returns true only when a request was sent. It returns false below M or when the
        // permission is already held, so the caller can go on at once. Otherwise the answer
        // arrives later under requestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = PermissionChecker.checkSelfPermission(activity, permission);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                // request
                PermissionRequester.requestPermissions(activity, new String[]{permission}, requestCode);
                requested = true;
            }
        }
        return requested;
    }

    /**
     * The dialog cannot be cancelled. Its confirm button opens this app's details page in system
     * settings, where the permission can be granted; the other button does nothing in the
     * listener.
     */
    public static void showPermissionDialog(final Activity activity, String message) {
        ConfirmDialog dialog = new ConfirmDialog(activity, null, message,
                activity.getString(StringRes.permission_don_allow),
                activity.getString(StringRes.permission_setting));
        dialog.setCancelable(false);
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }

            @Override
            public void onConfirm(DialogInterface dialog) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }
        });
        dialog.show();
    }
}
