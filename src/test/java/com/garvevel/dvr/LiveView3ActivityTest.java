/*
 * Robolectric tests for the live view screen, run against a test camera started once per class.
 * Each test opens the activity through open() and then waits on background work using Camera.until
 * or pushUntil: the heartbeat socket, the player, recording state, toasts and dialogs. The
 * heartbeat monitor is static on LiveView3Activity, so it is stopped after every test. The card
 * status is reset to 1 both before and after each test, because one test changes it. Pushes are
 * HTTP requests to the camera's /push endpoint, which the heartbeat client then relays to the
 * screen.
 */
package com.garvevel.dvr;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.dfsx.videoijkplayer.VideoPlayView;
import com.garvevel.cckit.CCKit;
import com.inseal.CarDVR.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.time.Duration;

import app.model.JsonResponse;
import app.storage.StoragePaths;
import app.util.ResponseParser;
import testsupport.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LiveView3Activity started as AddDeviceActivity starts it after a passed check. */
@RunWith(RobolectricTestRunner.class)
public class LiveView3ActivityTest {

    /**
     * The application is used to query the content resolver for the gallery check.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<LiveView3Activity> controller;
    private LiveView3Activity a;

    @BeforeClass
    public static void camera() throws Exception {
        // Starts the camera once for the whole class; setUp and tearDown only reset its state.
        Camera.start();
    }

    @Before
    public void setUp() throws Exception {
        // Calls SettingsScreens.agree with the version parsed from the camera's reply before every
        // test.
        SettingsScreens.agree(ResponseParser.parse(Camera.command("cmd=3012")).getVersion());
        // cardNotReadyShowsItsMessage sets another card status, so each test starts from status 1
        // again.
        Camera.get("http://" + System.getProperty("dvr.host") + "/card?status=1");
        // Cleared so that the first test can prove the link was set by this opening and not left
        // over from an earlier test.
        StoragePaths.liveViewLink = null;
    }

    @After
    public void tearDown() throws Exception {
        // lockStateMonitor is static, so a monitor left running would carry its socket and
        // listener into the next test.
        LiveView3Activity.stopLockMonitor();
        Camera.get("http://" + System.getProperty("dvr.host") + "/card?status=1");
    }

    private void open() throws Exception {
        // setup() drives the activity through create, start and resume, so the heartbeat and
        // player start here.
        controller = Robolectric.buildActivity(LiveView3Activity.class).setup();
        a = controller.get();
    }

    private static void idle(long ms) {
        // Robolectric's paused main looper only runs delayed tasks when its clock is advanced;
        // this advances it by ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reports whether the recording icon changed visibility within 500 ms of looper time; tests
     * call it twice in a row to show the icon keeps toggling instead of changing once.
     */
    private boolean blinks() {
        View icon = a.findViewById(R.id.iv_recording);
        int before = icon.getVisibility();
        idle(500);
        return icon.getVisibility() != before;
    }

    private static void push(String query) throws Exception {
        Camera.get("http://" + System.getProperty("dvr.host") + "/push?" + query);
    }

