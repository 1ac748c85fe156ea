/*
 * Personal-center screen that shows the cache size, lets the user clear the cache, and opens the
 * help and about screens. Its bottom entries return to MainActivity. Home and back finish with no
 * result, dash cam finishes with result 1 and album with result 2, which MainActivity turns into
 * the next screen; the entry for this screen does nothing. Clearing runs behind a confirm dialog
 * and then a loading dialog, which closes when CacheManager reports progress 100.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import app.util.AppLog;
import app.util.CacheManager;

import com.inseal.CarDVR.R;

/**
 * 个人中心
 */

public class MeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled in onCreate and reset to "0MB" once clearing reports completion.
     */
    public TextView cacheSizeView = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        AppLog.log("MeActivity onCreate");

        TextView titleTxt = (TextView) this.findViewById(R.id.toolbar_title);
        titleTxt.setText(this.getString(R.string.help));

        View backBtn = (ImageButton) this.findViewById(R.id.left_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);

        TextView txt = (TextView) this.findViewById(R.id.txt_home);
        txt.setOnClickListener(this);
        txt = (TextView) this.findViewById(R.id.txt_dash_cam);
        txt.setOnClickListener(this);
        txt = (TextView) this.findViewById(R.id.txt_album);
        txt.setOnClickListener(this);
        txt = (TextView) this.findViewById(R.id.txt_me);
        txt.setOnClickListener(this);

        LinearLayout lay = (LinearLayout) this.findViewById(R.id.layout_common_setting);
        lay.setOnClickListener(this);
        lay = (LinearLayout) this.findViewById(R.id.layout_help);
        lay.setOnClickListener(this);
        lay = (LinearLayout) this.findViewById(R.id.layout_about);
        lay.setOnClickListener(this);

        //获取文件或文件夹大小并格式化为MB GB等单位
        cacheSizeView = this.findViewById(R.id.tv_cache_size);
        // A failure while reading the size is only printed, so the label keeps whatever the layout
        // gave it.
        try {
            String cacheSize = CacheManager.getCacheSize(getApplicationContext());
            cacheSizeView.setText(cacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back and home both finish without setting a result, so MainActivity's handling of
            // request 3 matches neither 1 nor 2 and the home screen stays.
            case R.id.left_btn:
            case R.id.txt_home:
                this.finish();
                break;
            case R.id.txt_dash_cam:
                // Result 1 tells MainActivity to open the add-device screen once this one closes.
                this.setResult(1);
                this.finish();
                break;
            case R.id.txt_album:
                // Result 2 tells MainActivity to open the album screen once this one closes.
                this.setResult(2);
                this.finish();
                break;
            case R.id.txt_me:
                break;
            // The common-setting row opens HelpActivity.
            case R.id.layout_common_setting:
                Intent intent = new Intent(this, HelpActivity.class);
                this.startActivity(intent);
                break;
            // The help row asks for confirmation and then clears the cache.
            case R.id.layout_help:
                ConfirmDialog confirmDialog = new ConfirmDialog(this, null,
                        this.getString(R.string.clear_cache_confirm), this.getString(R.string.cancel), this.getString(R.string.ok));

                confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only closes the dialog.
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(DialogInterface dialog) { //清除缓存
                        final LoadingDialog loadingDialog = new LoadingDialog(MeActivity.this);
                        loadingDialog.setMessage(MeActivity.this.getString(R.string.processing));
                        loadingDialog.show();
                        CacheManager.clearCache(MeActivity.this, new CacheManager.CacheCallback() {
                            @Override
                            public void onProgress(int progress) {
                                // Only a report of 100 closes the loading dialog and zeroes the
                                // label; earlier values are ignored, so the dialog stays up until
                                // that report arrives.
                                if (progress == 100) {
                                    loadingDialog.dismiss();
                                    cacheSizeView.setText("0MB");
                                }
                            }
                        });
                    }
                });
                confirmDialog.show();

                break;
            case R.id.layout_about:
                Intent about = new Intent(this, AboutActivity.class);
                this.startActivity(about);
                break;
            default:
                break;
        }
    }
}
