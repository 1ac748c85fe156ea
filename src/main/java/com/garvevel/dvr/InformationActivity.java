/*
 * Fills one fixed explanation page whose content is picked by the int extra "type". Values 0 to 6
 * select the string resources for network, storage, location, phone status, device info, MAC
 * address or software info. Each set sets the title and five text fields in the same layout. The
 * back button closes the screen.
 */
package com.garvevel.dvr;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.inseal.CarDVR.R;

public class InformationActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Missing extras or a missing key default to 0, the network page. Any value outside 0 to 6
        // leaves the layout's own texts unchanged.
        int type = 0;
        if (bundle != null) {
            type = bundle.getInt("type", 0);
        }
        setContentView(R.layout.activity_information);

        TextView title = (TextView) findViewById(R.id.title);

        TextView txtContent = (TextView) findViewById(R.id.txt_content);
        TextView txtMethod = (TextView) findViewById(R.id.txt_method);
        TextView txtPurpose = (TextView) findViewById(R.id.txt_purpose);
        TextView txtFrequency = (TextView) findViewById(R.id.txt_frequency);
        TextView txtScenario = (TextView) findViewById(R.id.txt_scenario);
        // Each branch fills the same six views with one matching resource set, so adding a type
        // needs six new strings and one more branch.
        if (type == 0) {
            title.setText(R.string.txt_network);
            txtContent.setText(R.string.content_network);
            txtMethod.setText(R.string.method_network);
            txtPurpose.setText(R.string.purpose_network);
            txtFrequency.setText(R.string.frequency_network);
            txtScenario.setText(R.string.scenario_network);
        } else if (type == 1) {
            title.setText(R.string.txt_storage);
            txtContent.setText(R.string.content_storage);
            txtMethod.setText(R.string.method_storage);
            txtPurpose.setText(R.string.purpose_storage);
            txtFrequency.setText(R.string.frequency_storage);
            txtScenario.setText(R.string.scenario_storage);
        } else if (type == 2) {
            title.setText(R.string.txt_location);
            txtContent.setText(R.string.content_location);
            txtMethod.setText(R.string.method_location);
            txtPurpose.setText(R.string.purpose_location);
            txtFrequency.setText(R.string.frequency_location);
            txtScenario.setText(R.string.scenario_location);
        }else if (type == 3) {
            title.setText(R.string.txt_phone_status);
            txtContent.setText(R.string.content_phone_status);
            txtMethod.setText(R.string.method_phone_status);
            txtPurpose.setText(R.string.purpose_phone_status);
            txtFrequency.setText(R.string.frequency_phone_status);
            txtScenario.setText(R.string.scenario_phone_status);
        }else if (type == 4) {
            title.setText(R.string.txt_device_info);
            txtContent.setText(R.string.content_device_info);
            txtMethod.setText(R.string.method_device_info);
            txtPurpose.setText(R.string.purpose_device_info);
            txtFrequency.setText(R.string.frequency_device_info);
            txtScenario.setText(R.string.scenario_device_info);
        }else if (type == 5) {
            title.setText(R.string.txt_mac_address);
            txtContent.setText(R.string.content_mac_address);
            txtMethod.setText(R.string.method_mac_address);
            txtPurpose.setText(R.string.purpose_mac_address);
            txtFrequency.setText(R.string.frequency_mac_address);
            txtScenario.setText(R.string.scenario_mac_address);
        }else if (type == 6) {
            title.setText(R.string.txt_software_info);
            txtContent.setText(R.string.content_software_info);
            txtMethod.setText(R.string.method_software_info);
            txtPurpose.setText(R.string.purpose_software_info);
            txtFrequency.setText(R.string.frequency_software_info);
            txtScenario.setText(R.string.scenario_software_info);
        }

        // The back button only finishes this screen.
        final ImageButton leftBtn = (ImageButton) findViewById(R.id.left_btn);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
