/*
 * Shows one image with a back button. It reads "fPath", "name" and "pos" from the intent extras,
 * but decodes the file called "name" under StoragePaths.baseDir rather than fPath. The bitmap is
 * held in a field and recycled in onDestroy.
 */
package com.garvevel.dvr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.inseal.CarDVR.R;

import app.storage.StoragePaths;

import dialog.LoadingDialog;

import java.io.File;

public class LocalDisplayActivity extends BaseActivity implements View.OnClickListener
{
	public LoadingDialog loadingDialog;
	public Bitmap bitmap=null;
	public String filePath = null;
	public int position = 0;
	//操作按钮
	public ImageButton backButton;
	public ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_local_display);
		
		// The "date" and "time" values are read and discarded; without extras, bundle is null and
		// the next line throws.
		BaseBundle bundle = getIntent().getExtras();
		filePath = bundle.getString("fPath", "");
		String fileName = bundle.getString("name", "");
		bundle.getString("date", "");
		bundle.getString("time", "");
		position = bundle.getInt("pos", 0);
		
		
		loadingDialog = new LoadingDialog(this);
		
		backButton=(ImageButton)findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
		imageView=(ImageView)findViewById(R.id.imgView);
		File file=new File(StoragePaths.baseDir,fileName);
		// If the file is absent, no bitmap is decoded and the image view stays empty.
		if(file.exists()){
			bitmap=BitmapFactory.decodeFile(file.getAbsolutePath());
			imageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		default:
			break;
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Recycled only if decoding produced a bitmap that has not already been recycled.
		if(bitmap!=null&&!bitmap.isRecycled())
			bitmap.recycle();
	}
}
