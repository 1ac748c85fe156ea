/*
 * Shows a help screen for a voice feature: it loads the layout, sets the toolbar title to a
 * version string and registers itself as the click listener for four text entries and a back
 * button. Each text entry opens DescriptionActivity with a different integer under the "type"
 * extra. The back button closes the screen.
 */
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
        // This must run after setContentView, because findViewById only finds views in the layout
        // that is already set.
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
        // Chooses the action from the clicked view's id. An id that no case matches does nothing.
        switch (v.getId()) {
            case R.id.txt_function:
                Intent intentFunction = new Intent(this, DescriptionActivity.class);
                // The four entries send 8, 9, 10 and 11 under the same "type" key.
                intentFunction.putExtra("type", 8);
                startActivity(intentFunction);
                break;
            case R.id.txt_attention:
                Intent intentAttention = new Intent(this, DescriptionActivity.class);
                intentAttention.putExtra("type", 9);
                startActivity(intentAttention);
                break;
            case R.id.txt_problem:
                Intent intentProblem = new Intent(this, DescriptionActivity.class);
                intentProblem.putExtra("type", 10);
                startActivity(intentProblem);
                break;
            case R.id.txt_use:
                Intent intentUse = new Intent(this, DescriptionActivity.class);
                intentUse.putExtra("type", 11);
                startActivity(intentUse);
                break;
            case R.id.left_btn:
                // Ends this activity so that the previous screen in the back stack shows again.
                finish();
                break;
        }
    }
}
