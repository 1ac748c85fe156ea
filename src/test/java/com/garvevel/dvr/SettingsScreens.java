/*
 * Shared helpers that drive the settings screens under Robolectric against the test camera server.
 * agree prepares the server and the device info, openSettings opens EditDeviceActivity and waits
 * for its load, and openFrom follows a row's click into the screen it starts for a result. The
 * dialog helpers find the newest ConfirmDialog, read its message and press OK. at swaps the
 * dvr.host property for one action only.
 */
package com.garvevel.dvr;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.View;

import com.garvevel.cckit.CCKit;
import com.inseal.CarDVR.R;

import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.List;

import dialog.ConfirmDialog;
import testsupport.Camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the settings screens' tests share. */
final class SettingsScreens {

    /** The stand-in reset, consent given as Agree does, the camera's version as LiveView3 read it. */
    static void agree(String version) throws Exception {
        Camera.start();
        Camera.reset();
        Media.start();
        // Written into the CCKit singleton's device info, so every screen opened afterwards in the
        // same test reads this version.
        CCKit.getInstance().getDeviceInfo().setFirmwareVersion(version);
    }

    /** EditDeviceActivity as LiveView3Activity starts it, loaded from the camera. */
    static ActivityController<EditDeviceActivity> openSettings() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDeviceActivity.class)
                .putExtra("version", CCKit.getInstance().getDeviceInfo().getVersion());
        // setup() runs the lifecycle up to resumed, but the load continues after it returns, which
        // is why loaded is awaited before the controller is handed back.
        ActivityController<EditDeviceActivity> controller = Robolectric.buildActivity(EditDeviceActivity.class, intent).setup();
        loaded(controller.get());
        return controller;
    }

    /** The screen a settings row opens, started as the settings screen asks for it. */
    static <T extends Activity> ActivityController<T> openFrom(EditDeviceActivity settings, View row, int request, Class<T> type) {
        row.performClick();
        // If the click started nothing, started is null and reading requestCode throws
        // NullPointerException instead of failing the assertion.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        // Built from the very intent the settings screen sent, so its extras reach the new screen
        // as they would in the app.
        return Robolectric.buildActivity(type, started.intent).setup();
    }

    /** Waits for the 3031 reply, the last of the load. */
    static void loaded(EditDeviceActivity a) throws Exception {
        // Both conditions must hold in the same check: the progress dialog is gone and the
        // connection layout is visible.
        Camera.until(() -> !a.progressDialog.isShowing() && a.connectionLayout.getVisibility() == View.VISIBLE);
    }

    /** The last ConfirmDialog shown (a LoadingDialog is an AlertDialog too). */
    static AlertDialog confirm() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back, so the latest ConfirmDialog wins; null when none was
        // shown.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof ConfirmDialog) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    static String message(AlertDialog dialog) {
        // A null dialog gives null, so an assertEquals on it fails with a message rather than an
        // exception.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work the click posted, so its effects are visible once this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean on(View switchButton) {
        // Compares the resource the background was inflated from; a background not created from a
        // resource never counts as on.
        return shadowOf(switchButton.getBackground()).getCreatedFromResId() == R.mipmap.btn_switch_on;
    }

    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    /** A camera address whose commands the stand-in answers with status -1 (its answer off "/"). */
    static String refusing() {
        return System.getProperty("test.camera.host") + "/refused";
    }

    /** A camera address on a closed port: every request fails. */
    static String unreachable() {
        return System.getProperty("test.camera.host").split(":")[0] + ":9";
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the action with dvr.host pointed at the given address, then points it back. */
    static void at(String host, Step action) throws Exception {
        String camera = System.getProperty("dvr.host");
        System.setProperty("dvr.host", host);
        try {
            action.run();
        } finally {
            // In finally, so the saved address comes back even when the action throws.
            System.setProperty("dvr.host", camera);
        }
    }

    /** A control path of the stand-in (/push, /release, /hold). */
    static String push(String path) throws Exception {
        return Camera.get("http://" + System.getProperty("test.camera.host") + path);
    }
}
