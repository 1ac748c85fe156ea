/*
 * Menu of personal-information entries, each opening InformationActivity. onCreate sets up the
 * layout and initViews, which set the toolbar title and route the clicks of the seven text rows
 * and the back button to onClick. onClick passes each row's position, 0 to 6, as the int extra
 * "type", and the back button closes the screen.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.inseal.CarDVR.R;

public class PersonalInformationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Every row is registered to this activity, so onClick has to have a case for each id listed
     * here.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.txt_information));
        ((TextView) findViewById(R.id.txt_network)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_read)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_location)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_phone_status)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_device_info)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_mac_address)).setOnClickListener(this);

        ((TextView) findViewById(R.id.txt_software_info)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.left_btn)).setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_information);
        initViews();

    }

    @Override
    public void onClick(View view) {
        // The "type" extra follows row order: network 0, read 1, location 2, phone status 3,
        // device info 4, MAC address 5, software info 6.
        switch (view.getId()){
            case R.id.txt_network: {
                Intent intent = new Intent(this, InformationActivity.class);
                intent.putExtra("type",0);
                startActivity(intent);
            }break;
            case R.id.txt_read: {
                Intent intent = new Intent(this, InformationActivity.class);
                intent.putExtra("type",1);
                startActivity(intent);
            }break;
            case R.id.txt_location: {
                Intent intent = new Intent(this, InformationActivity.class);
                intent.putExtra("type",2);
                startActivity(intent);
            }break;
            case R.id.txt_phone_status: {
                Intent intent = new Intent(this, InformationActivity.class);
                intent.putExtra("type",3);
                startActivity(intent);
            }break;
            case R.id.txt_device_info: {
                Intent intent = new Intent(this, InformationActivity.class);
                intent.putExtra("type",4);
                startActivity(intent);
            }break;
            case R.id.txt_mac_address: {
                Intent intent = new Intent(this, InformationActivity.class);
                intent.putExtra("type",5);
                startActivity(intent);
            }break;
            case R.id.txt_software_info: {
                Intent intent = new Intent(this, InformationActivity.class);
                intent.putExtra("type",6);
                startActivity(intent);
            }break;
            case R.id.left_btn: {
                // The toolbar's left button only finishes, so no result is set for the caller.
                finish();
            }break;
        }
    }
}
