/*
 * Checks MeActivity as home's Me entry opens it: the cache size label and its clear-after-confirm
 * dialog, the Help and About rows, and the tab buttons that return a result so home opens the
 * chosen screen. openMe runs Media.start so consent and folders are in place, builds home, then
 * replays home's outgoing intent into a new MeActivity and returns both screens.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.inseal.CarDVR.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import testsupport.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens Me from the home screen, as its Me entry does; returns {home, me}. */
    private BaseActivity[] openMe() {
        // Without stored consent, home would start the agreement screen instead of showing its
        // entries.
        Media.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_me).performClick();
        // Home's own intent is reused, so the component and extras are exactly what the Me entry
        // set.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return new BaseActivity[]{main, Robolectric.buildActivity(MeActivity.class, intent).setup().get()};
    }

    private static TextView cacheLabel(BaseActivity me) {
        return (TextView) me.findViewById(R.id.tv_cache_size);
    }

    @Test
    public void showsTheCacheSizeAndClearsItAfterConfirming() throws Exception {
        File cached = new File(app.getCacheDir(), "thumbs/a.jpg");
        cached.getParentFile().mkdirs();
        // 3 * 1024 * 1024 / 2 = 1572864 bytes, which the label must show as 1.5MB.
        Files.write(cached.toPath(), new byte[3 * 1024 * 1024 / 2]);
        final BaseActivity me = openMe()[1];
        assertEquals("1.5MB", cacheLabel(me).getText().toString());

        me.findViewById(R.id.layout_help).performClick();
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel must close the dialog without clearing anything and without moving the task to
        // the back.
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismiss and any posted work run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancelled.isShowing() || shadowOf(me).isTaskMovedToBack());
        assertEquals("1.5MB", cacheLabel(me).getText().toString());

        me.findViewById(R.id.layout_help).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(me.getString(R.string.clear_cache_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing runs asynchronously, so the test polls until the label reads 0MB. After that,
        // the thumbs folder itself must be gone, not merely emptied.
        Camera.until(() -> "0MB".contentEquals(cacheLabel(me).getText()));
        assertFalse(cached.getParentFile().exists() || ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void rowsOpenHelpAndAbout() {
        BaseActivity me = openMe()[1];
        me.findViewById(R.id.layout_common_setting).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        me.findViewById(R.id.layout_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabsReturnTheScreenHomeOpensNext() {
        int[] tabs = {R.id.txt_dash_cam, R.id.txt_album};
        Class<?>[] screens = {AddDeviceActivity.class, LocalActivity.class};
        // Each tab gets a fresh home and Me pair, since Me finishes after a single tab click.
        for (int i = 0; i < tabs.length; i++) {
            BaseActivity[] pair = openMe();
            Activity me = pair[1];
            me.findViewById(tabs[i]).performClick();
            assertTrue(me.isFinishing());
            // Me finishes with result code index+1, the same request codes home gives its entries,
            // so dash cam is 1 and album is 2.
            assertEquals(i + 1, shadowOf(me).getResultCode());
            // Feeding Me's result to home must make home start the screen that this code stands
            // for.
            shadowOf(pair[0]).receiveResult(me.getIntent(), shadowOf(me).getResultCode(), null);
            assertEquals(screens[i].getName(), shadowOf(pair[0]).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
