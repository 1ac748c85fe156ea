/*
 * Tests choosing a language from the common settings screen, and the cache row on that same
 * screen. The custom runner instruments LanguageActivity with System.exit intercepted, so the
 * screen's exit cannot end the JVM, while ShadowProcess records the process kill for the test to
 * assert. After the choice is saved, the home screen is rebuilt from the restart intent to check
 * it comes up in the French locale, and the picker is reopened to see the saved row marked.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.inseal.CarDVR.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import app.util.LanguageUtil;
import testsupport.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(LanguageActivityTest.ExitRunner.class)
public class LanguageActivityTest {

    /** Instruments LanguageActivity with its System.exit call made a no-op (it would end the JVM). */
    public static class ExitRunner extends RobolectricTestRunner {
        public ExitRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedClass("com.garvevel.dvr.LanguageActivity")
                    .addInterceptedMethod(new MethodRef("java/lang/System", "exit"))
                    .build();
        }
    }

    /**
     * Builds whichever activity the intent names and runs it through setup, so the restarted home
     * screen is created with the saved locale applied.
     */
    private static Activity start(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so only
     * rows visible on first layout can be used here.
     */
    private static View row(Activity language, int position) {
        RecyclerView list = (RecyclerView) language.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void chosenLanguageIsSavedAndTheHomeScreenRestartsInIt() throws Exception {
        Activity settings = Robolectric.buildActivity(CommonSettingActivity.class).setup().get();
        settings.findViewById(R.id.layout_language).performClick();
        Activity language = start(shadowOf(settings).getNextStartedActivity());
        View sure = language.findViewById(R.id.btn_sure);
        // Confirm stays disabled until a row is picked.
        assertFalse(sure.isEnabled());

        row(language, 2).performClick();
        assertTrue(sure.isEnabled());
        sure.performClick();

        // The saved language is the picked adapter position, 2, which the home screen below shows
        // as Locale.FRANCE.
        assertEquals(2, LanguageUtil.getSavedLanguage(language));
        assertTrue(language.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must equal exactly NEW_TASK with CLEAR_TASK and nothing else, so the restart
        // replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        Activity home = start(restart);
        // The rebuilt home screen's first locale must be France and its album label must read
        // "Album".
        assertEquals(Locale.FRANCE, home.getResources().getConfiguration().getLocales().get(0));
        assertEquals("Album", ((TextView) home.findViewById(R.id.txt_album)).getText().toString());

        // Opened again, the screen checks the saved row.
        Activity again = start(new Intent(home, LanguageActivity.class));
        // Only the saved row shows its flag; the others are INVISIBLE, not GONE, as row 1 shows.
        assertEquals(View.VISIBLE, row(again, 2).findViewById(R.id.img_flag).getVisibility());
        assertEquals(View.INVISIBLE, row(again, 1).findViewById(R.id.img_flag).getVisibility());
    }

    @Test
    public void commonSettingShowsAndClearsTheCache() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.bin");
        // 512 × 1024 bytes in the cache directory shows as 0.5MB, so the size is counted in units
        // of 1024 × 1024 bytes; after clearing, the empty cache reads 0.00KB.
        Files.write(cached.toPath(), new byte[512 * 1024]);
        Activity settings = Robolectric.buildActivity(CommonSettingActivity.class).setup().get();
        final TextView size = (TextView) settings.findViewById(R.id.tv_cache_size);
        assertEquals("0.5MB", size.getText().toString());
        settings.findViewById(R.id.layout_clear_cache).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.clear_cache_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // contentEquals compares against the label's CharSequence directly; the wait ends once it
        // shows the empty size.
        Camera.until(() -> "0.00KB".contentEquals(size.getText()));
        assertFalse(cached.exists());
        // left_btn must finish the settings screen after the cache is cleared.
        settings.findViewById(R.id.left_btn).performClick();
        assertTrue(settings.isFinishing());
    }
}
