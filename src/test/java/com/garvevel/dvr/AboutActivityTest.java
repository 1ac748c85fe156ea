/*
 * Checks the about screen under Robolectric: the version row reads the app_version label, a colon
 * and the installed versionName, six taps on that row reveal the stored camera identifiers, and
 * each link row starts the matching activity. The identifier test writes the "myPref" preferences
 * before the activity is built. The link test follows each started intent into a real
 * WebViewActivity to check its title, the URL it loaded and its mixed-content setting.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.inseal.CarDVR.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Casts the view to TextView and turns its CharSequence into a String, so it can be compared
     * with assertEquals; an id that is not a text view fails with ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheVersionAndSixTapsShowTheCameraIds() throws Exception {
        // As AddDeviceActivity stores them from the camera's 8015 reply.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPref", Context.MODE_PRIVATE).edit()
                .putString("responseStatus", "0").putString("responseSN", "SN123")
                .putString("responseMacAddr", "AA:BB:CC:DD:EE:FF").commit();
        // Built only after the commit above, so anything the screen reads from myPref sees the
        // seeded values.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals(about.getString(R.string.app_version) + ":" + versionName, text(about, R.id.tv_app_version));

        View ids = about.findViewById(R.id.tv_sn_mac);
        // The row must still be hidden before each of the six taps, so the loop also proves that
        // taps one to five do not reveal it; only after the sixth does isShown turn true.
        for (int tap = 1; tap <= 6; tap++) {
            assertFalse(ids.isShown());
            about.findViewById(R.id.tv_app_version).performClick();
        }
        assertTrue(ids.isShown());
        // The expected text puts two spaces after each label and a newline between the lines, in
        // the order SN, MacAddr, Status.
        assertEquals("SN:  SN123\nMacAddr:  AA:BB:CC:DD:EE:FF\nStatus:  0", text(about, R.id.tv_sn_mac));
    }

    @Test
    public void rowsOpenPersonalInformationAndTheWebPages() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.information).performClick();
        // getNextStartedActivity removes the intent it returns, so the loop below sees only the
        // intents its own clicks start.
        assertEquals(PersonalInformationActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // The three arrays are parallel: index i pairs a row id with the title string and the URL
        // string its web page must show.
        int[] rows = {R.id.tv_agreement, R.id.tv_privacy, R.id.tv_privacy_s, R.id.information_rules};
        int[] titles = {R.string.txt_pact, R.string.txt_privacy, R.string.txt_privacy_simple, R.string.txt_information_list};
        int[] urls = {R.string.url_terms_of_service, R.string.url_privacy_policy, R.string.url_privacy_policy_simple,
                R.string.url_information};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Intent intent = shadowOf(about).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(about.getString(urls[i]), intent.getStringExtra("url"));
            Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(about.getString(titles[i]), text(web, R.id.toolbar_title));
            WebView page = web.findViewById(R.id.web_view);
            assertEquals(about.getString(urls[i]), shadowOf(page).getLastLoadedUrl());
            // Every opened page must refuse mixed content, read from the WebView's settings after
            // setup.
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        }
    }
}
