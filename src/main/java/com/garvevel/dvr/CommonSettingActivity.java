/*
 * General settings screen. It shows the current cache size from CacheManager and lets the user
 * open LanguageActivity or clear the cache. Clearing asks for confirmation, then shows a loading
 * dialog until CacheManager reports progress 100, at which point the dialog closes and the size
 * text is set to "0.00KB".
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.CacheManager;

import com.inseal.CarDVR.R;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

/**
 * 通用设置界面
 */
public class CommonSettingActivity extends BaseActivity {
	public TextView cacheSizeView = null;

	/**
	 * Static accessor that returns the given instance's cache-size view, which is null until
	 * initViews has run.
	 */
	public static TextView getCacheSizeView(CommonSettingActivity commonSettingActivity) {
		return commonSettingActivity.cacheSizeView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_setting);
		initViews();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		TextView titleView = (TextView) findViewById(R.id.toolbar_title);
		titleView.setText(getString(R.string.general_setting));
		cacheSizeView = (TextView) findViewById(R.id.tv_cache_size);
		// Any failure while measuring the cache is caught and printed, leaving the layout's
		// default text.
		try {
			cacheSizeView.setText(CacheManager.getCacheSize(getApplicationContext()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		RelativeLayout layoutLanguage = (RelativeLayout) findViewById(R.id.layout_language);
		RelativeLayout layoutClearCache = (RelativeLayout) findViewById(R.id.layout_clear_cache);
		// Only these two rows get the listener here, so its left_btn case runs only if that view
		// is given this listener elsewhere.
		layoutLanguage.setOnClickListener(clickListener);
		layoutClearCache.setOnClickListener(clickListener);
	}

	/**
	 * 点击事件监听
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				finish();
				break;
			case R.id.layout_language:
				Intent intent = new Intent(CommonSettingActivity.this, LanguageActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_clear_cache:
                // The dialog has no title, the confirmation message, and cancel/ok button labels.
                ConfirmDialog confirmDialog = new ConfirmDialog(CommonSettingActivity.this, null, getString(R.string.clear_cache_confirm), getString(R.string.cancel), getString(R.string.ok));
                confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only closes the dialog.
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        final LoadingDialog loadingDialog = new LoadingDialog(CommonSettingActivity.this);
                        loadingDialog.setMessage(getString(R.string.processing));
                        loadingDialog.show();
                        CacheManager.clearCache(CommonSettingActivity.this, new CacheManager.CacheCallback() {
                            @Override
                            public void onProgress(int progress) {
                                // Only a report of exactly 100 closes the dialog and resets the
                                // text; other progress values are ignored, so the dialog stays up
                                // until 100 arrives.
                                if (progress == 100) {
                                    loadingDialog.dismiss();
                                    cacheSizeView.setText("0.00KB");
                                }
                            }
                        });
                    }
                });
                // There is no break after show, so control falls through to default, which only
                // breaks.
                confirmDialog.show();
			default:
				break;
			}
		}
	};

	/**
	 * Finishes the activity; its public void method taking a View is the form a layout's
	 * android:onClick attribute calls.
	 */
	public void onBackKeyPress(View view) {
		finish();
	}

}
