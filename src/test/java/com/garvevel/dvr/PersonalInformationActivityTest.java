/*
 * Checks that each row of PersonalInformationActivity opens InformationActivity showing the six
 * texts of its own category. The expected strings are looked up by name as part, underscore,
 * category, so a new row needs matching entries in rows and categories and string resources that
 * follow that naming.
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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalInformationActivityTest {

    @Test
    public void eachRowShowsItsCategorysTexts() {
        Activity list = Robolectric.buildActivity(PersonalInformationActivity.class).setup().get();
        // rows and categories are paired by index, as are parts and views.
        int[] rows = {R.id.txt_network, R.id.txt_read, R.id.txt_location, R.id.txt_phone_status,
                R.id.txt_device_info, R.id.txt_mac_address, R.id.txt_software_info};
        String[] categories = {"network", "storage", "location", "phone_status", "device_info", "mac_address", "software_info"};
        String[] parts = {"txt", "content", "method", "purpose", "frequency", "scenario"};
        int[] views = {R.id.title, R.id.txt_content, R.id.txt_method, R.id.txt_purpose, R.id.txt_frequency, R.id.txt_scenario};
        for (int i = 0; i < rows.length; i++) {
            list.findViewById(rows[i]).performClick();
            Intent intent = shadowOf(list).getNextStartedActivity();
            Activity page = Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
            for (int p = 0; p < parts.length; p++) {
                // For example, row txt_read with part purpose looks up purpose_storage.
                // getIdentifier returns 0 for a missing name, and getString(0) then throws.
                int id = page.getResources().getIdentifier(parts[p] + "_" + categories[i], "string", page.getPackageName());
                assertEquals(parts[p] + "_" + categories[i], page.getString(id),
                        ((TextView) page.findViewById(views[p])).getText().toString());
            }
        }
    }
}
