/*
 * Tests Playback2Activity as RemoteActivity's video list starts it in mode 0: playing the LO
 * stream, pausing and seeking, locking a video on the camera card, and what happens when the
 * camera refuses the lock or the player closes before the reply. Setup starts the camera once per
 * class and reuses RemoteActivityTest's per-test setUp. player() builds the player from a
 * hand-made intent with the list's extras and waits until it plays.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garvevel.model.MediaFile;
import com.inseal.CarDVR.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import testsupport.Camera;

import static com.garvevel.dvr.RemoteActivityTest.click;
import static com.garvevel.dvr.RemoteActivityTest.confirm;
import static com.garvevel.dvr.RemoteActivityTest.idle;
import static com.garvevel.dvr.RemoteActivityTest.row;
import static com.garvevel.dvr.RemoteActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player as the remote video list opens it, with mode 0. */
@RunWith(RobolectricTestRunner.class)
public class Playback2ActivityTest {

    @BeforeClass
    public static void camera() throws Exception {
        Camera.start();
    }

    @Before
    public void setUp() throws Exception {
        // Reuses RemoteActivityTest's per-test setup by calling it on a throwaway instance.
        new RemoteActivityTest().setUp();
    }

    @Test
    public void aRemoteVideoPlaysOnTheLoStreamAndItsLockMarksTheRow() throws Exception {
        // Only the HI file is on the card; the player must play the LO URL derived from its name.
        File card = Camera.put("CARDV/MOVIE/2024_0115_101530_001_HI.MOV", new byte[2048]);
        String lo = "http://" + System.getProperty("test.camera.host") + "/CARDV/MOVIE/2024_0115_101530_001_LO.MOV";
        // Robolectric's retriever reports a duration only for a URL registered here; 60000 ms
        // makes the total time read 01:00.
        ShadowMediaMetadataRetriever.addMetadata(lo, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        final RemoteActivity a = RemoteActivityTest.open(225);
        // The list holds two entries, a date header and the video row, so the video sits at
        // position 1.
        until(() -> a.videoList.size() == 2);
        click(row(a, 1));
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Playback2Activity.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra("mode", -1));
        // The time comes from the name 2024_0115_101530: the date with slashes, two spaces, then
        // hours and minutes, with the seconds dropped.
        assertEquals("2024/01/15  10:15", play.getStringExtra("videoTime"));
        final Playback2Activity p = Robolectric.buildActivity(Playback2Activity.class, play).setup().get();
        idle();
        assertEquals(lo, p.path);
        assertEquals(p.getString(R.string.video_playback), p.titleView.getText().toString());
        assertEquals("01:00", p.totalTimeView.getText().toString());
        assertTrue(p.isPlaying && p.videoView.isPlaying());
        // Two seconds of looper time advance playback, so the current time reads 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", p.currentTimeView.getText().toString());
        click(p.playButton);
        assertFalse(p.isPlaying || p.videoView.isPlaying());
        long t = SystemClock.uptimeMillis();
        // A tap in the middle of the bar should seek to about half of 60000 ms, which is checked
        // loosely as between 20000 and 40000.
        float x = p.seekBar.getWidth() / 2f;
        p.seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        p.seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
        assertTrue(p.seekBar.getProgress() > 20000 && p.seekBar.getProgress() < 40000);
        // After the seek, the video view's position must match the bar exactly.
        assertEquals(p.seekBar.getProgress(), p.videoView.getCurrentPosition());
        click(p.lockButton);
        confirm();
        until(() -> p.getString(R.string.lock_suc).equals(ShadowToast.getTextOfLatestToast()));
        // Locking renames the card file with _RO added before the extension.
        assertTrue(new File(card.getParentFile(), "2024_0115_101530_001_HI_RO.MOV").exists());
        assertFalse(p.lockButton.isShown());
        click(p.backButton);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // The player's result intent updates row 1 of the list to the _RO path under A:\ and marks
        // it locked, so its lock icon shows.
        shadowOf(a).receiveResult(play, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        MediaFile item = (MediaFile) a.videoList.get(1);
        assertEquals("A:\\CARDV\\MOVIE\\2024_0115_101530_001_HI_RO.MOV", item.path);
        assertTrue(item.locked && row(a, 1).findViewById(R.id.img_lock).isShown());
    }

    static final String NAME = "2024_0115_101530_001.MOV";

    /** The player opened on a remote video as the list opens it, once the stream plays. */
    static ActivityController<Playback2Activity> player() {
        // The extras match the list's: mode 0, list position 1, the HTTP path, and the card path
        // in fPath.
        Intent play = new Intent(RuntimeEnvironment.getApplication(), Playback2Activity.class).putExtra("mode", 0).putExtra("pos", 1)
                .putExtra("path", "http://" + System.getProperty("test.camera.host") + "/CARDV/MOVIE/" + NAME).putExtra("fPath", "A:\\CARDV\\MOVIE\\" + NAME);
        ActivityController<Playback2Activity> controller = Robolectric.buildActivity(Playback2Activity.class, play).setup();
        idle();
        assertTrue(controller.get().isPlaying && controller.get().videoView.isPlaying());
        return controller;
    }

    @Test
    public void aLockTheCameraRefusesLeavesPlayToThePlayButton() throws Exception {
        // NAME is not written to the card in this test, and the lock must fail.
        final Playback2Activity p = player().get();
        click(p.lockButton);
        // The toasts are reset before confirming, so the wait ends on the lock's toast and not an
        // earlier one.
        ShadowToast.reset();
        confirm();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(p.getString(R.string.lock_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("A:\\CARDV\\MOVIE\\" + NAME, p.filePath);
        // After the refusal, one press of the play button must start playback again.
        click(p.playButton);
        assertTrue(p.isPlaying && p.videoView.isPlaying());
    }

    @Test
    public void closingThePlayerBeforeTheLockReplyArrives() throws Exception {
        File card = Camera.put("CARDV/MOVIE/" + NAME, new byte[2048]);
        ActivityController<Playback2Activity> controller = player();
        final Playback2Activity p = controller.get();
        click(p.lockButton);
        // The lock is confirmed without the idle in confirm(), then the main looper runs once so
        // the request goes out before teardown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        // The reply is still handled after destroy: resultChanged is set and the file no longer
        // exists under its original name.
        until(() -> p.resultChanged);
        assertFalse(card.exists());
    }
}
