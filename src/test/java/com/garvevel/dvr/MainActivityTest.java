/*
 * Drives MainActivity under Robolectric through its first-run consent flow, its home entries, its
 * back handling and its receiver lifecycle, and checks AgreementActivity's links. Tests either
 * start with no consent stored, so that home asks AgreementActivity for a result and answerConsent
 * plays out that round trip, or call home(), which stores consent and runs MyApplication.initApp
 * first. forgetFolders nulls the static StoragePaths folders before each test, so the null check
 * after a fresh start does not depend on what an earlier test left behind.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.inseal.CarDVR.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import app.storage.StoragePaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application shared by every activity built here; the tests inspect its
     * SharedPreferences and its registered receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetFolders() {
        // Static fields outlive a single test in the same class loader, so they are reset here.
        // The first test relies on the photo folder staying null until Agree is pressed.
        StoragePaths.localPhotoDir = StoragePaths.localVideoDir = StoragePaths.localParkingPhotoDir = StoragePaths.localBinDir = null;
    }

    /** Home with consent given, as after Agree. */
    private MainActivity home() {
        // The tests treat false under isAgreement as consent given: after Agree, the first test
        // reads false back with a default of true. commit() writes the value synchronously, so it
        // is in place before the activity is built.
        app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putBoolean("isAgreement", false).commit();
        // The preference is written first and initApp runs second, the same order the first test
        // observes after Agree, so the folder paths exist before MainActivity is created.
        MyApplication.initApp(app);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the consent screen home asked for, clicks a button, hands its result to home. */
    private void answerConsent(MainActivity main, int button) {
        // Consumes the pending startActivityForResult. It must be for the agreement screen, so the
        // test fails here if home did not ask for consent.
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AgreementActivity.class.getName(), consent.intent.getComponent().getClassName());
        // Built from the very intent home sent, so any extras home put in it reach the agreement
        // screen.
        Activity agreement = Robolectric.buildActivity(AgreementActivity.class, consent.intent).setup().get();
        agreement.findViewById(button).performClick();
        // Either button must close the agreement screen, which leaves a result code to forward.
        assertTrue(agreement.isFinishing());
        // receiveResult looks up the request code from the intent that started the screen, then
        // delivers the result code to home's onActivityResult.
        shadowOf(main).receiveResult(consent.intent, shadowOf(agreement).getResultCode(), null);
    }

    @Test
    public void firstStartShowsConsentAndAgreeSetsUpTheMediaFolders() {
        // No consent is stored at this point, so creating home must leave the folders unset and
        // ask for consent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(StoragePaths.localPhotoDir);
        // btn_right acts as Agree.
        answerConsent(main, R.id.btn_right);
        assertFalse(app.getSharedPreferences("myPref", Context.MODE_PRIVATE).getBoolean("isAgreement", true));
        // All four folders must exist as real directories on disk, not merely as assigned paths.
        for (String dir : new String[]{StoragePaths.localPhotoDir, StoragePaths.localVideoDir,
                StoragePaths.localParkingPhotoDir, StoragePaths.localBinDir}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        assertFalse(main.isFinishing());
    }

    @Test
    public void declineLeavesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // btn_left acts as decline, and home finishes itself on that result.
        answerConsent(main, R.id.btn_left);
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeEntriesOpenTheirScreens() {
        MainActivity main = home();
        // Entries and screens are paired by index. Each started screen carries request code
        // index+1, so dash cam is 1, album is 2 and Me is 3.
        int[] entries = {R.id.txt_dash_cam, R.id.txt_album, R.id.txt_me};
        Class<?>[] screens = {AddDeviceActivity.class, LocalActivity.class, MeActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            // getNextStartedActivityForResult removes the intent it returns, so each loop turn
            // sees only the screen its own click opened.
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), next.intent.getComponent().getClassName());
            assertEquals(i + 1, next.requestCode);
        }
    }

    @Test
    public void backAsksBeforeQuitting() {
        MainActivity main = home();
        // Back only opens a confirmation dialog; home stays open until the dialog is answered.
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.quit_confirm), shadowOf(dialog).getMessage().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void consentLinksOpenTheWebPages() {
        Activity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        Spanned text = (Spanned) ((TextView) agreement.findViewById(R.id.text_agreement)).getText();
        // The spans are matched to urls by index, so the terms link must come before the privacy
        // link, and there must be exactly two.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        int[] urls = {R.string.url_terms_of_service, R.string.url_privacy_policy};
        assertEquals(urls.length, links.length);
        for (int i = 0; i < links.length; i++) {
            // Clicking each span must start WebViewActivity with the matching URL string in its
            // url extra.
            links[i].onClick(agreement.findViewById(R.id.text_agreement));
            Intent web = shadowOf(agreement).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(agreement.getString(urls[i]), web.getStringExtra("url"));
        }
    }

    @Test
    public void receiversRegisterAndUnregister() {
        // The count is taken relative to the receivers already registered on the shared
        // application, so leftovers from earlier tests do not affect the check.
        int before = shadowOf(app).getRegisteredReceivers().size();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Home registers exactly three receivers while it is alive and must remove all three on
        // destroy.
        assertEquals(before + 3, shadowOf(app).getRegisteredReceivers().size());
        controller.destroy();
        assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
    }
}
