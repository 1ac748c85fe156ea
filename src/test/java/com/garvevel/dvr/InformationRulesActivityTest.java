/*
 * Checks that the information-rules screen shows the title passed in its intent and loads the
 * bundled information.pdf into its PDFView, and that both it and the help-connect page close from
 * their back button.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.inseal.CarDVR.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InformationRulesActivityTest {

    @Test
    public void showsItsPdfAsset() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationRulesActivity.class)
                .putExtra("title", "Rules");
        Activity rules = Robolectric.buildActivity(InformationRulesActivity.class, intent).setup().get();
        assertEquals("Rules", ((TextView) rules.findViewById(R.id.toolbar_title)).getText().toString());

        // PDFView keeps the loaded bytes in a private field named document, read here by
        // reflection and compared with the asset file read from disk; the relative path only
        // resolves when tests run from the module directory.
        Field document = PDFView.class.getDeclaredField("document");
        document.setAccessible(true);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/information.pdf")),
                (byte[]) document.get(rules.findViewById(R.id.pdf_help)));

        rules.findViewById(R.id.left_btn).performClick();
        assertTrue(rules.isFinishing());
    }

    @Test
    public void helpConnectShowsItsPage() {
        Activity page = Robolectric.buildActivity(HelpConnectActivity.class).setup().get();
        // isShown needs the button and every parent to be visible, so this proves the page is laid
        // out and on screen after setup.
        assertTrue(page.findViewById(R.id.left_btn).isShown());
        page.findViewById(R.id.left_btn).performClick();
        assertTrue(page.isFinishing());
    }
}
