/*
 * Runs a firmware upgrade for a device the phone reaches over Wi-Fi. After the user confirms, the
 * app moves to a cellular network, asks an OTA server picked from the current version string for
 * update info, downloads the firmware, reconnects to the device, uploads the file as a multipart
 * POST, then shows timed progress until the device reports the result. The int upgradeStatus is
 * the shared state that responseCallback, the connection receiver, UpgradeHandler and
 * progressRunnable read to choose the next step. Worker threads report progress through
 * UpgradeHandler messages. From API 23 the network switch uses a cellular NetworkRequest; below
 * that, Wi-Fi is toggled and broadcasts drive each step.
 */
package com.garvevel.dvr;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garvevel.cckit.CCKit;
import com.garvevel.util.CCAlgo;
import com.garvevel.utils.ConnectionChangeReceiver;
import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.tools.IOUtils;

import app.util.AppLog;
import app.util.FirmwareInfoParser;
import app.util.NetworkUtil;
import app.util.PermissionUtil;
import app.util.RequestSender;
import app.util.ResponseParser;

import http.HttpCallback;
import app.storage.StoragePaths;
import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import dialog.ProgressDialog;
import model.FirmwareInfo;
import app.model.JsonResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Listens for clicks on the back and upgrade rows and, below API 23, for connectivity broadcasts
 * through ConnectionChangeReceiver. All fields are public and are also written by the static
 * UpgradeHandler and UpgradeNetworkCallback, which reach the activity through weak references.
 */
public class UpgradeActivity extends BaseActivity implements View.OnClickListener, ConnectionChangeReceiver.ConnectionListener {

    public TextView versionText;
    /**
     * Version string taken from the launching intent and replaced by the what 3012 reply. It is
     * compared case-insensitively with the OTA version, and onCreate splits it at its last dot.
     */
    public String version;
    public String versionPrefix;
    public int versionBuild;

    /**
     * waitDialog is one reused spinner, alertDialog is replaced on every showAlertDialog call, and
     * progressDialog is built once by updateProgressDialog.
     */
    public LoadingDialog waitDialog;
    public ConfirmDialog alertDialog;
    public ProgressDialog progressDialog;
    /**
     * Device SSID saved under the "ssid" preference. Reconnect checks compare against it with and
     * without surrounding quotes, and its last four characters feed the 8099 command.
     */
    public String ssid;
    /**
     * Last path segment of the firmware URL, set when the user confirms the update. The download
     * writes this file, the upload reads it and the end methods delete it, always under
     * StoragePaths.localBinDir.
     */
    public String fileName = null;

    /**
     * Registered only below API 23 while a network switch is in progress. Every unregister also
     * clears its listener and nulls the field, so the null checks tell whether it is live.
     */
    public ConnectionChangeReceiver receiver;
    /**
     * Set to true once a cellular network is seen. The 15-second timeouts posted from onClick and
     * onActivityResult read it and do nothing when it is true.
     */
    public boolean networkAvailable = false;

    public OkHttpClient httpClient;

    /**
     * Created lazily in the confirm handlers. A Handler built with no looper argument binds to the
     * looper of the creating thread, so its messages and posted runnables run there.
     */
    public UpgradeHandler handler;

    /**
     * Cellular NetworkCallback, kept so resetUpgrade can unregister it; null means no request is
     * outstanding.
     */
    public UpgradeNetworkCallback networkCallback;
    /**
     * Guard for onVersionInfo: the first complete OTA reply sets it and opens the prompt, and
     * later replies while it is true get the no-update alert. It is cleared just before each new
     * OTA request.
     */
    public boolean checking = false;
    /**
     * True only after the user accepts the new firmware. The what 0 reply reads it to choose
     * between going on to the upload and calling LiveView3Activity.startLockMonitor.
     */
    public boolean upgradeArmed = false;

    //1.板子无线中断2.板子无线已切换3.下载固件4.上传固件5.安装进度6.安装成功7.安装失败8.请求失败
    public int upgradeStatus = -1;
    /**
     * Progress format strings, loaded on first use by updateProgressDialog.
     */
    public String downloadingText = null;
    public String uploadingText = null;
    public String upgradingText = null;

