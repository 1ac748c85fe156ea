/*
 * Robolectric tests for the local album: LocalActivity's video and photo lists, their date headers
 * and pinned parking-photo slot, editing and deletion, sharing, reloading after a cut, and the
 * video player, photo viewer and display screens it opens. Files are made on disk with Media.clip
 * and Media.jpeg in the StoragePaths folders, and Media.album then opens the album. In every test,
 * the two counts passed to Media.album match the expected sizes of localVideos and localPhotos.
 * Lists are checked through rows(), which flattens the static LocalActivity lists into strings. A
 * child screen's result is handed back with receiveResult to check that the album reloads.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvevel.model.MediaFile;
import com.inseal.CarDVR.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.list.LocalMediaAdapter;
import app.storage.StoragePaths;
import testsupport.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local album from MainActivity.openAlbum and its photo viewers; its reload after a cut. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalActivityTest {

    /**
     * Names of the form year_monthday_hourminutesecond_number; the album takes each list's headers
     * and times from these names, as the expected rows show.
     */
    private static final String A = "2024_0115_101530_001";
    private static final String B = "2024_0116_083000_002";
    private static final String C = "2024_0116_090000_003";
    /**
     * P2 is the newer parking photo and P3 the older, one day apart.
     */
    private static final String P2 = "2024_0116_120000_002.JPG";
    private static final String P3 = "2024_0114_080000_003.JPG";
    private String videos;
    private String photos;
    private String parking;

    /**
     * The folder paths are read after Media.start().
     */
    @Before
    public void setUp() {
        Media.start();
        videos = StoragePaths.localVideoDir;
        photos = StoragePaths.localPhotoDir;
        parking = StoragePaths.localParkingPhotoDir;
    }

    /** Entries as "#date" (header), "*name@path" (parking slot) or "name@time". */
    private static List<String> rows(List<?> list) {
        List<String> rows = new ArrayList<String>();
        // Any type other than 5 or 3 prints as a plain entry, so an unexpected type still shows up
        // in the comparison.
        for (Object o : list) {
            MediaFile f = (MediaFile) o;
            rows.add(f.type == 5 ? "#" + f.date : f.type == 3 ? "*" + f.name + "@" + f.path : f.name + "@" + f.time);
        }
        return rows;
    }

    private static View photoRow(LocalActivity album, int position) {
        // Selects the photo tab before reading a row from the photo fragment's list.
        Media.click(album, R.id.photo_btn);
        return Media.row(((LocalPhotoFragment) album.photoFragment).recyclerView, position);
    }

    private static void deleted(String name) {
        // Records a name the way the album does when the parking photo is deleted;
        // editSelectAllAndDeletePhotosFromBothFolders checks that record under the same preference
        // key.
        RuntimeEnvironment.getApplication().getSharedPreferences("parkingPhoto", Context.MODE_PRIVATE).edit().putString("name", name).commit();
    }

    @Test
    public void tabsReturnTheScreenHomeOpensNext() throws Exception {
        // For each tab: a fresh home screen opens the album; the tab finishes the album; its
        // result goes back to home, which must then start the paired screen, so dash cam leads to
        // AddDeviceActivity and me leads to MeActivity.
        int[] tabs = {R.id.txt_dash_cam, R.id.txt_me};
        Class<?>[] screens = {AddDeviceActivity.class, MeActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            home.findViewById(R.id.txt_album).performClick();
            Intent open = shadowOf(home).getNextStartedActivity();
            LocalActivity album = Robolectric.buildActivity(LocalActivity.class, open).setup().get();
            // The tab is clicked only after loading ends, so it is not handled mid-load.
            Camera.until(() -> !album.loadingDialog.isShowing());
            album.findViewById(tabs[i]).performClick();
            assertTrue(album.isFinishing());
            shadowOf(home).receiveResult(open, shadowOf(album).getResultCode(), null);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void videosNewestFirstUnderDateHeadersWithThumbnailsLockAndDetails() throws Exception {
        // Four files, but the JPG that shares A's name is not a video row; the rows expected below
        // hold three clips under two date headers.
        File plain = Media.clip(videos, A + ".MOV", 10240);
        Media.jpeg(videos, A + ".JPG", 64);
        Media.clip(videos, B + "_RO.MOV", 2048);
        Media.clip(videos, C + "_PARK.MP4", 2048);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(plain));
        // 125300 ms shows as 02:05 (125.3 s is 2 min 5 s), and a height of 2160 shows as 2160P.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "125300");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "3840");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "2160");
        LocalActivity album = Media.album(5, 0).get();
        // Duration is filled in after the list appears, so the test waits for it on A's row, which
        // is last.
        Camera.until(() -> ((MediaFile) LocalActivity.localVideos.get(4)).duration != null);

        assertEquals(Arrays.asList("#2024/01/16", C + "_PARK.MP4@09:00", B + "_RO.MOV@08:30", "#2024/01/15", A + ".MOV@10:15"),
                rows(LocalActivity.localVideos));
        RecyclerView list = ((LocalVideoFragment) album.videoFragment).recyclerView;
        View row = Media.row(list, 4);
        // The 10240-byte file is 10240 / 1048576, about 0.0098 MB, shown rounded as 0.01 MB.
        assertEquals("10:15 02:05 2160P 0.01 MB", Media.text(row, R.id.name_txt, R.id.duration_txt, R.id.resolution_txt, R.id.size_txt));
        // Written as 64 / 8 against the 64-pixel-wide JPG made beside the clip.
        assertEquals(64 / 8, ((MediaFile) LocalActivity.localVideos.get(4)).thumbnail.getWidth());
        // Row 2 is B's _RO clip: it shows the lock icon, and its image carries a Glide request
        // tag.
        View locked = Media.row(list, 2);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.img_lock).getVisibility());
        assertTrue(locked.findViewById(R.id.img).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
                instanceof com.bumptech.glide.request.Request);
    }

    @Test
    public void datesAndTimesComeFromNamesAndShortNamesDoNotStopTheScan() throws Exception {
        // The name with no time part must not stop the scan: the rows after it are still listed,
        // and it lands under a null header with a null time.
        for (String name : new String[]{A + ".MOV", B + ".MOV", C + ".mp4", "2024_0115.MOV", A + ".JPG"}) {
            Media.clip(videos, name, 100);
        }
        Media.album(7, 0);
        assertEquals(Arrays.asList("#2024/01/16", C + ".mp4@09:00", B + ".MOV@08:30", "#2024/01/15", A + ".MOV@10:15",
                "#null", "2024_0115.MOV@null"), rows(LocalActivity.localVideos));
    }

    @Test
    public void aShortNameSortedFirstGetsItsOwnHeader() throws Exception {
        // The expected order matches names sorted in descending order: C (67) is above 2 (50), so
        // CLIP.MOV comes first and gets a null header of its own.
        Media.clip(videos, "CLIP.MOV", 100);
        Media.clip(videos, A + ".MOV", 100);
        Media.album(4, 0);
        assertEquals(Arrays.asList("#null", "CLIP.MOV@null", "#2024/01/15", A + ".MOV@10:15"), rows(LocalActivity.localVideos));
    }

    @Test
    public void aReusedVideoRowHidesTheDurationOfTheItemBefore() throws Exception {
        Media.clip(videos, A + ".MOV", 100);
        LocalActivity album = Media.album(2, 0).get();
        RecyclerView list = ((LocalVideoFragment) album.videoFragment).recyclerView;
        // A holder is made and bound directly, so the same holder shows two items in turn, the way
        // a recycled row does.
        LocalMediaAdapter.LocalMediaViewHolder holder = (LocalMediaAdapter.LocalMediaViewHolder) list.getAdapter().createViewHolder(list, 0);
        MediaFile timed = new MediaFile();
        timed.thumbnail = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        timed.duration = "02:05";
        holder.bindData(timed);
        MediaFile untimed = new MediaFile();
        untimed.thumbnail = timed.thumbnail;
        holder.bindData(untimed);
        // The second item has no duration, so binding it must hide the layout the first item made
        // visible.
        assertEquals(View.GONE, holder.durationLayout.getVisibility());
    }

    @Test
    public void photosOfBothFoldersWithTheNewestParkingPhotoPinned() throws Exception {
        Media.jpeg(photos, A + ".JPG", 64);
        Media.jpeg(parking, P2, 64);
        Media.jpeg(parking, P3, 64);
        LocalActivity album = Media.album(0, 5).get();
        // The newest parking photo is pinned with its path at the top. The older parking photo is
        // listed as a normal photo under its own date, and photo times keep their seconds.
        assertEquals(Arrays.asList("*" + P2 + "@" + new File(parking, P2), "#2024/01/15", A + ".JPG@10:15:30",
                "#2024/01/14", P3 + "@08:00:00"), rows(LocalActivity.localPhotos));
        // The pinned row shows the date and time taken from P2's name.
        assertEquals("2024/01/16 12:00:00", Media.text(photoRow(album, 0), R.id.txt_flag, R.id.name_txt));
    }

    @Test
    public void theParkingSlotAfterTheUserDeletedTheParkingPhoto() throws Exception {
        Media.jpeg(photos, A + ".JPG", 64);
        File older = Media.jpeg(parking, P3, 64);
        deleted(P2); // only an older one left: it is a photo, the slot is empty
        LocalActivity album = Media.album(0, 5).get();
        assertEquals(Arrays.asList("*null@null", "#2024/01/15", A + ".JPG@10:15:30", "#2024/01/14", P3 + "@08:00:00"),
                rows(LocalActivity.localPhotos));
        ImageView slot = (ImageView) photoRow(album, 0).findViewById(R.id.img);
        // The empty slot shows the ic_no_image placeholder.
        assertEquals(R.mipmap.ic_no_image, shadowOf(slot.getDrawable()).getCreatedFromResId());
        File newer = Media.jpeg(parking, "2024_0117_070000_004.JPG", 64);
        // Reopening rescans; the parking photo made here is newer than the deleted name, so it
        // fills the slot.
        Media.album(0, 5); // a newer one takes the slot
        assertEquals("*" + newer.getName() + "@" + newer, rows(LocalActivity.localPhotos).get(0));
        older.delete();
        newer.delete();
        Media.album(0, 3); // none left: the slot stays, empty
        assertEquals("*null@null", rows(LocalActivity.localPhotos).get(0));
    }

    @Test
    public void editSelectAllAndDeletePhotosFromBothFolders() throws Exception {
        Media.jpeg(photos, A + ".JPG", 64);
        Media.jpeg(parking, P2, 64);
        Media.jpeg(parking, P3, 64);
        LocalActivity album = Media.album(0, 5).get();
        Media.click(album, R.id.photo_btn);
        Media.click(album, R.id.edit_btn);
        // While editing, both tabs are disabled, so the list being edited cannot change.
        assertFalse(album.findViewById(R.id.video_btn).isEnabled() || album.findViewById(R.id.photo_btn).isEnabled());
        Media.click(album, R.id.select_btn);
        // After select all, the button offers to deselect all.
        assertEquals(album.getString(R.string.deselect_all), Media.text(album, R.id.select_btn));

        Media.click(album, R.id.trash_btn);
        assertEquals(album.getString(R.string.del_photo_confirm), Media.message());
        Media.ok();
        // Deleting removes files from both the photo folder and the parking folder.
        assertEquals(0, new File(photos).list().length + new File(parking).list().length);
        // The slot keeps P2's name but no path, and P2 is recorded as deleted, which is the same
        // record deleted() writes.
        assertEquals(Arrays.asList("*" + P2 + "@null"), rows(LocalActivity.localPhotos));
        assertEquals(P2, album.getSharedPreferences("parkingPhoto", Context.MODE_PRIVATE).getString("name", null));
        // Deleting ends edit mode and enables the tabs again.
        assertTrue(!album.editing && album.findViewById(R.id.video_btn).isEnabled());
    }

    @Test
    public void shareOffersWifiSettingsOnTheCameraThenWarnsAboutLargeVideos() throws Exception {
        // A 21 MiB clip: large enough that sharing it shows the share_video_limited warning below.
        File big = Media.clip(videos, A + ".MOV", 21 * 1024 * 1024);
        LocalActivity album = Media.album(2, 0).get();
        Media.click(album, R.id.edit_btn);
        Media.click(album, R.id.select_btn);
        // Without a registered resolver, the wifi settings intent would resolve to nothing.
        ResolveInfo wifi = new ResolveInfo();
        wifi.activityInfo = new ActivityInfo();
        wifi.activityInfo.packageName = wifi.activityInfo.name = "settings";
        shadowOf(album.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), wifi);

        // While joined to the CARDVR network, sharing first asks for a network, and OK opens the
        // wifi settings.
        Camera.joinWifi(album, "CARDVR", true);
        Media.click(album, R.id.share_btn);
        assertEquals(album.getString(R.string.share_need_network), Media.message());
        Media.ok();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Media.next(album).getAction());

        // On the Home network, the large-video warning comes next, and OK opens a chooser.
        Camera.joinWifi(album, "Home", false);
        Media.click(album, R.id.share_btn);
        assertEquals(album.getString(R.string.share_video_limited), Media.message());
        Media.ok();
        Intent chooser = Media.next(album);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " video/*", send.getAction() + " " + send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content URI from the app's FileProvider with read permission
        // granted, not as a file path.
        assertEquals("content://com.inseal.CarDVR.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue(uri.getPath().endsWith(big.getName()) && (send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void playingALocalVideoAndDeletingItRemovesTheFileAndTheRow() throws Exception {
        Media.clip(videos, B + ".MOV", 100);
        File clip = Media.clip(videos, A + ".MOV", 100);
        // 5000 ms is the 00:05 total; after 2200 ms of looper time, playback shows 00:02.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        LocalActivity album = Media.album(4, 0).get();
        Media.row(((LocalVideoFragment) album.videoFragment).recyclerView, 3).performClick();
        Intent open = Media.next(album);
        Playback2Activity player = Robolectric.buildActivity(Playback2Activity.class, open).setup().get();
        Media.idle(100);
        Media.click(player, R.id.play_btn);
        Media.idle(2200);
        assertEquals("00:02 00:05", Media.text(player, R.id.txt_time_current, R.id.txt_time_total));

        Media.click(player, R.id.delete_btn);
        Media.ok();
        assertTrue(!clip.exists() && player.isFinishing());
        // Handing the player's result back to the album must drop the deleted clip's row and leave
        // B under its header.
        shadowOf(album).receiveResult(open, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals(Arrays.asList("#2024/01/16", B + ".MOV@08:30"), rows(LocalActivity.localVideos));
    }

    @Test
    public void aCutReloadsTheVideosOnce() throws Exception {
        Media.clip(videos, A + ".MOV", 100);
        ActivityController<LocalActivity> album = Media.album(2, 0);
        Media.clip(videos, B + ".MOV", 100);
        // The hasCut flag in the videoEidt preferences tells the album on resume that a cut was
        // made.
        album.get().getSharedPreferences("videoEidt", Context.MODE_PRIVATE).edit().putBoolean("hasCut", true).commit();
        album.pause().resume();
        // A and B fall on different dates, so the reloaded list holds two headers and two clips: 4
        // rows.
        Camera.until(() -> LocalActivity.localVideos.size() == 4);
        // The album clears the flag, so the reload happens only once.
        assertFalse(album.get().getSharedPreferences("videoEidt", Context.MODE_PRIVATE).getBoolean("hasCut", true));
        Media.clip(videos, C + ".MOV", 100);
        album.pause().resume();
        // The sleep and idle give any background reload time to show up; none must run, so the new
        // C clip stays out and the count stays 4.
        Thread.sleep(300);
        Media.idle(100);
        assertEquals(4, LocalActivity.localVideos.size());
    }

    private static int fullScreen(Activity a) {
        // Nonzero only while the window carries FLAG_FULLSCREEN.
        return a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    @Test
    public void photoViewerPagesSharesSyncsGoesFullScreenAndDeletesBackToTheAlbum() throws Exception {
        // P3 is 32 pixels wide and A is 64, so the pages can be told apart by resolution.
        Media.jpeg(photos, P3, 32);
        File photo = Media.jpeg(photos, A + ".JPG", 64);
        LocalActivity album = Media.album(0, 4).get();
        // Row 0 is A's date header; row 1 is A's photo.
        photoRow(album, 1).performClick();
        Intent open = Media.next(album);
        ActivityController<ImageDetailActivity> controller = Robolectric.buildActivity(ImageDetailActivity.class, open).setup();
        ImageDetailActivity viewer = controller.get();

        // A 64-wide JPEG is 64x48 on this helper's 4:3 shape, and its size is small enough to
        // round to 0.00MB.
        assertEquals("2024/01/15 10:15:30 64x48 0.00MB", Media.text(viewer, R.id.tv_name, R.id.tv_resolution, R.id.tv_size));
        // The viewer pages through the album's photos; page 1 is P3, so only the resolution is
        // checked there.
        viewer.viewPager.setCurrentItem(1);
        assertEquals("32x24", Media.text(viewer, R.id.tv_resolution));
        viewer.viewPager.setCurrentItem(0);

        Media.click(viewer, R.id.tv_share);
        Intent send = Media.next(viewer).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/* content", send.getType() + " " + ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        Media.click(viewer, R.id.tv_sync);
        Media.idle(100);
        assertEquals(viewer.getString(R.string.sync_album), ShadowToast.getTextOfLatestToast());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        Media.idle(300);
        // Landscape switches the window to full screen and hides the bottom bar.
        assertTrue(fullScreen(viewer) != 0 && viewer.findViewById(R.id.bottom_bar).getVisibility() == View.GONE);
        // In full screen, back requests portrait and leaves full screen instead of closing the
        // viewer.
        viewer.onBackPressed();
        assertFalse(viewer.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, viewer.getRequestedOrientation());
        assertEquals(0, fullScreen(viewer));

        Media.click(viewer, R.id.tv_delete);
        Media.ok();
        assertTrue(!photo.exists() && viewer.isFinishing());
        // The viewer's result makes the album drop A, leaving only P3 and its header.
        shadowOf(album).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertEquals(Arrays.asList("#2024/01/14", P3 + "@08:00:00"), rows(LocalActivity.localPhotos));
    }

    @Test
    public void aPhotoTwiceTheScreenIsDecodedAtHalfSize() throws Exception {
        // The file starts at 8 pixels wide so the viewer can open it; it is replaced below with
        // the large bitmap.
        File big = Media.jpeg(photos, A + ".JPG", 8);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class).putExtra("path", big.getPath());
        ImageDetailActivity viewer = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        DisplayMetrics dm = new DisplayMetrics();
        viewer.getWindowManager().getDefaultDisplay().getMetrics(dm);
        try (FileOutputStream out = new FileOutputStream(big)) {
            // An image twice the display's size in each direction; for example, a 320-pixel-wide
            // display gives 640, which decodeScaledBitmap must return at 320.
            Bitmap.createBitmap(dm.widthPixels * 2, dm.heightPixels * 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertEquals(dm.widthPixels, viewer.decodeScaledBitmap(big.getPath()).getWidth());
    }

    /** The gallery: videos are found saved under the app's folder, images are not; inserts fail. */
    public static class Gallery extends ContentProvider {
        /**
         * Every cursor handed out is kept, so a test can check afterwards that each one was
         * closed.
         */
        static final List<MatrixCursor> given = new ArrayList<MatrixCursor>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.MediaColumns.RELATIVE_PATH});
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                rows.addRow(new Object[]{Environment.DIRECTORY_DCIM + File.separator + getContext().getString(R.string.app_local_dir)});
            }
            given.add(rows);
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void savingToTheGalleryClosesItsQueries() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Registered under MediaStore.AUTHORITY, the provider answers the MediaStore queries that
        // saveToGallery makes.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        new app.util.MediaScanner(app).saveToGallery(app, Media.jpeg(photos, A + ".JPG", 8).getPath(), "image/jpeg");
        new app.util.MediaScanner(app).saveToGallery(app, Media.clip(videos, A + ".MOV", 100).getPath(), "video/mp4");
        // Cursor 0 comes from the image save and cursor 1 from the video save; both must be closed
        // whether or not they held a row.
        assertEquals("true true", Gallery.given.get(0).isClosed() + " " + Gallery.given.get(1).isClosed());
    }

    @Test
    public void localDisplayShowsThePhotoNamedByItsExtras() throws Exception {
        // The photo is made directly in the base folder.
        Media.jpeg(StoragePaths.baseDir, A + ".JPG", 64);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalDisplayActivity.class)
                .putExtra("fPath", "A:\\" + A).putExtra("name", A + ".JPG").putExtra("pos", 2);
        LocalDisplayActivity activity = Robolectric.buildActivity(LocalDisplayActivity.class, intent).setup().get();
        assertEquals(64, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgView)).getDrawable()).getBitmap().getWidth());
        Media.click(activity, R.id.back_btn);
        assertTrue(activity.isFinishing());
    }
}
