/*
 * Static helpers shared by the local album tests. start stores consent, runs MyApplication.initApp
 * and clears FileProvider's cached roots. jpeg and clip write small media files into a given
 * folder. album starts LocalActivity and waits until its static lists hold the expected counts.
 * The remaining helpers lay out list rows, join texts, click views, read intents and answer the
 * latest dialog.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.HashMap;

import testsupport.Camera;

import static org.robolectric.Shadows.shadowOf;

/** Test support for the local album: the media folders after consent, small files, taps. */
final class Media {

    /** As Agree does: consent stored, then MyApplication.initApp (each test has new folders and prefs). */
    static void start() {
        // Uses the same preference file, key and value that MainActivityTest treats as consent;
        // commit makes the value visible before initApp runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putBoolean("isAgreement", false).commit();
        MyApplication.initApp(RuntimeEnvironment.getApplication());
        // FileProvider keeps the roots it resolved in a static map.
        ((HashMap<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    static File jpeg(String dir, String name, int width) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The height is three quarters of the width, so width 400 gives a 400x300 JPEG at
            // quality 90.
            Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    static File clip(String dir, String name, long bytes) throws Exception {
        File f = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            // setLength extends the new file to exactly the given byte count, so a large clip
            // needs no loop of writes.
            out.setLength(bytes);
        }
        return f;
    }

    /** The album as MainActivity.openAlbum starts it, once its lists hold that many entries. */
    static ActivityController<LocalActivity> album(int videos, int photos) throws Exception {
        // The from extra is 4, matching how the javadoc says openAlbum starts the album.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalActivity.class).putExtra("from", 4);
        ActivityController<LocalActivity> controller = Robolectric.buildActivity(LocalActivity.class, intent).setup();
        // Loading runs in the background, so this polls until the loading dialog has closed and
        // both lists on the LocalActivity class hold the expected counts. The lists are read from
        // the class, not the instance.
        Camera.until(() -> !controller.get().loadingDialog.isShowing() && LocalActivity.localVideos.size() == videos
                && LocalActivity.localPhotos.size() == photos);
        // A further 100 ms of main-looper time lets adapter updates posted after the lists filled
        // run.
        idle(100);
        return controller;
    }

    static void idle(long ms) {
        // idleFor advances the main looper's clock by the given time, running every task that
        // falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static View row(RecyclerView list, int position) {
        // A RecyclerView outside a real window has no size, so it is measured and laid out at
        // 1080x5000 to bind rows. findViewHolderForAdapterPosition returns null for any row that
        // is not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Object parent, int... ids) {
        // Accepts either an Activity, which is searched from its decor view, or a View.
        View root = parent instanceof Activity ? ((Activity) parent).getWindow().getDecorView() : (View) parent;
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            // Texts are joined with single spaces, with no space before the first.
            s.append(s.length() > 0 ? " " : "").append(((TextView) root.findViewById(id)).getText());
        }
        return s.toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the positive button's posted work 100 ms of looper time to run.
        idle(100);
    }

    private Media() {
    }
}