    /**
     * Written by checkSdCard; sdCardMessage keeps the text of the last state that was not ready,
     * for the toast.
     */
    public boolean sdCardReady = true;
    public String sdCardMessage = "";
    /**
     * Handles every device command reply. The what code picks a branch, and several branches send
     * the next command, so together they form a chain: the 8099 or 80999 handshake, then 2001
     * (handled as what 0), then 3026, then the upload.
     */
    public HttpCallback responseCallback = new HttpCallback() {

        @Override
        public void onFailed(int what, Response response) {
            // Every failure closes the spinner first. A failed 3012 query only shows an alert. A
            // failed 3035, 8099 or 80999 handshake calls resetUpgrade so the device connection is
            // built again. Other codes stop here.
            dismissWaitDialog();
            if (what == 3012) {
                showAlertDialog(getString(R.string.response_fail), null);
            } else if (what == 3035 || what == 8099 || what == 80999) {
                resetUpgrade();
            }
        }

        @Override
        public void onSucceed(int what, Response response) {
            // The response code and network time are only logged; branching uses the what code and
            // the parsed body.
            int responseCode = response.getHeaders().getResponseCode();
            String result = (String) response.get();
            AppLog.logWithTag("UpgradeActivity", "onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" +
                    String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode,
                            response.getNetworkMillis()) + ", result:\n" + result);
            if (what == 3012) {
                JsonResponse jsonResponse = ResponseParser.parse(result);
                version = jsonResponse.getVersion();
                versionText.setText(version);
                dismissWaitDialog();
            } else if (what == 20) {
                // 获取云端信息
                onVersionInfo(result);
            } else if (what == 3035) {
                // After 3035 succeeds, auto-connect is turned back on and 2001 is sent with
                // parameter 0; its reply is handled in the what 0 branch.
                CCKit.getInstance().setAutoConnect(true);
                RequestSender.sendCommandWithParam(0, 2001, 0, responseCallback);
            } else if (what == 0) {
                // The handshake is finished, so status returns to -1, which lets the next
                // handleExit call finish the activity.
                upgradeStatus = -1;
                // When no upgrade is armed, this reconnect followed a cancel or timeout, so only
                // the spinner closes and startLockMonitor runs. When one is armed, 3026 is sent
                // and keep-alive is switched off before the upload.
                if (!upgradeArmed) {
                    dismissWaitDialog();
                    LiveView3Activity.startLockMonitor();
                } else {
                    RequestSender.sendCommand(3026, 3026, responseCallback);
                    CCKit.getInstance().setKeepAlive(false);
                }
            } else if (what == 3026) {
                // On the broadcast path the 3026 reply is the last step before the upload. Status
                // 4 makes the progress dialog show the upload text.
                upgradeStatus = 4;
                dismissWaitDialog();
                uploadFirmware();
            } else if (what == 8099) {
                JsonResponse jsonResponse = ResponseParser.parse(result);
                String status = jsonResponse.status;
                // The handshake reply's status string picks the next command. "0" goes on to 2001,
                // "-256" sends 3035 with parameter 20, and any other value retries 8099 with a new
                // code.
                if ("0".equals(status)) {
                    CCKit.getInstance().setAutoConnect(true);
                    RequestSender.sendCommandWithParam(0, 2001, 0, responseCallback);
                } else if ("-256".equals(status)) {
                    RequestSender.sendCommandWithParam(3035, 3035, 20, responseCallback);
                } else {
                    // The retry needs the saved SSID; when it is null nothing is sent.
                    if (ssid != null) {
                        String devWifi = ssid.replace("\"", "");
                        // The code is the SSID's last four characters after quotes are removed, so
                        // an SSID ending in 1A2B gives 1A2B before CCAlgo transforms it. The SSID
                        // must have at least four characters.
                        String code = devWifi.substring(devWifi.length() - 4);
                        String model = getSharedPreferences("myPref", MODE_PRIVATE).getString("model_svw", "");
                        CCAlgo cAlgo = new CCAlgo();
                        // This retry keys CCAlgo with the model_svw preference, while the first
                        // 8099 in onConnectionChanged uses the model preference.
                        cAlgo.updateKeyForModel(model);
                        code = cAlgo.roundTrip(code);
                        // Sent under what 80999 so its reply is handled apart from the first 8099
                        // attempt.
                        RequestSender.sendCommandWithString(80999, 8099, code, responseCallback);
                    }
                }
            } else if (what == 80999) {
                JsonResponse jsonResponse = ResponseParser.parse(result);
                String status = jsonResponse.status;
                // For the retry, status "0" goes on to 2001, and any other value falls back to
                // 3035 instead of another 8099.
                if ("0".equals(status)) {
                    CCKit.getInstance().setAutoConnect(true);
                    RequestSender.sendCommandWithParam(0, 2001, 0, responseCallback);
                } else {
                    RequestSender.sendCommandWithParam(3035, 3035, 20, responseCallback);
                }
            }
        }
    };

    /**
     * Percent shared by the download loop, the upload body and progressRunnable. Message 24 resets
     * it to 0 before install progress starts.
     */
    public int progress = 0;
    /**
     * progressStep stays -1 until upgradeStatus reaches 6, and is then fixed once at a fifth of
     * what remains. remainingTicks counts those five fast-forward steps.
     */
    public int progressStep = -1;
    public int remainingTicks = 5;
    /**
     * Ticks once per posted delay during installation. While no result has arrived, it adds 1 per
     * second up to 99, holds 99 for 20 seconds, and reports a failed request at 100, about two
     * minutes after the start. Status 7 or 8 ends at once. Status 6 fast-forwards to 100 in five
     * steps and then reports success.
     */
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The increment runs on every tick, before the status check, so the step below is
            // measured from the value after the increment.
            progress++;
            if (upgradeStatus == 6) {
                if (remainingTicks > 0) {
                    remainingTicks--;
                    if (progressStep == -1) {
                        // Example: success arrives at progress 40. This tick makes it 41, the step
                        // is (100 - 41) / 5 = 11, and the ticks show 52, 64, 76, 88 and 100. The
                        // sixth tick finds no ticks left and calls onUpgradeSuccess.
                        progressStep = (100 - progress) / 5;
                    }
                    AppLog.log("progressRunnable progress:" + progress);
                    progress += progressStep;
                    AppLog.log("progressRunnable progress:" + progress + ", leftTime:" + remainingTicks);
                    // The extra +1 on each tick makes up for the rounded-down step, so the fifth
                    // step always reaches at least 100. A 100 ms delay then brings success right
                    // after the full bar.
                    if (progress >= 100) {
                        updateProgressDialog(100);
                        handler.postDelayed(this, 100);
                    } else {
                        updateProgressDialog(progress);
                        handler.postDelayed(this, 1000);
                    }
                } else {
                    onUpgradeSuccess();
                }
            } else if (upgradeStatus == 7) {
                onUpgradeFailed();
            } else if (upgradeStatus == 8) {
                showRequestFailed();
            } else {
                // No result yet: progress climbs 1% per second up to 99.
                if (progress < 99) {
                    updateProgressDialog(progress);
                    handler.postDelayed(this, 1000);
                } else if (progress == 99) {
                    updateProgressDialog(progress);
                    handler.postDelayed(this, 20000);
                } else if (progress == 100) {
                    showRequestFailed();
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.firmware_upgrade));

        versionText = findViewById(R.id.txt_version);

        findViewById(R.id.left_btn).setOnClickListener(this);
        findViewById(R.id.layout_upgrade).setOnClickListener(this);

        SharedPreferences preference = getSharedPreferences("myPref", MODE_PRIVATE);
        ssid = preference.getString("ssid", null);

        version = getIntent().getStringExtra("version");
        versionText.setText(version);
        if (version != null) {
            int dot = version.lastIndexOf(".");
            versionPrefix = version.substring(0, dot);
            versionBuild = Integer.parseInt(version.substring(dot + 1));
        }
    }

    /**
     * Back goes through handleExit, so leaving mid-upgrade first restores the device connection.
     */
    @Override
    public void onBackPressed() {
        handleExit();
    }

    /**
     * The upgrade row runs its checks in order: storage permission up to API 28, phone-state
     * permission from API 30, then SD state 1. Any failed check returns, and the user must tap
     * again. Only after that is the network warning shown, and its confirm starts the cellular
     * switch.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.left_btn == id) {
            handleExit();
        } else if (R.id.layout_upgrade == id) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestStoragePermission();
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                requestPhonePermission();
                return;
            }
            // Any SD state other than 1 stops here. That includes 3028, which checkSdCard counts
            // as ready and so shows no toast.
            int sdStatus = CCKit.getInstance().getDeviceStatus().getSdCardState();
            if (sdStatus != 1) {
                checkSdCard(sdStatus);
                return;
            }
            // Cleared so a true value left from an earlier attempt cannot silence the new timeout.
            networkAvailable = false;
            alertDialog = new ConfirmDialog(this, null, getString(R.string.upgrade_need_network),
                    getString(R.string.cancel), getString(R.string.ok));
            alertDialog.setCancelable(false);
            alertDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onCancel(DialogInterface d) {
                }

                @Override
                public void onConfirm(DialogInterface d) {
                    showWaitDialog(getString(R.string.processing));

                    // hasSsid shows its own alert when no SSID is found, so only the spinner needs
                    // closing here.
                    if (!hasSsid()) {
                        dismissWaitDialog();
                        return;
                    }
                    // Auto-connect stays off until resetUpgrade or a handshake branch turns it on
                    // again.
                    CCKit.getInstance().setAutoConnect(false);
                    if (handler == null) {
                        handler = new UpgradeHandler(UpgradeActivity.this);
                    }
                    // If no cellular network has set networkAvailable within 15 seconds, an alert
                    // is shown. Dismissing it disarms the upgrade, sets status 0 and calls
                    // resetUpgrade, which reconnects the device.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!networkAvailable) {
                                dismissWaitDialog();
                                showAlertDialog(getString(R.string.none_network), new ConfirmDialog.DismissCallback() {
                                    @Override
                                    public void onDismiss(DialogInterface d) {
                                        upgradeArmed = false;
                                        upgradeStatus = 0;
                                        resetUpgrade();
                                    }
                                });
                            }
                        }
                    }, 15000);

                    // Status 1 tells onConnectionChanged that a cellular network is awaited.
                    upgradeStatus = 1;
                    // From API 23 a cellular request is made while Wi-Fi stays on, and
                    // UpgradeNetworkCallback.onAvailable continues the flow. Below that, Wi-Fi is
                    // switched off and the receiver's status 1 branch continues once a mobile
                    // connection is broadcast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (networkCallback == null) {
                            networkCallback = new UpgradeNetworkCallback(UpgradeActivity.this, NetworkCapabilities.TRANSPORT_CELLULAR);
                        }
                        requestNetwork(UpgradeActivity.this, networkCallback, NetworkCapabilities.TRANSPORT_CELLULAR);
                    } else {
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        wifiManager.setWifiEnabled(false);
                        AppLog.logWithTag("UpgradeActivity", "关闭WiFi");

                        // This filter lacks WIFI_STATE_CHANGED_ACTION, which the receiver
                        // registered in resetUpgrade adds.
                        if (receiver == null) {
                            receiver = new ConnectionChangeReceiver();
                            receiver.setListener(UpgradeActivity.this);
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                            registerReceiver(receiver, intentFilter);
                        }
                    }
                }
            });
            alertDialog.show();

        }
    }

    /**
     * Request code 1 posts the same 15-second no-network timeout as onClick, on the handler
     * created in the confirm step. Other codes are only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.log("requestCode: " + requestCode);
        if (requestCode == 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!networkAvailable) {
                        dismissWaitDialog();
                        showAlertDialog(getString(R.string.none_network), new ConfirmDialog.DismissCallback() {
                            @Override
                            public void onDismiss(DialogInterface d) {
                                upgradeArmed = false;
                                upgradeStatus = 0;
                                resetUpgrade();
                            }
                        });
                    }
                }
            }, 15000);
        }
    }

    /**
     * Removing every handler callback and message also stops progressRunnable and any pending
     * timeout. The receiver is released with its listener cleared, so a late broadcast cannot
     * reach this activity.
     */
    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (receiver != null) {
            receiver.setListener(null);
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    /**
     * Results are handed to PermissionUtil; both permission requests here use request code 10.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onPermissionResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Receiver callback driven by upgradeStatus. At 1 it waits for a mobile connection and starts
     * the OTA query. With Wi-Fi enabled, 0 or 4 moves to 2 and asks Wi-Fi to join the device. At 2
     * it waits until the device network is joined and then sends the 8099 handshake. Other states,
     * or Wi-Fi off, are ignored.
     */
    @Override
    public void onConnectionChanged(Context context, Intent intent) {
        if (upgradeStatus == 1) {
            // Only EXTRA_NETWORK_INFO is read, and a broadcast whose type is not TYPE_MOBILE
            // leaves status at 1 and waits.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                networkAvailable = true;
                handler.removeCallbacks(null);
                AppLog.logWithTag("UpgradeActivity", "4G网络可用");
                // The receiver is released before the query starts, so later broadcasts cannot run
                // this branch a second time.
                if (receiver != null) {
                    receiver.setListener(null);
                    unregisterReceiver(receiver);
                    receiver = null;
                }
                // Runs off the main thread because it sleeps one second after CCKit.register(-1)
                // before the OTA request is queued.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        checking = false;
                        CCKit.getInstance().register(-1);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignore) {
                            ignore.printStackTrace();
                        }
                        AppLog.debug("version : " + versionPrefix);
                        // Each known version prefix has its own OTA path, prefix 1.0.31 splits
                        // again at build 145, and unknown prefixes use the base path. The same
                        // table appears in UpgradeNetworkCallback.onAvailable, and both paths
                        // agree only while the two copies list the same cases.
                        if ("1.0.31".equals(versionPrefix)) {
                            if (versionBuild != -1 && versionBuild >= 145) {
                                requestOtaInfo("https://ota.vendor.example/dvr11695_cns30/ota");
                            } else {
                                requestOtaInfo("https://ota.vendor.example/672/ota");
                            }
                        } else if ("1.0.32".equals(versionPrefix)) {
                            requestOtaInfo("https://ota.vendor.example/672_variant/ota");
                        } else if ("1.0.49".equals(versionPrefix)) {
                            requestOtaInfo("https://ota.vendor.example/672_2/ota");
                        } else if ("1.0.30".equals(versionPrefix)) {
                            requestOtaInfo("https://ota.vendor.example/ota");
                        } else if ("1.0.53".equals(versionPrefix)) {
                            requestOtaInfo("https://ota.vendor.example/m2121/562");
                        } else {
                            requestOtaInfo("https://ota.vendor.example/");
                        }
                    }
                }).start();
            }
            // Status 1 always returns here, so a Wi-Fi broadcast during the cellular wait never
            // reaches the steps below.
            return;
        }
        // In every state other than 1, broadcasts are ignored until Wi-Fi reports enabled.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            return;
        }
        // Status 0 comes from a cancel or timeout, and 4 from a finished download below API 23.
        // Both become 2 and trigger a join of the saved device network.
        if (upgradeStatus == 0 || upgradeStatus == 4) {
            upgradeStatus = 2;
            reconnectWifi();
        } else if (upgradeStatus == 2) {
            // From API 26, NetworkUtil.isConnectedToRouter decides success. Below that, the
            // broadcast state must be CONNECTED and its SSID must equal the saved one, quoted or
            // not. A mismatch asks Wi-Fi to join again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (NetworkUtil.isConnectedToRouter(this)) {
                    AppLog.log("连接成功");
                    if (receiver != null) {
                        receiver.setListener(null);
                        unregisterReceiver(receiver);
                        receiver = null;
                    }
                    // The thread waits 2 seconds, calls CCKit.register(1), then sends 8099 with a
                    // code made from the SSID's last four characters and passed through CCAlgo
                    // keyed by the model preference. The reply goes to the what 8099 branch of
                    // responseCallback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);

                                CCKit.getInstance().register(1);

                                if (ssid != null) {
                                    String devWifi = ssid.replace("\"", "");
                                    String code = devWifi.substring(devWifi.length() - 4);
                                    String model = getSharedPreferences("myPref", MODE_PRIVATE).getString("model", "");
                                    CCAlgo cAlgo = new CCAlgo();
                                    cAlgo.updateKeyForModel(model);
                                    code = cAlgo.roundTrip(code);
                                    RequestSender.sendCommandWithString(8099, 8099, code, responseCallback);
                                }
                            } catch (InterruptedException ignore) {
                                ignore.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    AppLog.log("############################Reconnect############################");
                    reconnectWifi();
                }
            } else {
                NetworkInfo wifiNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                NetworkInfo.State state = null;
                if (wifiNetworkInfo != null) {
                    state = wifiNetworkInfo.getState();
                }
                AppLog.log("onReceive state:" + state + ", ssid:" + (wifiInfo != null ? wifiInfo.getSSID() : null));
                if (state == NetworkInfo.State.CONNECTED) {
                    // A missing WifiInfo or SSID counts as a mismatch; states other than CONNECTED
                    // are ignored.
                    if (wifiInfo == null
                            || wifiInfo.getSSID() == null
                            || !(wifiInfo.getSSID().equals(ssid) || wifiInfo.getSSID().equals("\"" + ssid + "\""))) {
                        AppLog.log("############################Reconnect############################");
                        reconnectWifi();
                        return;
                    }
                    AppLog.log("连接成功");
                    if (receiver != null) {
                        receiver.setListener(null);
                        unregisterReceiver(receiver);
                        receiver = null;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);

                                CCKit.getInstance().register(1);

                                if (ssid != null) {
                                    String devWifi = ssid.replace("\"", "");
                                    String code = devWifi.substring(devWifi.length() - 4);
                                    String model = getSharedPreferences("myPref", MODE_PRIVATE).getString("model", "");
                                    CCAlgo cAlgo = new CCAlgo();
                                    cAlgo.updateKeyForModel(model);
                                    code = cAlgo.roundTrip(code);
                                    RequestSender.sendCommandWithString(8099, 8099, code, responseCallback);
                                }
                            } catch (InterruptedException ignore) {
                                ignore.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Final exit after any result alert: closes the dialogs, opens MainActivity and finishes this
     * activity.
     */
    private void returnToMain() {
        dismissAlertDialog();
        dismissWaitDialog();

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * The receiver is released first, so a pending broadcast cannot advance the old step. With an
     * upgrade under way (status not -1), the upgrade is disarmed and resetUpgrade rebuilds the
     * device connection instead of leaving. From API 23 resetUpgrade sets status -1, so the next
     * back press finishes the activity.
     */
    private void handleExit() {
        if (receiver != null) {
            receiver.setListener(null);
            unregisterReceiver(receiver);
            receiver = null;
        }

        int status = this.upgradeStatus;
        AppLog.info("status = " + status);
        if (status != -1) {
            upgradeArmed = false;
            upgradeStatus = 0;
            resetUpgrade();
        } else {
            finish();
        }
    }

    /**
     * Asks for a network with internet and the given transport, and
     * UpgradeNetworkCallback.onAvailable fires when one is up. The request stays registered until
     * resetUpgrade unregisters the callback. With no ConnectivityManager nothing is requested, and
     * the 15-second timeout then reports no network.
     */
    public void requestNetwork(Context context, UpgradeNetworkCallback networkCallback, int networkType) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(networkType);
            NetworkRequest request = builder.build();
            connectivityManager.requestNetwork(request, networkCallback);
        }
    }

    /**
     * Maps a device SD state to readiness and a message, and shows a toast only when not ready.
     * States 1 and 3028 are ready. Unlisted codes leave sdCardReady true and the old message
     * untouched, so no toast appears.
     */
    public final void checkSdCard(int status) {
        AppLog.log("status: " + status);
        sdCardReady = true;
        switch (status) {
            case 0:
                sdCardReady = false;
                sdCardMessage = getString(R.string.sd_card_removed);
                break;
            case 1:

                break;
            case 2:
                sdCardReady = false;
                sdCardMessage = getString(R.string.sd_card_locked);
                break;
            case 3024:
                sdCardReady = false;
                sdCardMessage = getString(R.string.sd_card_err);
                break;
            case 3025:
                sdCardReady = false;
                sdCardMessage = getString(R.string.sd_card_unknown_format);
                break;
            case 3026:
                sdCardReady = false;
                sdCardMessage = getString(R.string.sd_card_unformat);
                break;
            case 3027:
                sdCardReady = false;
                sdCardMessage = getString(R.string.sd_card_not_init);
                break;
            case 3028:
                sdCardReady = true;
                sdCardMessage = getString(R.string.sd_card_init_suc);
                break;
            case 3029:
                sdCardReady = false;
                sdCardMessage = getString(R.string.sd_card_full);
                break;
        }
        if (!sdCardReady) {
            Toast.makeText(getApplicationContext(), sdCardMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses the format by upgradeStatus: 3 for download, 4 for upload, 5 or 6 for install, each
     * formatted with the percent; an upload at 37 formats the upload text with 37. Any other
     * status passes a null message. The dialog is built once, cannot be cancelled, and is shown
     * again if hidden; callers reach it through UpgradeHandler or progressRunnable.
     */
    public final void updateProgressDialog(int progress) {
        String message = null;
        if (upgradeStatus == 3) {
            if (downloadingText == null) {
                downloadingText = getString(R.string.downloading_firmware);
            }
            message = String.format(downloadingText, progress);
        } else if (upgradeStatus == 4) {
            if (uploadingText == null) {
                uploadingText = getString(R.string.uploading_firmware);
            }
            message = String.format(uploadingText, progress);
        } else if (upgradeStatus == 5 || upgradeStatus == 6) {
            if (upgradingText == null) {
                upgradingText = getString(R.string.upgrading);
            }
            message = String.format(upgradingText, progress);
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.CustomDialog_Dim);
            progressDialog.setCancelable(false);
        }
        // 更新显示进度
        progressDialog.update(message, progress);

        if (!progressDialog.isShowing()) progressDialog.show();
    }

    /**
     * Handles the OTA reply body. Empty input, a null parse, or a missing version or URL shows the
     * no-update alert, and so does an empty version or URL. A version equal to the device's,
     * ignoring case, reports already latest. Otherwise the update is offered, and confirming
     * starts the download. Every refusal sets status 0 and calls resetUpgrade on dismissal.
     */
    public final synchronized void onVersionInfo(String result) {
        if ("".equals(result) || result == null) {
            dismissWaitDialog();
            showAlertDialog(getString(R.string.firmware_no_updated), new ConfirmDialog.DismissCallback() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    upgradeArmed = false;
                    upgradeStatus = 0;
                    resetUpgrade();
                }
            });
            return;
        }
        FirmwareInfo info = FirmwareInfoParser.parse(result);
        // Because of the checking test, only the first complete reply opens a prompt; a repeat
        // while checking is true gets the no-update alert.
        if (!checking && info != null && info.getVersion() != null && info.getUrl() != null) {
            checking = true;
            dismissWaitDialog();
            int currentVer = -1;
            int allowVer = -1;
            if (info.getAllowVersion() != null) {
                int versionDot = version.lastIndexOf(".");
                int allowDot = info.getAllowVersion().lastIndexOf(".");
                if (versionDot != -1 && allowDot != -1) {
                    currentVer = Integer.parseInt(version.substring(versionDot + 1));
                    allowVer = Integer.parseInt(info.getAllowVersion().substring(allowDot + 1));
                }
            }
            AppLog.debug("currentVer : " + currentVer + " , allowVer : " + allowVer);
            if ("".equals(info.getVersion()) || "".equals(info.getUrl())) {
                showAlertDialog(getString(R.string.firmware_no_updated), new ConfirmDialog.DismissCallback() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        upgradeArmed = false;
                        upgradeStatus = 0;
                        resetUpgrade();
                    }
                });
            } else {
                if (info.getVersion().equalsIgnoreCase(version)) {
                    showAlertDialog(getString(R.string.firmware_latest_already), new ConfirmDialog.DismissCallback() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            upgradeArmed = false;
                            upgradeStatus = 0;
                            resetUpgrade();
                        }
                    });
                } else if ("1.0.30".equals(versionPrefix)
                        && (currentVer != -1 && allowVer != -1 && currentVer < allowVer)) {
                    showAlertDialog(getString(R.string.firmware_latest_already), new ConfirmDialog.DismissCallback() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            upgradeArmed = false;
                            upgradeStatus = 0;
                            resetUpgrade();
                        }
                    });
                } else {// 显示弹出框
                    String title = String.format(getString(R.string.firmware_latest), info.getVersion());
                    String message = getString(R.string.firmware_prompt);
                    String cancelText = getString(R.string.cancel);
                    String confirmText = getString(R.string.ok);
                    alertDialog = new ConfirmDialog(this, title, message, cancelText, confirmText);
                    alertDialog.setCancelable(false);
                    alertDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            upgradeArmed = false;
                            upgradeStatus = 0;
                            resetUpgrade();
                        }

                        @Override
                        public void onConfirm(DialogInterface dialog) {
                            // Arming makes the later what 0 reply go on to 3026 and the upload.
                            // The three end methods undo setUpgrading(true).
                            upgradeArmed = true;

                            CCKit.getInstance().setUpgrading(true);

                            if (handler == null) {
                                handler = new UpgradeHandler(UpgradeActivity.this);
                            }
                            //开始下载固件
                            AppLog.logWithTag("UpgradeActivity", "正在下载固件");
                            // Status 3 is set before downloadFirmware, so its first
                            // updateProgressDialog(0) shows the download text.
                            upgradeStatus = 3;
                            String url = info.getUrl();
                            if (url != null) {
                                // The file name is the text after the last slash; a URL ending in
                                // /fw/a.bin gives a.bin.
                                int slash = url.lastIndexOf("/");
                                fileName = url.substring(slash + 1);
                            }
                            downloadFirmware(info.getUrl(), fileName);
                        }
                    });
                    alertDialog.show();
                }
            }
        } else {
            showAlertDialog(getString(R.string.firmware_no_updated), new ConfirmDialog.DismissCallback() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    upgradeArmed = false;
                    upgradeStatus = 0;
                    resetUpgrade();
                }
            });
        }
    }

    /**
     * Queues an async GET for the OTA info. A failure shows no-update and resets with status 0. A
     * reply body, whatever its HTTP code, is passed to onVersionInfo on the UI thread.
     */
    public final void requestOtaInfo(String url) {
        String otaBase = System.getProperty("dvr.ota", "https://ota.vendor.example");
        url = url.replace("https://ota.vendor.example", otaBase.contains("://") ? otaBase : "http://" + otaBase);
        AppLog.debugWithTag("UpgradeActivity", "URL : " + url);
        Request request = new Request.Builder().url(url).build();
        final Call call = getHttpClient().newCall(request);
        AppLog.logWithTag("UpgradeActivity", "OkHttp enqueue request1");
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                AppLog.log("OkHttp onFailure:");
                UpgradeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissWaitDialog();
                        showAlertDialog(getString(R.string.firmware_no_updated), new ConfirmDialog.DismissCallback() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                upgradeArmed = false;
                                upgradeStatus = 0;
                                resetUpgrade();
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                AppLog.log("OkHttp onResponse1");
                // The body is read on OkHttp's thread, and only the string crosses to the UI
                // thread.
                final String body = response.body().string();
                AppLog.log("OkHttp onResponse1 : " + body + " , " + response);
                UpgradeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onVersionInfo(body);
                    }
                });
            }
        });
    }

    /**
     * Closes any alert that is showing and replaces alertDialog with a one-button dialog that
     * cannot be cancelled and whose dismissal runs callback. A null callback leaves dismissal with
     * no follow-up.
     */
    private void showAlertDialog(String message, ConfirmDialog.DismissCallback callback) {
        if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
            alertDialog.dismiss();
        }
        alertDialog = new ConfirmDialog(this, message);
        alertDialog.setCancelable(false);
        alertDialog.setDismissCallback(callback);
        alertDialog.show();
    }

    /**
     * Reuses one LoadingDialog and only swaps its message.
     */
    private void showWaitDialog(String message) {
        if (waitDialog == null) {
            waitDialog = new LoadingDialog(this);
            waitDialog.setCancelable(false);
        }
        waitDialog.setMessage(message);
        waitDialog.show();
    }

    /**
     * dismissAlertDialog and dismissProgressDialog skip when the activity is finishing;
     * dismissWaitDialog checks only that the dialog is showing.
     */
    private void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
            alertDialog.dismiss();
        }
    }

    public final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
    }
    private void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * Shows 0% download progress, then on a worker thread streams the file into
     * localBinDir/outFileName, sending throttled progress as message 21. Any exception makes the
     * UI thread reset and show the request-failed alert. After success, API 23+ resets the
     * network, sets status 4 and uploads after one second. Older releases send message 22 so the
     * Wi-Fi reconnect path reaches the upload.
     */
    public final void downloadFirmware(String fileURL, String outFileName) {
        updateProgressDialog(0);
        new Thread(new Runnable() {

            @Override
            public void run() {
                OutputStream output = null;
                InputStream input = null;
                try {
                    File outputDir = new File(StoragePaths.localBinDir);
                    if (!outputDir.exists()) {
                        outputDir.mkdirs();
                    }
                    // An old copy is deleted because the output stream below opens in append mode.
                    File outputFile = new File(StoragePaths.localBinDir, outFileName);
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    // A URL containing hppts has it replaced with http before connecting.
                    String url = fileURL.contains("hppts") ? fileURL.replace("hppts", "http") : fileURL;
                    URL localURL = new URL(url);
                    URLConnection conn = localURL.openConnection();
                    HttpURLConnection httpConn = (HttpURLConnection) conn;

                    // totalSize is this connection's Content-Length, while the bytes are read
                    // through localURL.openStream().
                    conn.connect();
                    int totalSize = conn.getContentLength();

                    input = new BufferedInputStream(localURL.openStream(), 8192);

                    int progressSaved = 0;

                    output = new FileOutputStream(outputFile, true);
                    byte data[] = new byte[1024];//定义缓冲区
                    long sum = 0;//定义已读取进度
                    int number = 0;//每次实读项
                    while ((number = input.read(data)) != -1) {
                        sum += number;
                        output.write(data, 0, number);

                        // sum is a long, so sum * 100 cannot overflow for large files; 3,000,000
                        // of 12,000,000 bytes gives 25.
                        progress = (int) (sum * 100 / totalSize);
                        AppLog.logWithTag("UpgradeActivity", "1. 下载进度:" + progress);
                        // && binds tighter than ||, so below 5% every whole step is sent, and
                        // after that only a jump of more than 5 points. Starting from 0, this
                        // sends 1, 2, 3, 4, then 10, 16, 22 and so on.
                        if (progress - progressSaved >= 1 && progress < 5
                                || progress - progressSaved > 5) {
                            progressSaved = progress;
                            AppLog.logWithTag("UpgradeActivity", "2. 更新进度:" + progress);
                            Message msg = handler.obtainMessage();
                            msg.what = 21;
                            msg.arg1 = progress;
                            msg.sendToTarget();
                        }
                    }
                    output.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    // a failed download ends as a failed request; nothing is uploaded
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetUpgrade();
                            showRequestFailed();
                        }
                    });
                    // The finally block still closes both streams before this return.
                    return;
                } finally {
                    IOUtils.closeQuietly(output);
                    IOUtils.closeQuietly(input);
                }

                AppLog.logWithTag("UpgradeActivity", "下载完成");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // resetUpgrade drops the cellular request and sets status -1, so status 4 has
                    // to follow it for the dialog to show the upload text.
                    resetUpgrade();
                    upgradeStatus = 4;
                    dismissWaitDialog();
                    try {
                        Thread.sleep(1000);
                        uploadFirmware();
                    } catch (InterruptedException ignore) {
                        ignore.printStackTrace();
                    }
                } else {
                    // Message 22 makes the handler set status 4 and call resetUpgrade. Its
                    // receiver then moves status 4 to 2 and rejoins the device network, and the
                    // upload starts from the what 3026 reply.
                    handler.sendEmptyMessage(22);
                }
            }
        }).start();
    }

    /**
     * Posts 0% upload progress, then on a worker thread POSTs the firmware as the multipart form
     * field "file" to RequestSender.baseUrl() and blocks until the reply. A 2xx reply leads, after
     * 500 ms, to message 24, which starts installation. Any IOException sends message 25 and shows
     * the upgrade-failed alert, which returns to MainActivity.
     */
    public final void uploadFirmware() {
        //提示上传进度
        Message msg = handler.obtainMessage();
        msg.what = 23;
        msg.arg1 = 0;
        msg.sendToTarget();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    AppLog.logWithTag("UpgradeActivity", "准备上传固件");
                    // fileName must still hold the name set when the update was confirmed.
                    File file = new File(StoragePaths.localBinDir, fileName);

                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", file.getName(), createFileBody(MediaType.parse("application/octet-stream"), file))
                            .build();

                    Request request = new Request.Builder().url(RequestSender.baseUrl()).post(requestBody).build();

                    // execute() blocks this thread, and the request body reports its own progress
                    // as it is written.
                    okhttp3.Response response = getHttpClient().newCall(request).execute();
                    Log.i("UpgradeActivity","mOkHttpClient response:\n" + response.body().string());
                    // The body is read before the status check, so it is logged even on failure. A
                    // non-2xx code becomes an IOException and takes the failure path.
                    if (!response.isSuccessful()) {
                        throw new IOException("upload answered " + response.code());
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(24);

                } catch (IOException exception) {
                    exception.printStackTrace();
                    handler.sendEmptyMessage(25);
                    //上传失败
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlertDialog(getString(R.string.upgrade_fail), new ConfirmDialog.DismissCallback() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    returnToMain();
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Request body that streams the file in 2048-byte reads and reports upload progress as message
     * 23, with the same throttle as the download. contentLength is the file size, so the part is
     * sent with a known length. Read or write errors are rethrown as IOException, so execute() in
     * uploadFirmware fails and its catch runs.
     */
    public RequestBody createFileBody(final MediaType contentType, final File file) {
        return new RequestBody() {

            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try (Source source = Okio.source(file)) {
                    long total = 0;
                    long read;
                    Buffer buffer = new Buffer();
                    long contentLength = contentLength();
                    int progressSaved = 0;
                    while ((read = source.read(buffer, 2048)) != -1) {
                        sink.write(buffer, read);
                        total += read;
                        // total and contentLength are longs; 512,000 of 2,048,000 bytes gives 25.
                        // progressSaved is local to each writeTo call, so if the body is written
                        // again its throttle starts from 0.
                        progress = (int) (total * 100 / contentLength);
                        AppLog.logWithTag("UpgradeActivity", "1. 上传固件:" + progress);
                        if (progress - progressSaved >= 1 && progress < 5
                                || progress - progressSaved > 5) {
                            progressSaved = progress;
                            AppLog.logWithTag("UpgradeActivity", "2. 上传进度:" + progress);
                            Message msg = handler.obtainMessage();
                            msg.what = 23;
                            msg.arg1 = progress;
                            msg.sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // the upload fails rather than send a short body
                    throw new IOException(e);
                }
            }
        };
    }

    /**
     * One client serves the OTA query, the upload and the 3013 request. It is built on first use
     * with 120-second connect, read and write timeouts.
     */
    public final OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)//设置连接超时时间
                    .readTimeout(120, TimeUnit.SECONDS)//设置读取超时时间
                    .writeTimeout(120, TimeUnit.SECONDS)//设置写入超时时间
                    .build();
        }
        return httpClient;
    }

    /**
     * Returns true when the phone reports any Wi-Fi SSID. It reads WifiManager first, and when
     * that name is empty or contains "unknown ssid" it falls back to the active network's extra
     * info. It does not compare the name with the saved ssid. On false it posts a connection alert
     * to the UI thread unless the activity is finishing.
     */
    public final boolean hasSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String SSID = null;
        if (wifiInfo != null && wifiInfo.getSSID() != null) {
            SSID = wifiInfo.getSSID().replace("\"", "");
        }
        if (TextUtils.isEmpty(SSID) || SSID.contains("unknown ssid")) {
            SSID = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.getExtraInfo() != null) {
                    SSID = activeNetwork.getExtraInfo().replace("\"", "");
                }
            }
        }
        if (TextUtils.isEmpty(SSID)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (UpgradeActivity.this.isFinishing()) {
                        return;
                    }
                    dismissAlertDialog();
                    alertDialog = new ConfirmDialog(UpgradeActivity.this, null, UpgradeActivity.this.getString(R.string.connection_3),
                            UpgradeActivity.this.getString(R.string.ok));
                    alertDialog.setCancelable(false);
                    alertDialog.setDismissCallback(null);
                    alertDialog.show();
                }
            });
            return false;
        } else {
            return true;
        }
    }

    /**
     * 重连网络
     */
    public final void reconnectWifi() {
        // Returns without action if ACCESS_FINE_LOCATION is not granted. Otherwise it enables,
        // with disableOthers true, the first saved configuration whose SSID equals the saved ssid,
        // quoted or not. The outcome arrives later as a broadcast in onConnectionChanged; with no
        // match nothing happens.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration configuration : list) {
                AppLog.log("reconnect ssid:" + configuration.SSID + ", devWifi:" + ssid);
                if (configuration.SSID != null && (configuration.SSID.equals(ssid)
                        || configuration.SSID.equals("\"" + ssid + "\""))) {
                    AppLog.log("enable reconnect ssid:" + configuration.SSID);
                    wifiManager.enableNetwork(configuration.networkId, true);
                    break;
                }
            }
        }
    }

    //去重连or重新连接网络
    public final void resetUpgrade() {
        // Closes the progress and wait dialogs, then restores the device link. From API 23 it
        // unregisters the cellular callback, turns auto-connect on, sets status -1 and calls
        // CCKit.register(1). Below that, status is left as the caller set it, Wi-Fi is enabled and
        // a receiver is registered, so onConnectionChanged resumes from that status: 0 after a
        // cancel, 4 after a download.
        dismissProgressDialog();
        dismissWaitDialog();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                if (networkCallback != null) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                    networkCallback = null;
                }
            }
            CCKit.getInstance().setAutoConnect(true);
            upgradeStatus = -1;
            CCKit.getInstance().register(1);
        } else {
            showWaitDialog(getString(R.string.reconnecting_dev));
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            AppLog.logWithTag("UpgradeActivity", "重新连接设备");
            if (receiver == null) {
                receiver = new ConnectionChangeReceiver();
                receiver.setListener(this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                // This receiver also gets Wi-Fi on/off changes, unlike the one registered in
                // onClick.
                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                registerReceiver(receiver, intentFilter);
            }
        }
    }

    //升级失败
    public final void onUpgradeFailed() {
        // The three end methods share one sequence: restore keep-alive, clear the upgrading flag,
        // stop progressRunnable, close all dialogs, delete the downloaded file, and show a result
        // alert whose dismissal returns to MainActivity. Only the message differs. This one runs
        // when progressRunnable sees status 7.
        CCKit.getInstance().setKeepAlive(true);
        CCKit.getInstance().setUpgrading(false);
        //升级失败
        handler.removeCallbacks(progressRunnable);
        this.dismissAlertDialog();
        this.dismissWaitDialog();
        this.dismissProgressDialog();

        File file = new File(StoragePaths.localBinDir, this.fileName);
        if (file.exists()) {
            file.delete();
        }
        showAlertDialog(getString(R.string.upgrade_fail), new ConfirmDialog.DismissCallback() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                returnToMain();
            }
        });
    }

    /**
     * Same end sequence, run from progressRunnable after the five success steps.
     */
    public final void onUpgradeSuccess() {
        CCKit.getInstance().setKeepAlive(true);
        CCKit.getInstance().setUpgrading(false);
        //升级成功
        handler.removeCallbacks(progressRunnable);
        this.dismissAlertDialog();
        this.dismissWaitDialog();
        this.dismissProgressDialog();

        File file = new File(StoragePaths.localBinDir, this.fileName);
        if (file.exists()) {
            file.delete();
        }
        showAlertDialog(getString(R.string.upgrade_suc), new ConfirmDialog.DismissCallback() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                returnToMain();
            }
        });
    }

    /**
     * Same end sequence. It runs when progressRunnable sees status 8 or reaches 100 with no
     * result, and when the download throws.
     */
    public final void showRequestFailed() {
        CCKit.getInstance().setKeepAlive(true);
        CCKit.getInstance().setUpgrading(false);
        //升级失败
        handler.removeCallbacks(progressRunnable);
        this.dismissAlertDialog();
        this.dismissWaitDialog();
        this.dismissProgressDialog();

        File file = new File(StoragePaths.localBinDir, this.fileName);
        if (file.exists()) {
            file.delete();
        }
        showAlertDialog(getString(R.string.upgrade_request_fail), new ConfirmDialog.DismissCallback() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                returnToMain();
            }
        });
    }

    /**
     * Shown only on API 30+ without READ_PHONE_STATE. Confirming requests it with code 10;
     * cancelling does nothing.
     */
    private void requestPhonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.request_telephone_permission),
                    getString(R.string.permission_prohibit), getString(R.string.permission_allow));
            dialog.setCancelable(false);
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onCancel(DialogInterface dialog) {}

                @Override
                public void onConfirm(DialogInterface dialog) {
                    PermissionUtil.requestPermission(UpgradeActivity.this, Manifest.permission.READ_PHONE_STATE, 10);
                }
            });
            dialog.show();
        }
    }

    /**
     * Explanation dialog for WRITE_EXTERNAL_STORAGE. Confirming requests it with code 10;
     * cancelling does nothing.
     */
    private void requestStoragePermission() {
        ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.request_storage_permission),
                getString(R.string.permission_prohibit), getString(R.string.permission_allow));
        dialog.setCancelable(false);
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel(DialogInterface dialog) {}

            @Override
            public void onConfirm(DialogInterface dialog) {
                PermissionUtil.requestPermission(UpgradeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 10);
            }
        });
        dialog.show();
    }

    /**
     * Runs on the looper of the thread that created it. Messages 21 and 23 update download and
     * upload progress, 22 resumes after a download below API 23, and 24 starts installation. The
     * activity is held weakly, and each case casts activityRef.get().
     */
    public static class UpgradeHandler extends Handler {
        public WeakReference activityRef;

        public UpgradeHandler(UpgradeActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 21:
                    ((UpgradeActivity) activityRef.get()).updateProgressDialog(msg.arg1);
                    break;
                case 22:
                    ((UpgradeActivity) activityRef.get()).upgradeStatus = 4;
                    ((UpgradeActivity) activityRef.get()).resetUpgrade();
                    break;
                case 23:
                    ((UpgradeActivity) activityRef.get()).updateProgressDialog(msg.arg1);
                    break;
                // Starts installation: status 5 with progress 0, progressRunnable after one
                // second, auto-connect off, then an async 3013 request. Its callback runs on
                // OkHttp's thread, so it only sets upgradeStatus to 6, 7 or 8 and leaves the UI to
                // the next tick of progressRunnable.
                case 24:
                    ((UpgradeActivity) activityRef.get()).upgradeStatus = 5;
                    ((UpgradeActivity) activityRef.get()).progress = 0;
                    ((UpgradeActivity) activityRef.get()).updateProgressDialog(0);
                    postDelayed(((UpgradeActivity) activityRef.get()).progressRunnable, 1000);
                    //通知开始执行升级
                    CCKit.getInstance().setAutoConnect(false);
                    Request request = new Request.Builder().url(RequestSender.baseUrl() + "/?custom=1&cmd=3013").build();
                    final Call call = ((UpgradeActivity) activityRef.get()).getHttpClient().newCall(request);
                    AppLog.logWithTag("UpgradeActivity", "OkHttp enqueue request(3013)");
                    call.enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                            AppLog.logWithTag("UpgradeActivity", "OkHttp onFailure");
                            ((UpgradeActivity) activityRef.get()).upgradeStatus = 8;
                        }

                        @Override
                        public void onResponse(Call call, okhttp3.Response response) throws IOException {
                            AppLog.log("OkHttp onResponse");
                            final String body = response.body().string();
                            AppLog.logWithTag("UpgradeActivity", "result" + body);
                            // Success is recognised only by the literal <Status>0</Status> in the
                            // body. Anything else, including an empty body, becomes status 7.
                            if (body != null && body.contains("<Status>0</Status>")) {
                                ((UpgradeActivity) activityRef.get()).upgradeStatus = 6;
                            } else {
                                ((UpgradeActivity) activityRef.get()).upgradeStatus = 7;
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Continues the API 23+ flow when the requested transport comes up. It holds the activity
     * weakly and does nothing once the activity is gone.
     */
    public static class UpgradeNetworkCallback extends ConnectivityManager.NetworkCallback {
        public WeakReference activityRef;
        public int networkType;

        public UpgradeNetworkCallback(UpgradeActivity activity, int networkType) {
            this.activityRef = new WeakReference(activity);
            this.networkType = networkType;
        }

        public UpgradeActivity getActivity() {
            return (UpgradeActivity) activityRef.get();
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            if (getActivity() != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                        .getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    // Only a network that has the requested transport is used.
                    if (networkCapabilities != null && networkCapabilities.hasTransport(networkType)) {
                        // bindProcessToNetwork routes the process's new sockets through this
                        // network, so the OTA query below uses it.
                        connectivityManager.bindProcessToNetwork(network);

                        // checking is cleared so the coming OTA reply can open the prompt, and
                        // networkAvailable keeps the 15-second timeout silent.
                        getActivity().checking = false;
                        getActivity().networkAvailable = true;

                        getActivity().handler.removeCallbacks(null);
                        AppLog.logWithTag("UpgradeActivity", "4G网络可用");

                        // Same version-to-endpoint table as the status 1 branch of
                        // onConnectionChanged.
                        if ("1.0.31".equals(getActivity().versionPrefix)) {
                            if (getActivity().versionBuild != -1 && getActivity().versionBuild >= 145) {
                                getActivity().requestOtaInfo("https://ota.vendor.example/dvr11695_cns30/ota");
                            } else {
                                getActivity().requestOtaInfo("https://ota.vendor.example/672/ota");
                            }
                        } else if ("1.0.32".equals(getActivity().versionPrefix)) {
                            getActivity().requestOtaInfo("https://ota.vendor.example/672_variant/ota");
                        } else if ("1.0.49".equals(getActivity().versionPrefix)) {
                            getActivity().requestOtaInfo("https://ota.vendor.example/672_2/ota");
                        } else if ("1.0.30".equals(getActivity().versionPrefix)) {
                            getActivity().requestOtaInfo("https://ota.vendor.example/ota");
                        } else if ("1.0.53".equals(getActivity().versionPrefix)) {
                            getActivity().requestOtaInfo("https://ota.vendor.example/m2121/562");
                        } else {
                            getActivity().requestOtaInfo("https://ota.vendor.example/");
                        }
                    }
                }
            }
        }
    }
}
