/*
 * Walks the help screen's three menus and each menu's four question pages, following every started
 * intent into a real activity built from the class name it carries. The page type extra is m * 4 +
 * r, so for example the second menu's third row gets 1 * 4 + 2 = 6; each page's back button must
 * finish it.
 */
package com.garvevel.dvr;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.inseal.CarDVR.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * Takes the latest intent the source activity started and builds the activity its component
     * names, so the test follows whatever class the click chose; asSubclass throws if that class
     * is not an Activity.
     */
    private static Activity start(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void eachMenuOpensItsFourPages() throws Exception {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        int[] menus = {R.id.txt_basic, R.id.txt_svw_voice, R.id.txt_skoda_voice};
        int[] menuTitles = {R.string.basic_version, R.string.voice_version, R.string.skoda_voice_version};
        int[] rows = {R.id.txt_function, R.id.txt_attention, R.id.txt_problem, R.id.txt_use};
        int[] pageTitles = {R.string.qa_foremost, R.string.qa_attention, R.string.qa_problem, R.string.qa_use};
        // menus with menuTitles, and rows with pageTitles, are parallel arrays indexed together.
        for (int m = 0; m < menus.length; m++) {
            help.findViewById(menus[m]).performClick();
            Activity menu = start(help);
            assertEquals(help.getString(menuTitles[m]), title(menu));
            for (int r = 0; r < rows.length; r++) {
                menu.findViewById(rows[r]).performClick();
                Activity page = start(menu);
                assertEquals(DescriptionActivity.class, page.getClass());
                assertEquals(m * 4 + r, page.getIntent().getIntExtra("type", -1));
                assertEquals(help.getString(pageTitles[r]), title(page));
                page.findViewById(R.id.left_btn).performClick();
                assertTrue(page.isFinishing());
            }
        }
    }
}
