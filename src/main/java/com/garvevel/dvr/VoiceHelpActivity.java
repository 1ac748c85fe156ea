/*
 * Help menu for the voice feature: a toolbar titled with the voice version string, four text
 * entries that each open DescriptionActivity with their own type number, and a back button that
 * closes the screen.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.inseal.CarDVR.R;

public class VoiceHelpActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Registers this activity as the click listener for every entry and for the back button, so
     * onClick tells them apart by view id.
     */
    private void initViews() {
        TextView titleView = findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.voice_version));

        ((TextView) findViewById(R.id.txt_function)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_attention)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_problem)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_use)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.left_btn)).setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_help);
        initViews();
    }

    @Override
    public void onClick(View view) {
        // Entries map to type 4 (function), 5 (attention), 6 (problem) and 7 (use), the only extra
        // passed; clicks on any other view do nothing.
        Intent intent;
        switch (view.getId()) {
            case R.id.left_btn:
                finish();
                break;
            case R.id.txt_function:
                intent = new Intent(this, DescriptionActivity.class);
                intent.putExtra("type", 4);
                startActivity(intent);
                break;
            case R.id.txt_attention:
                intent = new Intent(this, DescriptionActivity.class);
                intent.putExtra("type", 5);
                startActivity(intent);
                break;
            case R.id.txt_problem:
                intent = new Intent(this, DescriptionActivity.class);
                intent.putExtra("type", 6);
                startActivity(intent);
                break;
            case R.id.txt_use:
                intent = new Intent(this, DescriptionActivity.class);
                intent.putExtra("type", 7);
                startActivity(intent);
                break;
        }
    }
}
