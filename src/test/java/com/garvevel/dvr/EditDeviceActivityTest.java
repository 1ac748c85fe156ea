/*
 * Tests the device settings screen and the screens it opens, the value pickers, device info and
 * the remote file list, against the testsupport Camera. Every test first runs agree with a version
 * string; most then open the settings with openSettings and wait with Camera.until on fields the
 * activity exposes. Command order is checked by regular expressions over the part of Camera.log()
 * written after a noted length, so traffic from earlier tests does not count. Failure paths run
 * their steps under refusing() or unreachable(), and the local helpers pick, row, intent and count
 * keep the picker and list checks short.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.garvevel.cckit.CCKit;
import com.garvevel.model.MediaFile;
import com.inseal.CarDVR.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import app.util.ResponseParser;
import testsupport.Camera;

import static com.garvevel.dvr.SettingsScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and the pickers and device info it opens. */
@RunWith(RobolectricTestRunner.class)
public class EditDeviceActivityTest {

    @Before
    public void setUp() throws Exception {
        agree("1.0.30.225");
    }

    @Test
    public void loadFillsSwitchesLabelsAndTheReportedRows() throws Exception {
        // After create() alone the optional rows are still hidden; they only become visible once
        // the screen is started, resumed, made visible and has loaded.
        ActivityController<EditDeviceActivity> controller = Robolectric.buildActivity(EditDeviceActivity.class, intent("1.0.30.225")).create();
        EditDeviceActivity a = controller.get();
        View[] rows = {a.voiceLayout, a.delayShutdownLayout, a.volumeControlLayout, a.audioPowerOffLayout, a.connectionLayout};
        for (View row : rows) {
            assertEquals(View.GONE, row.getVisibility());
        }
        controller.start().resume().visible();
        loaded(a);
        for (View row : rows) {
            assertEquals(View.VISIBLE, row.getVisibility());
        }
        assertTrue(on(a.audioButton) && on(a.gsensorButton) && on(a.voiceButton));
        assertFalse(on(a.hdrButton) || on(a.allocationSpaceButton) || on(a.audioPowerOffButton));
        // The labels reflect the loaded values: 1080P, a 3-minute section, and medium for both the
        // parking sensitivity and the volume.
        assertEquals("1080P 1920x1080", text(a.currentResolutionText));
        assertEquals(s(R.string.recordmode_3min), text(a.currentSectionText));
        assertEquals(s(R.string.setting_gsensor_medium), text(a.currentParkingGsensorText));
        assertEquals(s(R.string.setting_gsensor_medium), text(a.currentVolumeControlText));
    }

    @Test
    public void switchesFlipOnTheCameraAnswerAndReopeningShowsItsState() throws Exception {
        EditDeviceActivity a = openSettings().get();
        // All six switches are tapped in a row; the gsensor one raises a confirmation that must be
        // accepted before the flags settle.
        for (View button : new View[]{a.audioButton, a.hdrButton, a.allocationSpaceButton, a.voiceButton, a.audioPowerOffButton, a.gsensorButton}) {
            button.performClick();
        }
        assertEquals(s(R.string.gsensor_not_triggered), message(confirm()));
        ok(confirm());
        // Each flag ends opposite to how it was loaded: audio, voice and gsensor were on and end
        // off, while hdr, allocation space and audio power-off were off and end on.
        Camera.until(() -> !a.audioEnabled && a.hdrEnabled && a.allocationSpaceEnabled && !a.voiceEnabled
                && a.audioPowerOffEnabled && !a.gsensorTriggered);
        // A freshly opened settings screen must show the same state, proving the new values came
        // back from the camera and not only from the first screen's fields.
        for (EditDeviceActivity screen : new EditDeviceActivity[]{a, openSettings().get()}) {
            assertFalse(on(screen.audioButton) || on(screen.voiceButton) || on(screen.gsensorButton));
            assertTrue(on(screen.hdrButton) && on(screen.allocationSpaceButton) && on(screen.audioPowerOffButton));
        }
    }

