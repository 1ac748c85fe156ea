/*
 * Exercises RemoteActivity, the camera card browser, with files that Camera.put writes onto the
 * card. It covers the first fetch for each fw_version value, thumbnails and paged loading, time
 * search, edit mode with select all, batch download and delete, cancelling a download, the pinned
 * parking-photo slot, lock and unlock, and back. Each test agrees through SettingsScreens, sets
 * the card status, writes files, opens the screen, then waits with until, which polls through
 * Camera.until and then gives the main looper 300 ms. Lists are compared as names() strings, so
 * headers, slot and rows are checked in one assertion.
 */
package com.garvevel.dvr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvevel.cckit.CCKit;
import com.garvevel.model.MediaFile;
import com.inseal.CarDVR.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.media.list.PhotoListAdapter;
import app.storage.StoragePaths;
import dialog.ProgressDialog;
import testsupport.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RemoteActivity started as LiveView3Activity starts it (extra fw_version), on the stand-in's card. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {

    /**
     * Card names are a yyyy_MMdd_HHmmss stamp plus a sequence number. DAY + "00_001.MOV" is
     * 2024_0115_101500_001.MOV, which is listed after V1 (101530) under the same 2024/01/15 header
     * because newer files come first.
     */
    static final String DAY = "2024_0115_1015";
    static final String V1 = "2024_0115_101530_001.MOV";
    static final String P1 = "2024_0115_101530_002.JPG";

    @BeforeClass
    public static void camera() throws Exception {
        Camera.start();
    }

    @Before
    public void setUp() throws Exception {
        SettingsScreens.agree("1.0.30.225");
        // The card status is set to 1 before each test; the back test changes it to 0 to make the
        // mode switch fail.
        Camera.get("http://" + System.getProperty("test.camera.host") + "/card?status=1");
    }

    /** A card name stamped seconds ago. */
    static String ago(int seconds, String ext) {
        // Formats the local time minus the given seconds with the card's pattern, so the file
        // falls under the Today header. The 1000L keeps the multiplication in long.
        return new SimpleDateFormat("yyyy_MMdd_HHmmss").format(new Date(System.currentTimeMillis() - seconds * 1000L)) + "_001." + ext;
    }

    static File video(String name) throws Exception {
        return Camera.put("CARDV/MOVIE/" + name, new byte[2048]);
    }

    static File photo(String name) throws Exception {
        // A leading P selects the parking folder and is dropped from the name, so "P" + P1 lands
        // as P1 in PARKING_PHOTO.
        return Camera.put((name.startsWith("P") ? "CARDV/PARKING_PHOTO/" : "CARDV/PHOTO/") + (name.startsWith("P") ? name.substring(1) : name), new byte[2048]);
    }

    /** The phone's storage as on a device: mounted, with 2 GB free. */
    static void phoneStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1000000 blocks with 500000 free and 500000 available; at ShadowStatFs's
        // default block size of 4096 bytes, that is about 2 GB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
    }

    static RemoteActivity open(int fw) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class).putExtra("fw_version", fw);
        return Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** "#date" for a header ("#Today" when marked today), "P:name" for the parking slot, else the name. */
    static List<String> names(List<?> list) {
        List<String> out = new ArrayList<>();
        for (Object o : list) {
            MediaFile f = (MediaFile) o;
            // type 5 is a date header and type 3 is the parking slot, so a blank slot reads
            // P:null.
            out.add(f.type == 5 ? "#" + (f.isToday ? "Today" : f.date) : f.type == 3 ? "P:" + f.name : f.name);
        }
        return out;
    }

    static RecyclerView list(RemoteActivity a) {
        // mode 1 means the photo tab is showing.
        return a.mode == 1 ? ((RemotePhotoFragment) a.photoFragment).recyclerView : ((RemoteVideoFragment) a.videoFragment).recyclerView;
    }

    static View row(RemoteActivity a, int pos) {
        // Scrolling first binds the row, since findViewHolderForAdapterPosition returns null for
        // positions that are not laid out.
        list(a).scrollToPosition(pos);
        idle();
        return list(a).findViewHolderForAdapterPosition(pos).itemView;
    }

    static void click(View v) {
        // Fails if the view is hidden, so a test never clicks something a user could not tap.
        assertTrue(v.isShown());
        v.performClick();
        idle();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static void until(java.util.concurrent.Callable<Boolean> c) throws Exception {
        // The idle after polling lets UI updates posted by the reply run.
        Camera.until(c);
        idle();
    }

    /**
     * Moves 100 px upward over six seconds of event time, the pull-up gesture that asks the list
     * for its next page.
     */
    static void drag(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_MOVE, 50, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, 50, 100, 0));
        idle();
    }

    @Test
    public void firstFetchOfEachFirmwarePathFillsBothTabsUnderDateHeaders() throws Exception {
        // fw 217 and 200 on an empty card both show the no-video layout and an empty photo tab.
        for (int fw : new int[] {217, 200}) {
            final RemoteActivity empty = open(fw);
            until(() -> empty.videoList.isEmpty() && ((RemoteVideoFragment) empty.videoFragment).noneLayout.isShown());
            assertEquals(empty.getString(R.string.none_video), ((TextView) empty.findViewById(R.id.txt_none)).getText().toString());
            click(empty.photoButton);
            assertTrue(((RemotePhotoFragment) empty.photoFragment).noneLayout.isShown());
        }
        String now = ago(30, "MOV");
        video(now);
        video(V1);
        photo(P1);
        List<String> videos = Arrays.asList("#Today", now, "#2024/01/15", V1);
        List<String> photos = Arrays.asList("#2024/01/15", P1);
        // fw 224 fetches only videos at first; its photos arrive once the photo tab is opened.
        for (int fw : new int[] {225, 217, 200, 224}) {
            final RemoteActivity a = open(fw);
            // Four video entries (the Today header, the new clip, the 2024/01/15 header, V1) and
            // two photo entries (a header and P1).
            until(() -> a.videoList.size() == 4 && (fw == 224 || a.photoList.size() == 2));
            assertEquals(videos, names(a.videoList));
            assertEquals(a.getString(R.string.today), ((TextView) row(a, 0).findViewById(R.id.txt_flag)).getText().toString());
            if (fw == 224) {
                assertTrue(a.photoList.isEmpty());
                click(a.photoButton);
                until(() -> a.photoList.size() == 2);
            }
            assertEquals(photos, names(a.photoList));
        }
    }

    @Test
    public void thumbnailsFillTheRowsAndLoadMoreFetchesTheNextPage() throws Exception {
        // video_number 1 makes each page hold one video: the first fetch lists one video under its
        // header, and each pull adds one more.
        RuntimeEnvironment.getApplication().getSharedPreferences("edit_device", Context.MODE_PRIVATE).edit().putInt("video_number", 1).commit();
        video(V1);
        video(DAY + "00_001.MOV");
        final RemoteActivity a = open(225);
        until(() -> a.videoList.size() == 2 && ((MediaFile) a.videoList.get(1)).thumbnail != null);
        // The first page ends with a toast inviting a pull for more.
        assertEquals(a.getString(R.string.load_more_pull), ShadowToast.getTextOfLatestToast());
        assertTrue(((ImageView) row(a, 1).findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);
        drag(list(a));
        assertEquals(a.getString(R.string.load_more), ShadowToast.getTextOfLatestToast());
        // The second page adds one row under the existing header, not a new header.
        until(() -> a.videoList.size() == 3);
        assertEquals(Arrays.asList("#2024/01/15", V1, DAY + "00_001.MOV"), names(a.videoList));
        drag(list(a));
        // A pull with nothing left reports load_complete.
        assertEquals(a.getString(R.string.load_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeSearchSendsTheChosenRangeAndReplacesBothLists() throws Exception {
        String v5 = ago(30, "MOV");
        String p5 = ago(30, "JPG");
        video(v5);
        video(V1);
        Camera.put("CARDV/PHOTO/" + p5, new byte[10]);
        photo(P1);
        final RemoteActivity a = open(225);
        // Each list starts with two headers and two files.
        until(() -> a.videoList.size() == 4 && a.photoList.size() == 4);
        click(a.searchButton);
        ViewGroup wheel = (ViewGroup) a.timeWheel.getChildAt(0);
        // Child 6 of the wheel reads 10 minutes. Choosing it keeps only the files from the last
        // ten minutes, which is the 30-second-old pair.
        assertEquals("10 minutes", ((TextView) wheel.getChildAt(6)).getText().toString());
        click(wheel.getChildAt(6));
        click(a.okButton);
        until(() -> a.videoList.size() == 2 && a.photoList.size() == 2);
        assertEquals(Arrays.asList("#Today", v5), names(a.videoList));
        assertEquals(Arrays.asList("#Today", p5), names(a.photoList));
        assertFalse(a.searchLayout.isShown());
    }

    @Test
    public void editModeSelectsRowsAndTheSelectAllLabelFollows() throws Exception {
        video(V1);
        video(DAY + "00_001.MOV");
        final RemoteActivity a = open(225);
        until(() -> a.videoList.size() == 3);
        click(a.editButton);
        // Edit mode disables tab switching and hides back, and shows the download and trash
        // buttons.
        assertFalse(a.videoButton.isEnabled() || a.photoButton.isEnabled() || a.backButton.isShown());
        assertTrue(a.downloadButton.isShown() && a.trashButton.isShown());
        click(row(a, 1));
        // With one of two rows selected, the button still offers select all; once both are
        // selected, it switches to deselect all.
        assertEquals(a.getString(R.string.select_all), a.selectAllButton.getText().toString());
        click(row(a, 2));
        assertEquals(a.getString(R.string.deselect_all), a.selectAllButton.getText().toString());
        // The first press deselects every row, and the second selects them all again.
        click(a.selectAllButton);
        assertFalse(((MediaFile) a.videoList.get(1)).selected || ((MediaFile) a.videoList.get(2)).selected);
        click(a.selectAllButton);
        assertTrue(((MediaFile) a.videoList.get(1)).selected && ((MediaFile) a.videoList.get(2)).selected);
        assertEquals(a.getString(R.string.deselect_all), a.selectAllButton.getText().toString());
        click(a.editButton);
        assertTrue(a.videoButton.isEnabled() && a.backButton.isShown());
        // Leaving edit mode clears the selections.
        assertFalse(((MediaFile) a.videoList.get(1)).selected);
    }

    @Test
    public void batchDownloadSavesIntoTheRightFoldersAndSkipsSavedFiles() throws Exception {
        phoneStorage();
        // The card holds a 300000-byte HI video, V1, a photo and a parking photo; the phone
        // already holds a 3-byte copy of V1.
        String hi = DAY + "30_001_HI.MOV";
        Camera.put("CARDV/MOVIE/" + hi, new byte[300000]);
        video(V1);
        photo(P1);
        photo("P" + DAY + "30_003.JPG");
        final RemoteActivity a = open(225);
        File saved = new File(StoragePaths.localVideoDir, V1);
        // This local copy must survive: the download skips files that are already saved.
        Files.write(saved.toPath(), new byte[3]);
        until(() -> a.videoList.size() == 3 && a.photoList.size() == 3);
        click(a.editButton);
        click(a.selectAllButton);
        click(a.downloadButton);
        assertEquals(a.getString(R.string.download_video_confirm), dialogMessage());
        confirm();
        until(() -> a.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(300000, new File(StoragePaths.localVideoDir, hi).length());
        // A JPG named after the video is also saved next to it, and it may land after the toast,
        // hence the wait.
        until(() -> new File(StoragePaths.localVideoDir, DAY + "30_001_HI.JPG").length() > 0);
        assertEquals(3, saved.length());
        ShadowToast.reset();
        click(a.photoButton);
        click(a.editButton);
        click(a.selectAllButton);
        click(a.downloadButton);
        confirm();
        until(() -> a.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
        // Photos go to localPhotoDir, and the parking photo goes to localParkingPhotoDir under its
        // name without the P.
        assertEquals(2048, new File(StoragePaths.localPhotoDir, P1).length());
        assertEquals(2048, new File(StoragePaths.localParkingPhotoDir, DAY + "30_003.JPG").length());
    }

    @Test
    public void cancellingADownloadRemovesThePartialFile() throws Exception {
        phoneStorage();
        // 24 << 20 is 24 MiB, large enough that the download is still running when it is
        // cancelled.
        Camera.put("CARDV/MOVIE/" + V1, new byte[24 << 20]);
        final RemoteActivity a = open(225);
        until(() -> a.videoList.size() == 2);
        click(a.editButton);
        click(row(a, 1));
        click(a.downloadButton);
        confirm();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        final File partial = new File(StoragePaths.localVideoDir, V1);
        // The test waits for some progress so the cancel hits a transfer that is in flight.
        until(() -> progress.getProgress() > 0);
        click(progress.getButton(AlertDialog.BUTTON_NEGATIVE));
        until(() -> !partial.exists());
        assertEquals(a.getString(R.string.download_cancel), ShadowToast.getTextOfLatestToast());
        // Cancelling also closes the progress dialog and leaves edit mode.
        assertFalse(progress.isShowing() || a.editMode);
    }

    @Test
    public void batchDeleteKeepsLockedVideosAndBlanksTheParkingSlot() throws Exception {
        CCKit.getInstance().getDeviceInfo().setFirmwareVersion("1.0.31.225");
        File locked = video(DAY + "30_001_RO.MOV");
        File plain = video(DAY + "00_001.MOV");
        File parking = photo("P" + P1);
        photo(DAY + "00_002.JPG");
        final RemoteActivity a = open(225);
        until(() -> a.videoList.size() == 3 && a.photoList.size() == 3);
        click(a.editButton);
        click(row(a, 1));
        // Row 1 is the locked video (101530 is listed before 101500), so a selection of only that
        // row is refused with select_no_lock.
        click(a.trashButton);
        assertEquals(a.getString(R.string.select_no_lock), dialogMessage());
        click(a.selectAllButton);
        click(a.trashButton);
        // Select all includes the locked video, but only the plain one is deleted.
        confirm();
        until(() -> !plain.exists());
        assertTrue(locked.exists());
        assertEquals(Arrays.asList("#2024/01/15", locked.getName()), names(a.videoList));
        click(a.photoButton);
        // The slot sits first, above the date headers.
        assertEquals(Arrays.asList("P:" + P1, "#2024/01/15", DAY + "00_002.JPG"), names(a.photoList));
        click(a.editButton);
        click(row(a, 0));
        click(a.trashButton);
        confirm();
        // Deleting the slot's photo removes it from the card, leaves an empty type 3 slot and
        // records its name under remoteName.
        until(() -> !parking.exists());
        MediaFile slot = (MediaFile) a.photoList.get(0);
        assertTrue(slot.type == 3 && slot.url == null);
        assertEquals(P1, a.getSharedPreferences("parkingPhoto", Context.MODE_PRIVATE).getString("remoteName", null));
    }

    @Test
    public void aReusedPhotoRowHidesTheTimeOfThePhotoBefore() throws Exception {
        final RemoteActivity a = open(225);
        idle();
        RemotePhotoFragment photos = (RemotePhotoFragment) a.photoFragment;
        PhotoListAdapter.PhotoViewHolder holder = (PhotoListAdapter.PhotoViewHolder) photos.adapter.createViewHolder(photos.recyclerView, 1);
        MediaFile timed = new MediaFile();
        timed.time = "10:15:30";
        holder.bindData(timed);
        holder.bindData(new MediaFile());
        assertFalse(holder.nameText.getVisibility() == View.VISIBLE && "10:15:30".equals(holder.nameText.getText().toString()));
    }

    @Test
    public void displayListPinsTheParkingSlotAboveTheDateHeaders() throws Exception {
        CCKit.getInstance().getDeviceInfo().setFirmwareVersion("1.0.31.225");
        photo(DAY + "00_002.JPG");
        photo("2024_0114_101530_002.JPG");
        final RemoteActivity none = open(225);
        until(() -> none.photoList.size() == 5);
        // With no parking photo the slot is blank (P:null), followed by four rows under two
        // headers.
        assertEquals(Arrays.asList("P:null", "#2024/01/15", DAY + "00_002.JPG", "#2024/01/14", "2024_0114_101530_002.JPG"), names(none.photoList));
        photo("P2024_0114_101530_003.JPG");
        final RemoteActivity pinned = open(225);
        // The wait also needs the slot to be named, since the list can reach five entries before
        // the slot fills.
        until(() -> pinned.photoList.size() == 5 && ((MediaFile) pinned.photoList.get(0)).name != null);
        assertEquals("P:2024_0114_101530_003.JPG", names(pinned.photoList).get(0));
        // A parking photo older than the one the user deleted is listed, and the slot stays blank.
        RuntimeEnvironment.getApplication().getSharedPreferences("parkingPhoto", Context.MODE_PRIVATE).edit().putString("remoteName", P1).commit();
        // remoteName P1 is stamped 2024_0115, later than 2024_0114_101530_003, so that photo is
        // listed as an ordinary row: six entries, with _003 above _002 of the same second.
        final RemoteActivity older = open(225);
        until(() -> older.photoList.size() == 6);
        assertEquals(Arrays.asList("P:null", "#2024/01/15", DAY + "00_002.JPG", "#2024/01/14", "2024_0114_101530_003.JPG",
                "2024_0114_101530_002.JPG"), names(older.photoList));
    }

    @Test
    public void deletingCleansUpTheHeadersLeftWithoutRows() throws Exception {
        File first = video("2024_0116_101530_001.MOV");
        video(V1);
        video(DAY + "00_001.MOV");
        File last = video("2024_0114_101530_001.MOV");
        final RemoteActivity a = open(225);
        // Seven entries: headers for 01/16, 01/15 and 01/14 plus four videos. Rows 1 and 6 are the
        // only videos under 01/16 and 01/14.
        until(() -> a.videoList.size() == 7);
        click(a.editButton);
        click(row(a, 1));
        click(row(a, 6));
        click(a.trashButton);
        confirm();
        until(() -> !first.exists() && !last.exists());
        // Their now-empty headers are removed too, leaving one header.
        assertEquals(Arrays.asList("#2024/01/15", V1, DAY + "00_001.MOV"), names(a.videoList));
    }

    @Test
    public void aPhotoOpensInTheViewerAfterDownloadAndItsDeleteReachesTheCamera() throws Exception {
        phoneStorage();
        File card = photo(P1);
        final RemoteActivity a = open(225);
        until(() -> a.photoList.size() == 2);
        click(a.photoButton);
        click(row(a, 1));
        // Tapping a photo row downloads it first, and the viewer starts only once the file is
        // saved.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(new File(StoragePaths.localPhotoDir, P1).getAbsolutePath(), view.getStringExtra("path"));
        assertEquals(2048, new File(view.getStringExtra("path")).length());
        click(row(a, 1));
        // A second tap opens the same saved path.
        assertEquals(view.getStringExtra("path"), shadowOf(a).getNextStartedActivity().getStringExtra("path"));
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, view).setup().get();
        click(detail.findViewById(R.id.tv_delete));
        confirm();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The viewer's delete result makes the list delete the card file, after which the list is
        // empty, header included.
        shadowOf(a).receiveResult(view, android.app.Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        until(() -> !card.exists());
        assertTrue(a.photoList.isEmpty());
    }

    @Test
    public void theLockIconUnlocksAVideoAfterConfirmation() throws Exception {
        File locked = video(DAY + "30_001_RO.MOV");
        final RemoteActivity a = open(225);
        until(() -> a.videoList.size() == 2);
        click(row(a, 1).findViewById(R.id.img_lock));
        assertEquals(a.getString(R.string.unlock_confirm), dialogMessage());
        confirm();
        until(() -> a.getString(R.string.unlock_suc).equals(ShadowToast.getTextOfLatestToast()));
        // Unlocking renames the _RO file back to V1, and the row's path follows with the A:\
        // prefix.
        assertTrue(!locked.exists() && new File(locked.getParentFile(), V1).exists());
        assertEquals("A:\\CARDV\\MOVIE\\" + V1, ((MediaFile) a.videoList.get(1)).path);
        assertFalse(row(a, 1).findViewById(R.id.img_lock).isShown());
    }

    @Test
    public void anUnlockTheCameraRefusesLeavesTheVideoLocked() throws Exception {
        File locked = video(DAY + "30_001_RO.MOV");
        final RemoteActivity a = open(225);
        until(() -> a.videoList.size() == 2);
        // The card file is removed after listing, so the camera refuses the unlock.
        locked.delete();
        click(row(a, 1).findViewById(R.id.img_lock));
        ShadowToast.reset();
        confirm();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.unlock_fail), ShadowToast.getTextOfLatestToast());
        MediaFile item = (MediaFile) a.videoList.get(1);
        // The row keeps its lock flag and its _RO path.
        assertTrue(item.locked && item.path.endsWith("_RO.MOV"));
    }

    @Test
    public void onFirmware224TheTabSwitchedToShowsItsListEmptiedUntilTheReply() throws Exception {
        video(V1);
        photo(P1);
        final RemoteActivity a = open(224);
        until(() -> a.videoList.size() == 2);
        click(a.photoButton);
        until(() -> a.photoList.size() == 2);
        // A bare performClick, with no idle, checks the state right after the switch: the video
        // list shows its empty layout until the reply arrives.
        a.videoButton.performClick();
        assertEquals(View.VISIBLE, ((RemoteVideoFragment) a.videoFragment).noneLayout.getVisibility());
        until(() -> a.videoList.size() == 2);
        assertEquals(View.GONE, ((RemoteVideoFragment) a.videoFragment).noneLayout.getVisibility());
    }

    @Test
    public void aPhotoWhoseDownloadFailedIsNotOpenedByALaterDownload() throws Exception {
        phoneStorage();
        File gone = photo(P1);
        photo(DAY + "00_002.JPG");
        final RemoteActivity a = open(225);
        until(() -> a.photoList.size() == 3);
        click(a.photoButton);
        // The file is deleted after listing, so the tap's download fails.
        gone.delete();
        click(row(a, 1));
        // The test waits until no download is pending or the download thread has ended.
        until(() -> !a.pendingDownload || a.downloadTask.getState() == Thread.State.TERMINATED);
        a.loadingDialog.cancel();
        click(a.editButton);
        click(row(a, 2));
        click(a.downloadButton);
        confirm();
        until(() -> new File(StoragePaths.localPhotoDir, DAY + "00_002.JPG").length() == 2048 && a.downloadDialog == null);
        assertEquals(a.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());
        // The photo whose download failed must not open once the later download finishes, so no
        // activity is started.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backSwitchesTheCameraBackAndCloses() throws Exception {
        final RemoteActivity a = open(225);
        idle();
        // Back is sent as a key event rather than through onBackPressed.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(a::isFinishing);
        // With status 0 the mode switch on back fails: the screen shows switch_mode_fail and stays
        // open.
        Camera.get("http://" + System.getProperty("test.camera.host") + "/card?status=0");
        final RemoteActivity failing = open(225);
        idle();
        failing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        until(() -> failing.getString(R.string.switch_mode_fail).equals(dialogMessage()));
        assertFalse(failing.isFinishing());
    }
}
