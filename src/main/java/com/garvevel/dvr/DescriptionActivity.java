/*
 * Shows one of twelve static help pages chosen by the int extra "type" and gives it a toolbar
 * title and a back button that finishes the activity. The type picks both the layout and the
 * title, and missing extras fall back to page 0.
 */
package com.garvevel.dvr;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.inseal.CarDVR.R;

public class DescriptionActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置 contentView
        int type = 0;
        // With no extras, or with extras lacking "type", the value stays 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getInt("type", 0);
        }

        // Types 0-3, 4-7 and 8-11 pick from three sets of layouts, and the title follows type % 4:
        // 0 foremost, 1 attention, 2 problem, 3 use. Type 6 loads activity_voice_problem with the
        // qa_problem title.
        if (type == 0) {
            setContentView(R.layout.activity_foremost);
            TextView titleText = (TextView)findViewById(R.id.toolbar_title);
            titleText.setText(R.string.qa_foremost);
        } else if (type == 1) {
            setContentView(R.layout.activity_attention);
            TextView titleText = (TextView)findViewById(R.id.toolbar_title);
            titleText.setText(R.string.qa_attention);
        } else if (type == 2){
            setContentView(R.layout.activity_problem);
            TextView titleText = (TextView)findViewById(R.id.toolbar_title);
            titleText.setText(R.string.qa_problem);
        } else if (type == 3){
            setContentView(R.layout.activity_basic_qa_use);
            TextView titleText = (TextView)findViewById(R.id.toolbar_title);
            titleText.setText(R.string.qa_use);
        } else if (type == 4) {
            setContentView(R.layout.activity_voice_foremost);
            TextView titleText = (TextView)findViewById(R.id.toolbar_title);
            titleText.setText(R.string.qa_foremost);
        } else if (type == 5) {
            setContentView(R.layout.activity_voice_attention);
            TextView titleText = (TextView)findViewById(R.id.toolbar_title);
            titleText.setText(R.string.qa_attention);
        } else if (type == 6){
            setContentView(R.layout.activity_voice_problem);
            TextView titleText = (TextView)findViewById(R.id.toolbar_title);
            titleText.setText(R.string.qa_problem);
        } else if (type == 7){
            setContentView(R.layout.activity_svw_voice_qa_use);
            TextView titleText = (TextView)findViewById(R.id.toolbar_title);
            titleText.setText(R.string.qa_use);
        } else if (type == 8) {
            setContentView(R.layout.activity_skoda_voice_foremost);
            TextView titleText = (TextView)findViewById(R.id.toolbar_title);
            titleText.setText(R.string.qa_foremost);
        } else if (type == 9) {
            setContentView(R.layout.activity_skoda_voice_attention);
            TextView titleText = (TextView)findViewById(R.id.toolbar_title);
            titleText.setText(R.string.qa_attention);
        } else if (type == 10){
            setContentView(R.layout.activity_skoda_voice_problem);
            TextView titleText = (TextView)findViewById(R.id.toolbar_title);
            titleText.setText(R.string.qa_problem);
        } else if (type == 11){
            setContentView(R.layout.activity_skoda_voice_qa_use);
            TextView titleText = (TextView)findViewById(R.id.toolbar_title);
            titleText.setText(R.string.qa_use);
        }

        // 设置 toolbar
        ImageButton backIB = (ImageButton)findViewById(R.id.left_btn);

        // The back button finishes without setting a result, and it is looked up in whichever
        // layout the branch above loaded.
        backIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