    @Test
    public void pickersTickTheCurrentOneSendTheChoiceAndTheSettingsShowIt() throws Exception {
        ActivityController<EditDeviceActivity> controller = openSettings();
        EditDeviceActivity a = controller.get();
        int before = Camera.log().length();
        // Row 1 is ticked as the current resolution and row 2 is chosen; the log must then show
        // 2015, 2002 with par=2 and 2015 again, all answered 0.
        pick(a, a.resolutionButton, 1002, "1080P 1920x1080", 1, 2);
        assertTrue(Camera.log().substring(before).matches("(?s).*cmd 2015 -> 0\n.*cmd 2002 par=2 -> 0\n.*cmd 2015 -> 0\n.*"));
        pick(a, a.movieSectionButton, 1003, s(R.string.recordmode_3min), 1, 2);
        pick(a, a.volumeControlButton, 1008, s(R.string.setting_gsensor_medium), 1, 2);
        // Pausing and resuming makes the screen load again, so the labels below show what the
        // camera now holds: 720P, 5-minute sections and low volume.
        controller.pause().resume();
        loaded(a);
        assertEquals("720P 1280x720", text(a.currentResolutionText));
        assertEquals(s(R.string.recordmode_5min), text(a.currentSectionText));
        assertEquals(s(R.string.setting_gsensor_low), text(a.currentVolumeControlText));
    }

