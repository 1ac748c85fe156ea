package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.inseal.CarDVR.R;

public class SkodaVoiceHelpActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_help);
        // This must run after setContentView. Until the layout is inflated, findViewById returns
        // null and the listener calls would throw.
        initViews();
    }

    private void initViews() {
        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        textView.setText(getString(R.string.skoda_voice_version));
        ((TextView) findViewById(R.id.txt_function)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_attention)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_problem)).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_use)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.left_btn)).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Only these five views register this listener, so no default branch is needed.
        switch (v.getId()) {
            case R.id.txt_function:
                // Every help row opens the same DescriptionActivity. Only the int extra "type"
                // differs: 8, 9, 10 and 11 for these four rows, so each row needs a distinct
                // value.
                Intent intent = new Intent(this, DescriptionActivity.class);
                intent.putExtra("type", 8);
                startActivity(intent);
                break;
            case R.id.txt_attention:
                Intent intent1 = new Intent(this, DescriptionActivity.class);
                intent1.putExtra("type", 9);
                startActivity(intent1);
                break;
            case R.id.txt_problem:
                Intent intent2 = new Intent(this, DescriptionActivity.class);
                intent2.putExtra("type", 10);
                startActivity(intent2);
                break;
            case R.id.txt_use:
                Intent intent3 = new Intent(this, DescriptionActivity.class);
                intent3.putExtra("type", 11);
                startActivity(intent3);
                break;
            // The toolbar back button just closes this screen.
            case R.id.left_btn:
                finish();
                break;
        }
    }
}
