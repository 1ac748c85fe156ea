/*
 * Exercises the hotspot screen reached from the settings screen's connection button: the input
 * checks, the filtered name field, the commands sent once the user confirms, and the outcome when
 * the camera cannot be reached. Both tests open it through the SettingsScreens helpers with the
 * same firmware version and keep it in a field that submit then reads.
 */
package com.garvevel.dvr;

import com.garvevel.cckit.CCKit;
import com.inseal.CarDVR.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.Camera;

import static com.garvevel.dvr.SettingsScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectHotSpotActivityTest {

    private ConnectHotSpotActivity hotspot;

    @Test
    public void nameAndKeyAreCheckedSentSwitchedOnAndTheDialogReturnsHome() throws Exception {
        agree("1.0.30.225");
        EditDeviceActivity settings = openSettings().get();
        hotspot = openFrom(settings, settings.connectionButton, 1011, ConnectHotSpotActivity.class).get();
        // Each invalid pair is dismissed before the next one, so the latest dialog is always the
        // one just raised: empty name, empty key, then a seven-character key, while the
        // eight-character keys used later pass.
        submit("", "abc12345");
        assertEquals(s(R.string.txt_name_not_null), message(confirm()));
        submit("car", "");
        assertEquals(s(R.string.txt_key_not_null), message(confirm()));
        submit("car", "abc1234");
        assertEquals(s(R.string.txt_key_long_8), message(confirm()));
        // "my:car-1!_x" becomes "mycar1_x": the colon, hyphen and exclamation mark are dropped
        // while letters, digits and the underscore stay; the later "my car" shows a space is kept
        // too.
        hotspot.nameEdit.setText("my:car-1!_x");
        assertEquals("mycar1_x", text(hotspot.nameEdit));
        boolean[] disconnected = {false};
        // The listener records the disconnection; it is cleared again afterwards so the CCKit
        // singleton carries no listener into later tests.
        CCKit.getInstance().setStateListener(() -> disconnected[0] = true);
        int before = Camera.log().length();
        submit("my car", "abc 12345");
        assertEquals(s(R.string.txt_help_car), message(confirm()));
        ok(confirm());
        // Both conditions must hold: the completion dialog is showing and this test's part of the
        // log has 3018 answered with 0.
        Camera.until(() -> s(R.string.txt_set_hot_spot_complete).equals(message(confirm()))
                && Camera.log().substring(before).contains("cmd 3018 -> 0"));
        CCKit.getInstance().setStateListener(null);
        assertTrue(disconnected[0]);
        assertEquals(s(R.string.setting_suc), ShadowToast.getTextOfLatestToast());
        // The pattern requires 3032 carrying name and key joined by a colon, spaces kept, followed
        // later by 3033 with par=1, each answered 0.
        assertTrue(Camera.log().substring(before).matches("(?s).*cmd 3032 str=my car:abc 12345 -> 0\n.*cmd 3033 par=1 -> 0\n.*"));
        ok(confirm());
        assertEquals(MainActivity.class.getName(), shadowOf(hotspot).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hotspot.isFinishing());
    }

    @Test
    public void anUnreachableCameraEndsTheWaitAsAFailedSetting() throws Exception {
        agree("1.0.30.225");
        EditDeviceActivity settings = openSettings().get();
        hotspot = openFrom(settings, settings.connectionButton, 1011, ConnectHotSpotActivity.class).get();
        at(unreachable(), () -> {
            submit("car", "abc12345");
            ok(confirm());
            // The wait ends when the progress dialog closes, after which the latest toast must
            // report the failed setting.
            Camera.until(() -> !hotspot.progressDialog.isShowing());
        });
        assertEquals(s(R.string.setting_fail), ShadowToast.getTextOfLatestToast());
    }

    private void submit(String name, String key) {
        hotspot.nameEdit.setText(name);
        hotspot.keyEdit.setText(key);
        shadowOf(hotspot).setCurrentFocus(hotspot.nameEdit);
        hotspot.findViewById(R.id.sure_btn).performClick();
    }
}
