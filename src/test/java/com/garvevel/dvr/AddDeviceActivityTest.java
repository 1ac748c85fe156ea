/*
 * Drives the add-device screen against the testsupport Camera, which is started once for the whole
 * class and writes each command it answers to a shared log. Each test grants the location and
 * phone-state permissions, joins a named Wi-Fi, builds the activity and waits for the dialog it
 * ends on. Slices of the log taken from a length noted beforehand show which commands this test
 * alone caused. The last test hands the screen's own responseListener the request the check's
 * success branch would send, then inspects the stored identifiers and the screen that opens next.
 */
package com.garvevel.dvr;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.garvevel.util.CCAlgo;
import com.inseal.CarDVR.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.JsonResponse;
import app.util.RequestSender;
import app.util.ResponseParser;
import testsupport.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

    /**
     * JUnit creates a new test instance for each test, so this field always holds the application
     * of the test that is running.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void camera() throws Exception {
        Camera.start();
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Returns null when no dialog has been shown yet or the latest one is closed, so the wait
     * conditions compare against null instead of failing on a missing dialog.
     */
    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    /** The connect screen on the camera's Wi-Fi, once it ends in its verify-fail dialog. */
    private AddDeviceActivity refusedOnCameraWifi() throws Exception {
        grant();
        Camera.joinWifi(app, "CARDVR-1234", true);
        AddDeviceActivity a = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        String verifyFail = a.getString(R.string.device_verify_fail);
        // The wait ends only once a showing dialog's message equals the verify-fail string.
        Camera.until(() -> verifyFail.equals(dialogText()));
        return a;
    }

    @Test
    public void onCameraWifiSends8099OnceWithTheCodeAndEndsInVerifyFail() throws Exception {
        // The log keeps growing across tests because the camera is shared by the class, so the
        // length noted here marks where this test's commands begin.
        int before = Camera.log().length();
        AddDeviceActivity a = refusedOnCameraWifi();
        // The half-second pause gives any late repeat of the check time to reach the log before
        // the sends are counted.
        Thread.sleep(500);

        CCAlgo algo = new CCAlgo();
        // The expected argument is built the way the screen's result is checked: a CCAlgo keyed
        // from the stored model and run on "1234", the digits the Wi-Fi name ends with.
        algo.updateKeyForModel(a.preferences.getString("model", ""));
        String sent = Camera.log().substring(before);
        assertTrue(sent.contains("cmd 8099 str=" + algo.roundTrip("1234") + " -> -1"));
        // One check: the model key, then the svw key.
        assertEquals(2, sent.split("cmd 8099").length - 1);
    }

    @Test
    public void offCameraWifiAsksToConnectOkOpensWifiSettingsBackLeaves() throws Exception {
        grant();
        Camera.joinWifi(app, "HomeNet", false);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "WifiSettings";
        // Registers an activity that answers ACTION_WIFI_SETTINGS, so the intent the OK button
        // sends resolves in the test's package manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settings);
        AddDeviceActivity a = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        String connect = a.getString(R.string.connect_dev_wifi);
        Camera.until(() -> connect.equals(dialogText()));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait uses peek so the intent stays queued for getNextStartedActivity to take on the
        // next line.
        Camera.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Clicking left_btn while the connect dialog path is done must finish the screen.
        a.findViewById(R.id.left_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void chainBehindTheCheckStoresIdsAndOpensLiveView() throws Exception {
        AddDeviceActivity a = refusedOnCameraWifi();
        // The stand-in refuses the check; the run goes on behind it with the request that the
        // check's success branch sends.
        RequestSender.sendCommand(3012, 3012, a.responseListener);
        Camera.until(() -> shadowOf(a).peekNextStartedActivity() != null);

        assertEquals(LiveView3Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The expected identifiers come from asking the camera for its 8015 reply directly and
        // parsing it with the same ResponseParser, so the test needs no fixed serial or MAC.
        JsonResponse ids = ResponseParser.parse(Camera.command("cmd=8015"));
        assertEquals(ids.getSn(), a.preferences.getString("responseSN", null));
        assertEquals(ids.getMacAddr(), a.preferences.getString("responseMacAddr", null));
        assertEquals(ids.getSn(), app.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE).getString("sn", null));
        assertTrue(com.garvevel.cckit.CCKit.getInstance().getDeviceInfo().getVersion().startsWith("1.0.30."));
        // The SSID is stored with its surrounding double quotes kept.
        assertEquals("\"CARDVR-1234\"", a.preferences.getString("ssid", null));
    }
}
