/*
 * Help menu with four text entries and a back button, all handled by this activity's onClick. Each
 * entry opens DescriptionActivity with an integer "type" extra from 0 to 3 that tells which entry
 * was chosen, and the back button finishes the screen.
 */
package com.garvevel.dvr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.inseal.CarDVR.R;

public class BasicHelpActivity extends BaseActivity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basic_help);

		initViews();
	}

	private void initViews() {
		TextView titleView = (TextView) findViewById(R.id.toolbar_title);
		titleView.setText(getString(R.string.basic_version));

		TextView txtFunction = (TextView) findViewById(R.id.txt_function);
		txtFunction.setOnClickListener(this);

		TextView txtAttention = (TextView) findViewById(R.id.txt_attention);
		txtAttention.setOnClickListener(this);

		TextView txtProblem = (TextView) findViewById(R.id.txt_problem);
		txtProblem.setOnClickListener(this);

		TextView txtUse = (TextView) findViewById(R.id.txt_use);
		txtUse.setOnClickListener(this);

		// The back button is registered with the same listener, so its finish is handled in the
		// switch below.
		ImageButton leftButton = (ImageButton) findViewById(R.id.left_btn);
		leftButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_function:
			Intent intentFunction = new Intent(this, DescriptionActivity.class);
			// Function sends 0, attention 1, problem 2 and use 3; the mapping rests only on which
			// view was tapped.
			intentFunction.putExtra("type", 0);
			startActivity(intentFunction);
			break;
		case R.id.txt_attention:
			Intent intentAttention = new Intent(this,
					DescriptionActivity.class);
			intentAttention.putExtra("type", 1);
			startActivity(intentAttention);
			break;
		case R.id.txt_problem:
			Intent intentProblem = new Intent(this, DescriptionActivity.class);
			intentProblem.putExtra("type", 2);
			startActivity(intentProblem);
			break;
		case R.id.txt_use:
			Intent intentUse = new Intent(this, DescriptionActivity.class);
			intentUse.putExtra("type", 3);
			startActivity(intentUse);
			break;
		case R.id.left_btn:
			finish();
			break;

		default:
			break;
		}

	}
}