    /** Pushes until the screen shows it: the camera may take the heartbeat client a moment after it connects. */
    private static void pushUntil(String query, java.util.concurrent.Callable<Boolean> shown) throws Exception {
        // At most 20 rounds of about 250 ms each, roughly 5 s in total. The push repeats because
        // the first one may arrive before the camera has taken the heartbeat client.
        for (int i = 0; i < 20 && !shown.call(); i++) {
            push(query);
            // Running the looper before and after the sleep delivers main-thread work posted by
            // the heartbeat thread in the meantime.
            idle(0);
            Thread.sleep(250);
            idle(0);
        }
        // If the loop ran out without the screen showing the change, this final Camera.until still
        // gets the condition.
        Camera.until(shown);
    }

    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no dialog or the latest one was dismissed, so a stale
        // dialog's text is never compared.
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    private static void ok() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click runs the work the click handler posts, such as the next activity
        // start or finish().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void heartbeatConnected() throws Exception {
        // Both checks are needed: the socket field is set before the connection completes.
        Camera.until(() -> LiveView3Activity.lockStateMonitor.socket != null
                && LiveView3Activity.lockStateMonitor.socket.isConnected());
    }

    @Test
    public void openingConnectsHeartbeatPlaysLinkAndBlinks() throws Exception {
        open();
        heartbeatConnected();
        Socket s = LiveView3Activity.lockStateMonitor.socket;
        assertEquals(3333, s.getPort());
        assertEquals(System.getProperty("test.camera.ip", "127.0.0.1"), s.getInetAddress().getHostAddress());
        Camera.until(() -> a.videoPlayView.isPlaying() && a.recording);
        // The link the activity stored must equal the link in the camera's own reply to the same
        // command.
        assertEquals(ResponseParser.parse(Camera.command("cmd=2019")).getLink(), StoragePaths.liveViewLink);
        assertTrue(blinks());
        assertTrue(blinks());
    }

    @Test
    public void cardNotReadyShowsItsMessage() throws Exception {
        // Any status other than 1 set before opening; the screen is expected to answer it with the
        // sd_card_unformat text.
        Camera.get("http://" + System.getProperty("dvr.host") + "/card?status=3026");
        open();
        String msg = a.getString(R.string.sd_card_unformat);
        Camera.until(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
        // The same message appears again, this time as a dialog, when a snapshot is attempted on
        // the unready card.
        a.findViewById(R.id.snapshot_btn).performClick();
        assertEquals(msg, dialogText());
    }

    @Test
    public void heartbeatPushesTurnIndicatorAndShowLockFull() throws Exception {
        open();
        heartbeatConnected();
        Camera.until(() -> a.recording);
        // The settings screen takes the heartbeat listener; back in the live view it is taken again.
        Robolectric.buildActivity(EditDeviceActivity.class, new Intent().putExtra("version", "1.0.30.225")).create();
        // Pausing and resuming the live view is what lets it take the listener back before the
        // pushes below.
        controller.pause().resume();
        pushUntil("status=2", () -> !a.recording);
        // A full second lets any pending blink tick run, so the icon is checked after blinking has
        // stopped rather than between two toggles.
        idle(1000);
        assertEquals(View.GONE, a.findViewById(R.id.iv_recording).getVisibility());
        pushUntil("status=1", () -> a.recording);
        assertTrue(blinks());

        // Waits until the activity has asked SoundPool for the lock-full sound, which sets
        // lockFullSoundId away from -1.
        pushUntil("status=10", () -> a.lockFullSoundId != -1);
        // The shadow SoundPool never finishes loading by itself; the load callback fires here, and
        // only after it are the dialog and sound expected.
        shadowOf(a.soundPool).notifyResourceLoaded(R.raw.lock_store_full, true);
        String full = a.getString(R.string.lock_store_full);
        Camera.until(() -> full.equals(dialogText()));
        assertTrue(shadowOf(a.soundPool).wasResourcePlayed(R.raw.lock_store_full));
    }

    @Test
    public void snapshotToastsAndEnablesTheButtonAgain() throws Exception {
        open();
        Camera.until(() -> a.recording);
        View shot = a.findViewById(R.id.snapshot_btn);
        shot.performClick();
        // The button is disabled while the snapshot is in flight, and the shutter sound plays at
        // once.
        assertFalse(shot.isEnabled());
        assertTrue(shadowOf(a.soundPool).wasResourcePlayed(R.raw.shutter_sound));
        Camera.until(() -> shot.isEnabled());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.take_pic_suc)));
        // Exactly one photo must exist in the camera card's CARDV/PHOTO folder.
        assertEquals(1, new File(Camera.card(), "CARDV/PHOTO").list().length);
    }

    @Test
    public void pushedPhotoIsDownloadedToGallery() throws Exception {
        open();
        heartbeatConnected();
        JsonResponse shot = ResponseParser.parse(Camera.command("cmd=2017"));
        // The camera reports a path with backslash separators, so the file name is whatever
        // follows the last backslash; for example A:\X\Y.JPG gives Y.JPG.
        String name = shot.getFilePath().substring(shot.getFilePath().lastIndexOf('\\') + 1);
        String done = a.getString(R.string.download_suc);
        Camera.until(() -> ShadowToast.showedToast(done));
        long size = new File(Camera.card(), "CARDV/PHOTO/" + name).length();
        // Equal lengths show the local copy is the whole file.
        assertEquals(size, new File(StoragePaths.localPhotoDir, name).length());
        boolean inGallery = false;
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                // |= keeps the result true once any gallery row's DISPLAY_NAME matches the name.
                inGallery |= name.equals(c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            }
        }
        assertTrue(inGallery);
    }

    @Test
    public void remoteSettingsAndAlbumEntriesOpenTheirScreens() throws Exception {
        open();
        Camera.until(() -> a.recording);
        ShadowActivity sa = shadowOf(a);
        a.findViewById(R.id.remote_layout).performClick();
        // Remote playback first asks for confirmation, because recording stops.
        assertEquals(a.getString(R.string.playback_and_stop_record), dialogText());
        ok();
        // The remote screen starts some time after OK, so the test waits for it; the settings
        // screen below starts at once.
        Camera.until(() -> sa.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult remote = sa.getNextStartedActivityForResult();
        assertEquals(RemoteActivity.class.getName(), remote.intent.getComponent().getClassName());
        String v = CCKit.getInstance().getDeviceInfo().getVersion();
        assertEquals(Integer.parseInt(v.substring(v.lastIndexOf('.') + 1)), remote.intent.getIntExtra("fw_version", 0));
        assertEquals(1, remote.requestCode);

        a.findViewById(R.id.setting_btn).performClick();
        assertEquals(a.getString(R.string.setting_and_stop_record), dialogText());
        ok();
        ShadowActivity.IntentForResult edit = sa.getNextStartedActivityForResult();
        assertEquals(EditDeviceActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(CCKit.getInstance().getDeviceInfo().getVersion(), edit.intent.getStringExtra("version"));

        // The local album opens with no confirmation dialog.
        a.findViewById(R.id.local_layout).performClick();
        ShadowActivity.IntentForResult local = sa.getNextStartedActivityForResult();
        assertEquals(LocalActivity.class.getName(), local.intent.getComponent().getClassName());
        assertEquals(2, local.requestCode);
    }

    @Test
    public void rotationAndBackThenDisconnect() throws Exception {
        open();
        a.findViewById(R.id.right_btn).performClick();
        // Robolectric does not rotate on its own, so the test sets the qualifiers and delivers the
        // configuration change itself.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The landscape layout has no remote entry, but the player must still be inside the
        // monitor container.
        assertNull(a.findViewById(R.id.remote_layout));
        assertEquals(a.findViewById(R.id.monitor_container), a.videoPlayView.getParent());

        // In landscape, back only returns to portrait; the second back below asks to disconnect.
        a.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertNotEquals(null, a.findViewById(R.id.remote_layout));

        a.onBackPressed();
        assertEquals(a.getString(R.string.confirm_disconnect), dialogText());
        ok();
        assertTrue(a.isFinishing());
    }

    @Test
    public void playerIsAttachedToTheMonitorAndDetachedOnDestroy() throws Exception {
        open();
        VideoPlayView player = a.videoPlayView;
        ViewGroup monitor = a.findViewById(R.id.monitor_container);
        // The player is the monitor's first child while the screen is alive.
        assertEquals(player, monitor.getChildAt(0));
        controller.pause().stop().destroy();
        // Destroying the activity detaches the player from its parent and clears the field.
        assertNull(player.getParent());
        assertNull(a.videoPlayView);
    }
}
