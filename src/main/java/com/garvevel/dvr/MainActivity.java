/*
 * Home screen of the app. Its three bottom entries open the add-device, album and MeActivity
 * screens for results, and those screens hand back codes that chain to the next screen. onCreate
 * starts CCKit with auto-connect off, registers the Wi-Fi, home-watcher and phone-state receivers,
 * and shows the consent screen when the stored flag asks for it. onDestroy releases CCKit and
 * unregisters any receiver still held. Pressing back in landscape only returns to portrait; in
 * portrait it asks before ending the app.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import dialog.ConfirmDialog;
import permission.PermissionChecker;
import app.util.AppLog;

import com.garvevel.WiFiDisconnectionReceiver;
import com.garvevel.cckit.CCKit;
import com.garvevel.helper.HomeWatcherReceiver;
import com.garvevel.receiver.PhoneReceiver;
import com.inseal.CarDVR.R;

/**
 * 首页
 */

public class MainActivity extends BaseActivity implements View.OnClickListener {

    public String tag = "MainActivity";

    /**
     * Each receiver field doubles as a registered flag: the register methods skip when it is
     * non-null, and onDestroy unregisters it and sets it back to null.
     */
    public WiFiDisconnectionReceiver wifiReceiver = null;
    public HomeWatcherReceiver homeWatcherReceiver = null;
    public PhoneReceiver phoneReceiver = null;

    /**
     * Child screens finish with a result code naming the next screen to open. From MeActivity
     * (request 3), 1 opens the add-device screen and 2 the album. From the album (request 2), 3
     * opens MeActivity and 1 the add-device screen. Any other result leaves this screen showing.
     * From the consent screen (request 4), RESULT_OK runs MyApplication.initApp and any other
     * result leaves the app.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3) {
            if (resultCode == 1) {
                AppLog.debug("add device");
                openAddDevice();
            } else if (resultCode == 2) {
                openAlbum();
            }
        } else if (requestCode == 2) {
            if (resultCode == 3) {
                openMe();
            } else if (resultCode == 1) {
                openAddDevice();
            }
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                MyApplication.initApp(getApplication());
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Configuration configuration = this.getResources().getConfiguration();
        AppLog.log("MainActivity orientation:" + configuration.orientation + ", " + getRequestedOrientation());
        // A back press in landscape only requests sensor portrait; a further press in portrait
        // reaches the quit dialog.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            ConfirmDialog confirmDialog = new ConfirmDialog(this, null,
                    this.getString(R.string.quit_confirm), this.getString(R.string.cancel), this.getString(R.string.ok));

            confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onCancel(DialogInterface dialog) { // 取消
                }

                @Override
                public void onConfirm(DialogInterface dialog) { // 确定
                    // Finishing the whole task and then ending the process closes every activity
                    // of the app, not only this one.
                    finishAffinity();
                    System.exit(0);
                }
            });
            confirmDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Each of the three bottom entries maps to one open method; any other view using this
        // listener does nothing.
        switch (v.getId()) {
            case R.id.txt_dash_cam:
                openAddDevice();
                break;
            case R.id.txt_album:
                openAlbum();
                break;
            case R.id.txt_me:
                openMe();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppLog.log("MainActivity onCreate");

        TextView titleTxt = (TextView) this.findViewById(R.id.toolbar_title);
        titleTxt.setText(this.getString(R.string.liveview_title));

        ImageButton backBtn = (ImageButton) this.findViewById(R.id.left_btn);
        backBtn.setVisibility(View.INVISIBLE);

        TextView txt = (TextView) this.findViewById(R.id.txt_dash_cam);
        txt.setOnClickListener(this);
        txt = (TextView) this.findViewById(R.id.txt_album);
        txt.setOnClickListener(this);
        txt = (TextView) this.findViewById(R.id.txt_me);
        txt.setOnClickListener(this);

        // CCKit is started in onCreate and released in onDestroy; auto-connect is switched off
        // straight after start.
        CCKit.getInstance().start();
        CCKit.getInstance().setAutoConnect(false);

        registerWifiReceiver();
        registerHomeWatcherReceiver();
        registerPhoneReceiver();

        // "isAgreement" defaults to true, so with no stored value the consent screen is shown. Its
        // result under request 4 either initialises the app or finishes this screen.
        if (getSharedPreferences("myPref", MODE_PRIVATE).getBoolean("isAgreement", true)) {
            startActivityForResult(new Intent(this, AgreementActivity.class), 4);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CCKit.getInstance().release();
        // Each unregister is guarded by its field, so a receiver that was never registered is not
        // passed to unregisterReceiver.
        if (wifiReceiver != null) {
            this.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        if (homeWatcherReceiver != null) {
            this.unregisterReceiver(homeWatcherReceiver);
            homeWatcherReceiver = null;
        }
        if (phoneReceiver != null) {
            this.unregisterReceiver(phoneReceiver);
            phoneReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void registerWifiReceiver() {
        if (wifiReceiver == null) {
            wifiReceiver = new WiFiDisconnectionReceiver();

            IntentFilter filter = new IntentFilter();
            // The Wi-Fi receiver hears connectivity, Wi-Fi state, network state and supplicant
            // state broadcasts.
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            this.registerReceiver(wifiReceiver, filter);
        }
    }

    public final void registerHomeWatcherReceiver() {
        if (homeWatcherReceiver == null) {
            homeWatcherReceiver = new HomeWatcherReceiver();
            IntentFilter homeFilter = new IntentFilter();
            homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // Unlike the other two receivers, this one goes through PermissionChecker with the
            // not-exported flag.
            PermissionChecker.registerReceiver(this, homeWatcherReceiver, homeFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    public final void registerPhoneReceiver() {
        if (phoneReceiver == null) {
            phoneReceiver = new PhoneReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            // Phone-state broadcasts go to PhoneReceiver, which is constructed with this activity.
            intentFilter.addAction("android.intent.action.PHONE_STATE");
            this.registerReceiver(phoneReceiver, intentFilter);
        }
    }

    /**
     * Request codes: 1 for add device, 2 for album, 3 for MeActivity (4 is the consent screen).
     * onActivityResult reacts only to 2, 3 and 4.
     */
    public final void openAddDevice() {
        Intent intent = new Intent(this, AddDeviceActivity.class);
        startActivityForResult(intent, 1);
    }

    public final void openAlbum() {
        Intent intent = new Intent(this, LocalActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("from", 4);
        intent.putExtras(bundle);
        startActivityForResult(intent, 2);
    }

    public final void openMe() {
        Intent intent = new Intent(this, MeActivity.class);
        startActivityForResult(intent, 3);
    }

}
