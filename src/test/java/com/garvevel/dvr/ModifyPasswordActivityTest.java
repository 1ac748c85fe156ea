/*
 * Drives ModifyPasswordActivity against the test camera. A valid new password is confirmed, sent
 * to the camera and stored encrypted, and the screen finishes on resume after the reconnect
 * notice. A refusing or unreachable camera shows setting_fail, and the validation messages come in
 * a fixed order. open first sets the camera's current password, then opens the screen from the
 * settings' Wi-Fi row through the SettingsScreens helpers.
 */
package com.garvevel.dvr;

import android.content.Context;

import com.inseal.CarDVR.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

import app.util.PasswordCipher;
import testsupport.Camera;

import static com.garvevel.dvr.SettingsScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordActivityTest {

    @Test
    public void newPasswordReachesTheCameraAndTheScreenReconnects() throws Exception {
        ActivityController<ModifyPasswordActivity> controller = open("12345678");
        ModifyPasswordActivity p = controller.get();
        submit(p, "NewPass123", "NewPass123");
        // The first dialog only asks for confirmation; nothing is sent until it is accepted.
        assertEquals(s(R.string.change_wifi_password_confirm), message(confirm()));
        ok(confirm());
        // Sending is asynchronous, and the reconnect notice replaces the confirm dialog once the
        // camera has taken the change.
        Camera.until(() -> s(R.string.reconnect_new_password).equals(message(confirm())));
        // The camera's reply to this command must contain the new passphrase in plain text.
        assertTrue(Camera.command("cmd=3029").contains("<Passphrase>NewPass123</Passphrase>"));
        // The stored value must equal PasswordCipher.encrypt of the new password.
        assertEquals(PasswordCipher.encrypt("NewPass123"), p.getSharedPreferences("editDevice", Context.MODE_PRIVATE).getString("password", null));
        ok(confirm());
        // A pause and resume after the notice is what makes the screen finish.
        controller.pause().resume();
        Camera.until(p::isFinishing);
    }

    @Test
    public void refusedOrFailedChangeSaysSoAndClearsTheWait() throws Exception {
        ModifyPasswordActivity p = open("12345678").get();
        // Each host is tried in turn on the same screen, so the dialog and the wait must be
        // cleared after one failure for the next round to work.
        for (String host : new String[]{refusing(), unreachable()}) {
            submit(p, "NewPass123", "NewPass123");
            at(host, () -> {
                ok(confirm());
                Camera.until(() -> s(R.string.setting_fail).equals(message(confirm())));
            });
            assertFalse(host, p.progressDialog.isShowing());
            confirm().dismiss();
        }
    }

    @Test
    public void passwordRulesAnswerInTheirOrder() throws Exception {
        ModifyPasswordActivity p = open("Current123").get();
        // Each case breaks exactly one rule, which shows the order of the checks. Both fields
        // empty, and an empty second field, give the length message before any mismatch check.
        // 12345678 hits the default check. The 7-character Abc1234 and the underscore in Abc_12345
        // both fail the character rule. Current123 equals the password open stored on the camera.
        // The 15-character Abcdefgh1234567 passes every rule and reaches the confirm dialog.
        rule(p, "", "", R.string.new_password_insufficient_length);
        rule(p, "Abc12345", "", R.string.new_password_insufficient_length);
        rule(p, "Abc12345", "Abc12346", R.string.password_and_confirm_password_not_same);
        rule(p, "12345678", "12345678", R.string.not_same_default_pw);
        rule(p, "Abc1234", "Abc1234", R.string.create_password_815_characters);
        rule(p, "Abc_12345", "Abc_12345", R.string.create_password_815_characters);
        rule(p, "Current123", "Current123", R.string.not_same_old_pw);
        rule(p, "Abcdefgh1234567", "Abcdefgh1234567", R.string.change_wifi_password_confirm);
    }

    /** The camera's Wi-Fi password set, then the screen opened from the settings' Wi-Fi row. */
    private static ActivityController<ModifyPasswordActivity> open(String cameraPassword) throws Exception {
        agree("1.0.30.225");
        // The current password is stored on the camera encrypted and URL-encoded, which gives the
        // not-same-as-old rule something to compare against.
        Camera.command("cmd=3004&str=" + URLEncoder.encode(PasswordCipher.encrypt(cameraPassword), "UTF-8"));
        EditDeviceActivity settings = openSettings().get();
        return openFrom(settings, settings.wifiButton, 1001, ModifyPasswordActivity.class);
    }

    private static void submit(ModifyPasswordActivity p, String password, String again) {
        p.newPasswordEdit.setText(password);
        p.confirmPasswordEdit.setText(again);
        shadowOf(p).setCurrentFocus(p.newPasswordEdit);
        p.sureButton.performClick();
    }

    private static void rule(ModifyPasswordActivity p, String password, String again, int message) {
        submit(p, password, again);
        // The failure message names both inputs, so a failing case can be identified.
        assertEquals(password + "/" + again, p.getString(message), message(confirm()));
        confirm().dismiss();
    }
}
