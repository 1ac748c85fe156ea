/*
 * Help menu whose three entries each open their own help activity, while the toolbar back button
 * finishes this one. initViews wires every tappable view to the single onClick, which routes by
 * view id.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.inseal.CarDVR.R;

public class HelpActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Must run after setContentView, since each lookup searches that layout.
     */
    private void initViews() {
        // 设置 toolbar
        TextView titleText = (TextView)findViewById(R.id.toolbar_title);
        titleText.setText(getString(R.string.general_qa));

        TextView basicTV = (TextView)findViewById(R.id.txt_basic);
        basicTV.setOnClickListener(this);

        TextView voiceTV = (TextView)findViewById(R.id.txt_svw_voice);
        voiceTV.setOnClickListener(this);

        TextView skodaVoiceTV = (TextView)findViewById(R.id.txt_skoda_voice);
        skodaVoiceTV.setOnClickListener(this);

        ImageButton backIB = (ImageButton)findViewById(R.id.left_btn);
        backIB.setOnClickListener(this);
    }

    /**
     * Help screens are started without finishing this one, so back from them returns to this menu;
     * unknown ids are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_basic:
                Intent intentBasic = new Intent(this, BasicHelpActivity.class);
                startActivity(intentBasic);
                break;

            case R.id.txt_svw_voice:
                Intent intentVoice = new Intent(this, VoiceHelpActivity.class);
                startActivity(intentVoice);
                break;

            case R.id.txt_skoda_voice:
                Intent intentSkodaVoice = new Intent(this, SkodaVoiceHelpActivity.class);
                startActivity(intentSkodaVoice);
                break;

            case R.id.left_btn:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        initViews();
    }
}
