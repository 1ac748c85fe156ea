/*
 * Tests ModifyVinActivity opened from the settings screen's VIN button. A valid VIN is sent,
 * toasted and handed back so settings holds it. A refusing or unreachable camera toasts
 * setting_fail, and back then returns the old VIN under code 1009. The input filter and the VIN
 * rules reject bad entries. setUp checks that settings starts with vinLayout gone before opening
 * the VIN screen.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.view.View;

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
public class ModifyVinActivityTest {

    private EditDeviceActivity settings;
    private ModifyVinActivity m;

    @Before
    public void setUp() throws Exception {
        agree("1.0.30.225");
        settings = openSettings().get();
        assertEquals(View.GONE, settings.vinLayout.getVisibility());
        m = openFrom(settings, settings.vinButton, 1009, ModifyVinActivity.class).get();
    }

    @Test
    public void vinIsSentAndComesBackToTheSettings() throws Exception {
        m.vinEdit.setText("LSVAB2BJ5HN123456");
        shadowOf(m).setCurrentFocus(m.vinEdit);
        m.findViewById(R.id.sure_btn).performClick();
        Camera.until(m::isFinishing);
        assertEquals(s(R.string.setting_suc), ShadowToast.getTextOfLatestToast());
        // The camera's log must show the command carrying exactly the VIN that was typed.
        assertTrue(Camera.log().contains("cmd 8052 str=LSVAB2BJ5HN123456 -> 0"));
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        // Forwarding the result intent to settings must update settings.vin.
        shadowOf(settings).receiveResult(m.getIntent(), Activity.RESULT_OK, shadowOf(m).getResultIntent());
        assertEquals("LSVAB2BJ5HN123456", settings.vin);
    }

    @Test
    public void refusedOrFailedVinSaysSoAndBackKeepsTheOldVin() throws Exception {
        for (String host : new String[]{refusing(), unreachable()}) {
            m.vinEdit.setText("LSVAB2BJ5HN123456");
            shadowOf(m).setCurrentFocus(m.vinEdit);
            // The toast count is taken before the click, so the wait ends on the new toast rather
            // than an older one.
            int toasts = ShadowToast.shownToastCount();
            at(host, () -> {
                m.findViewById(R.id.sure_btn).performClick();
                Camera.until(() -> ShadowToast.shownToastCount() > toasts);
            });
            assertEquals(host, s(R.string.setting_fail), ShadowToast.getTextOfLatestToast());
            assertFalse(m.progressDialog.isShowing());
        }
        m.onBackPressed();
        // Back after the failures finishes with code 1009 and returns the unchanged settings VIN
        // in curVin.
        assertEquals(1009, shadowOf(m).getResultCode());
        assertEquals(settings.vin, shadowOf(m).getResultIntent().getStringExtra("curVin"));
    }

    @Test
    public void vinRulesAndItsCharacters() {
        m.findViewById(R.id.sure_btn).performClick();
        assertEquals(s(R.string.pvin_enter), message(confirm()));
        // Traced through the filter: l, s, v, a, b, h, n and I, O, Q are dropped, while '-' and
        // the digits stay, giving -25123456789.
        m.vinEdit.setText("lsv-ab2IOQ5hn123456789");
        assertEquals("-25123456789", text(m.vinEdit));
        m.findViewById(R.id.sure_btn).performClick();
        assertEquals(s(R.string.vin_rule), message(confirm()));
        // The 18-character input is cut to its first 17 characters.
        m.vinEdit.setText("LSVAB2BJ5HN1234567");
        assertEquals("LSVAB2BJ5HN123456", text(m.vinEdit));
    }
}
