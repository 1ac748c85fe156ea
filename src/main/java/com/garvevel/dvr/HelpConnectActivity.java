/*
 * Shows a static connection-help layout whose toolbar back button calls onBackPressed, so it
 * behaves like the system back key.
 */
package com.garvevel.dvr;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.inseal.CarDVR.R;

public class HelpConnectActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cc_activity_help_connect);

        ImageButton backIB = (ImageButton)findViewById(R.id.left_btn);
        backIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

}