    @Test
    public void refusedOrFailedPickSaysSoAndKeepsTheOldChoice() throws Exception {
        EditDeviceActivity a = openSettings().get();
        // Each case holds the row button, the request code its picker is opened with, and the
        // camera condition under which row 2 is tapped.
        Object[][] cases = {{a.resolutionButton, 1002, refusing()}, {a.volumeControlButton, 1008, refusing()},
                {a.volumeControlButton, 1008, unreachable()}};
        for (Object[] c : cases) {
            VideoSettingActivity picker = openFrom(a, (View) c[0], (int) c[1], VideoSettingActivity.class).get();
            int toasts = ShadowToast.shownToastCount();
            at((String) c[2], () -> {
                row(picker, 2).performClick();
                Camera.until(() -> ShadowToast.shownToastCount() > toasts);
            });
            assertEquals(s(R.string.setting_fail), ShadowToast.getTextOfLatestToast());
            // After a failed choice no dialog may be left showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            picker.onBackPressed();
            // Going back returns curSize 1, the index that was current before, because the failed
            // choice is not kept.
            assertEquals(1, shadowOf(picker).getResultIntent().getIntExtra("curSize", -1));
        }
        // the camera takes 2015 and 2002, then refuses the closing 2015
        VideoSettingActivity picker = openFrom(a, a.resolutionButton, 1002, VideoSettingActivity.class).get();
        int toasts = ShadowToast.shownToastCount();
        int before = Camera.log().length();
        row(picker, 2).performClick();
        // Polls at most 1000 times at 20 ms, about 20 seconds in all, until this test's part of
        // the log shows the first 2015 answered.
        for (int i = 0; i < 1000 && !Camera.log().substring(before).contains("cmd 2015 -> 0"); i++) {
            Thread.sleep(20);
        }
        // Runs the tasks queued on the main looper so the screen handles the replies it already
        // has before the camera's answers change.
        shadowOf(Looper.getMainLooper()).idle();
        at(refusing(), () -> Camera.until(() -> ShadowToast.shownToastCount() > toasts));
        assertTrue(Camera.log().substring(before).contains("cmd 2002 par=2 -> 0"));
        assertEquals(s(R.string.setting_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedResetAndUnansweredLoadSaySoAndClearTheWait() throws Exception {
        ActivityController<EditDeviceActivity> controller = openSettings();
        EditDeviceActivity a = controller.get();
        at(refusing(), () -> {
            // Reset asks for confirmation first; the refused reset must end with a failure toast
            // and the progress dialog closed.
            a.resetButton.performClick();
            ok(confirm());
            Camera.until(() -> s(R.string.setting_fail).equals(ShadowToast.getTextOfLatestToast()));
        });
        assertFalse(a.progressDialog.isShowing());
        at(unreachable(), () -> {
            // Pausing and resuming triggers a fresh load, so with the camera unreachable the load
            // itself fails and shows response_fail.
            controller.pause().resume();
            Camera.until(() -> s(R.string.response_fail).equals(ShadowToast.getTextOfLatestToast()));
        });
        assertFalse(a.progressDialog.isShowing());
    }

    @Test
    public void localCountsSizeTheRemotePages() throws Exception {
        // i runs from 10 to 21, giving twelve videos and twelve photos whose names differ only in
        // their last two time digits.
        for (int i = 10; i < 22; i++) {
            Camera.put("CARDV/MOVIE/2024_0115_1015" + i + "_001.MOV", new byte[10]);
            Camera.put("CARDV/PHOTO/2024_0115_1016" + i + "_001.JPG", new byte[10]);
        }
        EditDeviceActivity a = openSettings().get();
        // The v5 and p10 rows are tapped before the remote list opens; the v10 icon turning
        // invisible shows the video choice moved off 10.
        a.findViewById(R.id.layout_v5).performClick();
        a.findViewById(R.id.layout_p10).performClick();
        assertEquals(View.INVISIBLE, a.v10Icon.getVisibility());
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class,
                new Intent(a, RemoteActivity.class).putExtra("fw_version", 225)).setup().get();
        // With twelve files of each kind on the card, the list must end up holding exactly 5
        // videos (type 0) and 10 photos (type 1), matching the rows chosen above.
        Camera.until(() -> count(remote.videoList, 0) > 0 && count(remote.photoList, 1) > 0);
        assertEquals(5, count(remote.videoList, 0));
        assertEquals(10, count(remote.photoList, 1));
    }

    @Test
    public void formatEmptiesTheCardAndResetRestoresTheDefaults() throws Exception {
        File video = Camera.put("CARDV/MOVIE/2024_0115_101530_001.MOV", new byte[100]);
        // The direct cmd=2007&par=0 makes the screen open with the audio switch off, as the next
        // assertion checks, so reset has a changed value to restore.
        Camera.command("cmd=2007&par=0");
        EditDeviceActivity a = openSettings().get();
        assertFalse(on(a.audioButton));
        a.formatButton.performClick();
        assertEquals(s(R.string.format_remove_data_confirm), message(confirm()));
        ok(confirm());
        Camera.until(() -> s(R.string.format_suc).equals(ShadowToast.getTextOfLatestToast()));
        // Formatting must delete the file written to the card above.
        assertFalse(video.exists());
        a.resetButton.performClick();
        assertEquals(s(R.string.restore_setting_confirm), message(confirm()));
        ok(confirm());
        Camera.until(() -> s(R.string.setting_suc).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(on(a.audioButton));
    }

    @Test
    public void deviceInfoShowsVersionAndFreeAndTotalSpace() throws Exception {
        // A 10 MB file on the card leaves 32768 - 10 = 32758 MB free, which is shown as 31.99 GB
        // against a total of 32 GB.
        Camera.put("CARDV/MOVIE/2024_0115_101530_001.MOV", new byte[10 * 1024 * 1024]);
        EditDeviceActivity a = openSettings().get();
        a.deviceInfoButton.performClick();
        DeviceInfoActivity d = Robolectric.buildActivity(DeviceInfoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        Camera.until(() -> !d.totalSpace.isEmpty() && !d.freeSpace.isEmpty() && !d.firmwareVersion.isEmpty());
        assertEquals(ResponseParser.parse(Camera.command("cmd=3012")).getVersion(), text(d.firmwareVersionView));
        assertEquals("31.99 GB", text(d.freeSpaceView));
        assertEquals("32 GB", text(d.totalSpaceView));
        // formatBytes divides by 1024 per unit step: 2359296 bytes is 2.25 × 1048576, shown as
        // 2.25 MB, and 512 bytes is 0.5 KB.
        assertEquals("2.25 MB", d.formatBytes("2359296"));
        assertEquals("0.5 KB", d.formatBytes("512"));
    }

    @Test
    public void heartbeatRedrawsAudioAndDisconnectsAndBackSavesAndCloses() throws Exception {
        EditDeviceActivity a = openSettings().get();
        boolean[] disconnected = {false};
        // The lock monitor and the state listener are both undone in finally, so a failing wait
        // does not leave either running into later tests.
        LiveView3Activity.startLockMonitor();
        try {
            // status=13 is pushed again until its reply lacks " to 0 " and the audio switch reads
            // off; status=12 then turns it back on and status=14 must fire the disconnect
            // listener.
            Camera.until(() -> !push("/push?status=13").contains(" to 0 ") && !on(a.audioButton));
            push("/push?status=12");
            Camera.until(() -> on(a.audioButton));
            CCKit.getInstance().setStateListener(() -> disconnected[0] = true);
            push("/push?status=14");
            Camera.until(() -> disconnected[0]);
        } finally {
            CCKit.getInstance().setStateListener(null);
            LiveView3Activity.stopLockMonitor();
        }
        int before = Camera.log().length();
        a.findViewById(R.id.left_btn).performClick();
        // Going back first shows the saving message; the screen then finishes after 3021 and then
        // 2001 with par=1 have reached the camera in that order.
        assertEquals(s(R.string.saving), message(a.progressDialog));
        Camera.until(a::isFinishing);
        assertTrue(Camera.log().substring(before).matches("(?s).*cmd 3021 -> 0\n.*cmd 2001 par=1 -> 0\n.*"));
    }

    @Test
    public void firmwareVersionPicksTheGsensorRowsAndTheCardWording() {
        rows("1.0.31.150", View.GONE, R.string.format_tf_card);
        rows("1.0.31.99", View.VISIBLE, R.string.format_tf_card);
        rows("1.0.53.1", View.GONE, R.string.format_sd_card);
    }

    /**
     * create() alone is enough for the version-dependent layout; the driving row must be visible
     * exactly when the gsensor row is gone, and the version string labels each failing assertion.
     */
    private static void rows(String version, int gsensor, int format) {
        EditDeviceActivity a = Robolectric.buildActivity(EditDeviceActivity.class, intent(version)).create().get();
        assertEquals(version, gsensor, a.gsensorLayout.getVisibility());
        assertEquals(version, gsensor == View.GONE ? View.VISIBLE : View.GONE, a.drivingLayout.getVisibility());
        assertEquals(version, s(format), text(a.formatText));
    }

    /** Opens a picker from its row, checks the ticked row, taps another and goes back. */
    private static void pick(EditDeviceActivity a, View row, int request, String current, int ticked, int chosen) throws Exception {
        VideoSettingActivity picker = openFrom(a, row, request, VideoSettingActivity.class).get();
        ListView list = picker.findViewById(R.id.video_size_listview);
        assertEquals(current, text(list.getChildAt(ticked).findViewById(R.id.text_tv)));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Exactly one select_btn is visible, and it sits at the ticked index.
            assertEquals(i == ticked, list.getChildAt(i).findViewById(R.id.select_btn).getVisibility() == View.VISIBLE);
        }
        int toasts = ShadowToast.shownToastCount();
        list.getChildAt(chosen).findViewById(R.id.layout_item).performClick();
        Camera.until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(s(R.string.setting_suc), ShadowToast.getTextOfLatestToast());
        picker.onBackPressed();
        // The picker answers with the request code as its result code and carries the chosen index
        // in curSize.
        assertEquals(request, shadowOf(picker).getResultCode());
        assertEquals(chosen, shadowOf(picker).getResultIntent().getIntExtra("curSize", -1));
        // The result is handed back to the settings screen by hand, because Robolectric does not
        // deliver results between activities built separately.
        shadowOf(a).receiveResult(picker.getIntent(), request, shadowOf(picker).getResultIntent());
    }

    private static View row(VideoSettingActivity picker, int position) {
        return ((ListView) picker.findViewById(R.id.video_size_listview)).getChildAt(position).findViewById(R.id.layout_item);
    }

    private static Intent intent(String version) {
        // The version extra decides which rows and which wording the screen uses, as the
        // firmware-version test checks.
        return new Intent(RuntimeEnvironment.getApplication(), EditDeviceActivity.class).putExtra("version", version);
    }

    /**
     * Counts MediaFile entries whose type equals the given value; the lists are typed List<?>, so
     * each item is cast and any other element throws ClassCastException.
     */
    private static int count(List<?> list, int type) {
        int n = 0;
        for (Object item : list) {
            n += ((MediaFile) item).type == type ? 1 : 0;
        }
        return n;
    }
}
