/*
 * Shows the about screen: the app version from the package manager, a normally toggled text
 * holding the SN, MAC address and status strings cached in the "myPref" preferences, and rows that
 * open PersonalInformationActivity or WebViewActivity. Each WebViewActivity launch passes a
 * "title" and a "url" extra, both taken from string resources. Tapping the version text counts
 * taps, and from the sixth tap on each tap flips the SN/MAC text between visible and gone.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.inseal.CarDVR.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    public ImageButton leftButton;
    public TextView titleView;
    public TextView versionView;
    public TextView snMacView;
    /**
     * Counts taps on the version text; it is never reset, so once it reaches six every later tap
     * toggles the SN/MAC view.
     */
    public int clickCount = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.information: {
                Intent intent = new Intent(AboutActivity.this, PersonalInformationActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.information_rules: {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.txt_information_list));
                intent.putExtra("url", getString(R.string.url_information));
                startActivity(intent);
            }
            break;
            case R.id.tv_agreement: {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.txt_pact));
                intent.putExtra("url", getString(R.string.url_terms_of_service));
                startActivity(intent);
            }
            break;
            case R.id.tv_privacy_s: {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.txt_privacy_simple));
                intent.putExtra("url", getString(R.string.url_privacy_policy_simple));
                startActivity(intent);
            }
            break;
            case R.id.tv_privacy: {
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.putExtra("title", getString(R.string.txt_privacy));
                intent.putExtra("url", getString(R.string.url_privacy_policy));
                startActivity(intent);
            }
            break;
            // Example: taps one to five only raise the count; tap six flips the view's current
            // visibility, tap seven flips it back, and so on.
            case R.id.tv_app_version:
                ++clickCount;
                if (clickCount >= 6) { //只有在点击6次以上才会显示
                    snMacView.setVisibility(snMacView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        SharedPreferences pref = getSharedPreferences("myPref", MODE_PRIVATE);
        // Missing preference keys read as empty strings, so the labels still appear with nothing
        // after them.
        String snMac = "SN:  " + pref.getString("responseSN", "") + "\n"
                + "MacAddr:  " + pref.getString("responseMacAddr", "")+"\n"
                + "Status:  " + pref.getString("responseStatus", "");


        titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(getString(R.string.about));
        leftButton = (ImageButton) findViewById(R.id.left_btn);
        versionView = (TextView) findViewById(R.id.tv_app_version);
        versionView.setText(getString(R.string.app_version) + ":" + getVersionName(this));
        // The version view uses this activity's onClick, which routes it to the tap-counting case.
        versionView.setOnClickListener(this);

        snMacView = (TextView) findViewById(R.id.tv_sn_mac);
        snMacView.setText(snMac);


        // The back button gets its own listener that just finishes, so it never reaches the switch
        // in onClick.
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView agreement = (TextView) findViewById(R.id.tv_agreement);
        agreement.setOnClickListener(this);

        TextView privacy = (TextView) findViewById(R.id.tv_privacy);
        privacy.setOnClickListener(this);

        TextView information = (TextView) findViewById(R.id.information);
        information.setOnClickListener(this);

        TextView informationRules = (TextView) findViewById(R.id.information_rules);
        informationRules.setOnClickListener(this);

        TextView privacyS = (TextView) findViewById(R.id.tv_privacy_s);
        privacyS.setOnClickListener(this);
    }

    /**
     * 获取应用版本号
     */
    public String getVersionName(Context context) {
        // Stays empty if the package lookup throws NameNotFoundException, so the label then ends
        // with a bare colon.
        String version = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
