package com.garvevel.dvr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.inseal.CarDVR.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import app.storage.StoragePaths;
import testsupport.Camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VideoEditActivity as Recut starts it (Robolectric's MediaExtractor shadow serves
 * one video track, its MediaMuxer shadow writes the samples), and the cut clip's preview.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEditActivityTest {

    private File source;

    @Before
    public void setUp() throws Exception {
        Media.start();
        source = Media.clip(StoragePaths.localVideoDir, "2024_0115_101530_001.MOV", 100);
    }

    private static <T extends android.app.Activity> ActivityController<T> open(Class<T> type, File path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("path", path.getPath());
        ShadowMediaMetadataRetriever.addMetadata(path.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Media.idle(50);
        return controller;
    }

    @Test
    public void cutsTheChosenRangeIntoANewClipAndOpensItsPreview() throws Exception {
        byte[] samples = "key frame and the frames after it".getBytes("UTF-8");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getPath()),
                MediaFormat.createVideoFormat("video/avc", 320, 240), samples);
        VideoEditActivity edit = open(VideoEditActivity.class, source).get();
        Media.idle(1950);
        Media.click(edit, R.id.btn_set_start);
        Media.idle(3000);
        Media.click(edit, R.id.btn_set_end);
        assertEquals("00:02 – 00:05", Media.text(edit, R.id.txt_range));
        Media.click(edit, R.id.btn_cut);
        Camera.until(() -> shadowOf(edit).peekNextStartedActivity() != null);

        Intent preview = Media.next(edit);
        assertEquals(LaterVideoEditActivity.class.getName(), preview.getComponent().getClassName());
        File cut = new File(preview.getStringExtra("path"));
        assertEquals(new File(StoragePaths.cutVideoDir != null ? StoragePaths.cutVideoDir : StoragePaths.localVideoDir), cut.getParentFile());
        assertArrayEquals(samples, Files.readAllBytes(cut.toPath()));
        SharedPreferences prefs = edit.getSharedPreferences("videoEidt", Context.MODE_PRIVATE);
        assertEquals(source.getPath(), prefs.getString("videoEditPath", null));
        assertTrue(prefs.getBoolean("hasCut", false) && edit.isFinishing());
    }

    @Test
    public void theCutClipPlaysSharesSavesAndRecuts() throws Exception {
        File cut = Media.clip(StoragePaths.localVideoDir, "2024_0116_090000_CUT.mp4", 100);
        RuntimeEnvironment.getApplication().getSharedPreferences("videoEidt", Context.MODE_PRIVATE).edit()
                .putString("videoEditPath", source.getPath()).putBoolean("hasCut", true).commit();
        Camera.joinWifi(RuntimeEnvironment.getApplication(), "Home", false);
        ActivityController<LaterVideoEditActivity> controller = open(LaterVideoEditActivity.class, cut);
        LaterVideoEditActivity preview = controller.get();
        Media.idle(1200);
        assertEquals("00:01 00:10", Media.text(preview, R.id.txt_current, R.id.txt_total));
        SeekBar bar = (SeekBar) preview.findViewById(R.id.sbVideo);
        bar.setProgress(6000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Media.idle(150);
        assertEquals("00:06", Media.text(preview, R.id.txt_current));
        Media.click(preview, R.id.btn_playpause);
        Media.idle(2000);
        assertEquals("00:06", Media.text(preview, R.id.txt_current));

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0);
        preview.videoView.dispatchTouchEvent(up);
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.button_bar).getVisibility());
        preview.videoView.dispatchTouchEvent(up);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.title_bar).getVisibility());

        Media.click(preview, R.id.btn_share);
        assertEquals("video/*", ((Intent) Media.next(preview).getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Media.click(preview, R.id.btn_save);
        Media.idle(100);
        assertEquals(preview.getString(R.string.sync_album), Media.message());
        Media.ok();
        assertTrue(preview.isFinishing() && cut.exists());

        LaterVideoEditActivity again = open(LaterVideoEditActivity.class, cut).get();
        Media.click(again, R.id.btn_recut);
        Intent recut = Media.next(again);
        assertEquals(VideoEditActivity.class.getName() + " " + source, recut.getComponent().getClassName() + " " + recut.getStringExtra("path"));
        assertFalse(cut.exists() || again.getSharedPreferences("videoEidt", Context.MODE_PRIVATE).getBoolean("hasCut", true));
        assertTrue(again.isFinishing());
    }

    @Test
    public void aPausedClipStaysPausedAfterTheAppIsLeft() throws Exception {
        ActivityController<LaterVideoEditActivity> controller = open(LaterVideoEditActivity.class, source);
        Media.idle(1200);
        Media.click(controller.get(), R.id.btn_playpause);
        controller.pause().resume();
        Media.idle(1000);
        assertFalse(controller.get().videoView.isPlaying());
    }

    @Test
    public void recutWithNoStoredSourceKeepsTheClipItOpens() throws Exception {
        LaterVideoEditActivity preview = open(LaterVideoEditActivity.class, source).get();
        Media.click(preview, R.id.btn_recut);
        assertTrue(new File(Media.next(preview).getStringExtra("path")).exists());
    }
}
