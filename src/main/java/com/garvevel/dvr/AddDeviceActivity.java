/*
 * Walks the phone onto a dash camera's Wi-Fi and verifies the camera before opening the live view.
 * onCreate asks for location permission and then, on Android 11 and later, phone-state permission.
 * Once those are granted, checkWifiAndConnect runs on a background thread. It either starts key
 * verification, when the current SSID contains "CAR", or re-enables the last saved camera network
 * with an 8-second TimeoutTask watching for failure. Every device reply reaches responseListener,
 * which chains requests by their what code: 8099, 80999, 3035, 3012, 8015, then 3005 and 3006,
 * after which the SSID is saved and LiveView3Activity starts. The public fields are state shared
 * by these callbacks, and onResume resets most of it each time the screen returns.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import app.util.AppLog;
import util.DeviceInfoStore;
import app.util.NetworkUtil;
import app.util.PermissionUtil;
import app.util.RequestSender;
import app.util.ResponseParser;

import com.garvevel.cckit.CCKit;
import com.garvevel.util.CCAlgo;
import com.garvevel.utils.ConnectionChangeReceiver;
import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import dialog.ConfirmDialog;
import compat.PermissionCheck;
import app.model.JsonResponse;
import data.SessionStore;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Main flow:
 * - request permission
 * - connect wifi if not connected
 * - check if need reconnect to dev wifi
 * - if need to reconnect, start timeout check task, receive wifi state change broadcast to check status
 * - after connected to dev wifi, verify the device key, query version and device info, then open the live view
 */
@SuppressWarnings("deprecation")
public class AddDeviceActivity extends BaseActivity {

    /**
     * Backed by the private "myPref" file, which holds the saved camera SSID, the two model keys
     * written in onCreate, and the status, serial and MAC from the last 8015 reply.
     */
    public SharedPreferences preferences; // keep user last saved wifi
    /**
     * While a check runs, loadingView is visible and helpView hidden; showHelpView reverses that.
     * Both stay null until onCreate finds them, which is why display code tests loadingView for
     * null first.
     */
    public TextView loadingView;

    public TextView helpView;

    /**
     * Counts reconnect tries to savedSsid. checkWifiAndConnect stops trying after 5, and onResume
     * sets this back to 0, so the cap applies per return to the screen.
     */
    public int connectAttempts = 0;
    /**
     * Read once in onCreate and kept in the quoted form WifiInfo.getSSID returns, because
     * saveDevWifi stores the name unstripped; connectToExistingWifi compares it as is with
     * WifiConfiguration.SSID.
     */
    public String savedSsid = null;
    /**
     * Current SSID with quotes removed. It is written on the background thread in
     * checkWifiAndConnect and read later by responseListener to build the fallback key from its
     * last four characters.
     */
    public String currentSsid = null;
    public Handler handler;
    /**
     * At most one TimeoutTask is pending, because scheduleTimeout cancels the previous one before
     * posting a new one on handler.
     */
    public TimeoutTask timeoutTask;
    /**
     * Set by the back button and by the first confirm in showConnectWifiDialog, so Wi-Fi settings
     * open at most once per visit; onResume clears it.
     */
    public boolean userCancelled = false;

    // this receiver could receive wifi state change
    public ConnectionChangeReceiver connectionReceiver;
    public int unusedCount = 0;
    public int unusedIndex = 0;
    public boolean unusedFlag = false;
    /**
     * The one dialog this screen tracks; each new dialog goes through dismissDialogIfShowing
     * first, so a replaced dialog is closed. The permission dialogs are not stored here.
     */
    public ConfirmDialog currentDialog;

    /**
     * True only after the 80999 retry key was accepted, and then the 3012 reply must carry a
     * matching firmware version. Reset in onResume and whenever the 8099 key or the 3035 path
     * succeeds.
     */
    public boolean svwKey = false;


    /**
     * Posted by scheduleTimeout to run 8000 ms later. If it is still uncancelled then, the
     * reconnect counts as failed: help text and the Wi-Fi dialog appear, and the state receiver is
     * unregistered and cleared so a later connectToExistingWifi registers a fresh one. The weak
     * reference lets a finished activity be collected while the task waits in the main queue.
     */
    public static class TimeoutTask implements Runnable {

        public WeakReference activityRef;
        /**
         * Checked in run, so a cancelled task does nothing even if it still reaches the front of
         * the queue.
         */
        public boolean cancelled = false;

        public TimeoutTask(AddDeviceActivity activity) {
            activityRef = new WeakReference(activity);
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            // The handler is on the main looper, so these UI calls and unregisterReceiver are made
            // on the main thread.
            if (!cancelled && activityRef.get() != null && !((AddDeviceActivity) activityRef.get()).isFinishing()) {
                ((AddDeviceActivity) activityRef.get()).showHelpView();
                ((AddDeviceActivity) activityRef.get()).showConnectWifiDialog();
                // Clearing the field after unregistering keeps onStop from unregistering the same
                // receiver a second time.
                if (((AddDeviceActivity) activityRef.get()).connectionReceiver != null) {
                    ((AddDeviceActivity) activityRef.get()).unregisterReceiver(
                            ((AddDeviceActivity) activityRef.get()).connectionReceiver);
                    ((AddDeviceActivity) activityRef.get()).connectionReceiver = null;
                }
            }
        }
    }

    /**
     * One listener serves every device request. The what value given when sending picks the branch
     * below, and each branch sends the next request with this same listener. A code with no
     * branch, such as the 3005 reply, is only logged.
     */
    public OnResponseListener responseListener = new OnResponseListener() {
        // return result handler
        @Override
        public void onStart(int what) {
            AppLog.d("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, Response response) {
            int responseCode = response.getHeaders().getResponseCode();
            String result = (String) response.get();
            AppLog.d("#######AddDevice onSucceed what:" + what + ", responseCode:" + responseCode +
                    ", headResult:" + String.format(Locale.getDefault(),
                    "{响应码:%1$d, 耗时:%2$d毫秒}",
                    responseCode, response.getNetworkMillis()) +
                    ", result:\n" + result);
            // Reply to the first key check, built in checkWifiAndConnect from the "model" key.
            // Status "0" accepts it, and "-256" goes through command 3035 with argument 20. Any
            // other status, or a reply that does not parse, retries with the model_svw key.
            if (what == 8099) {
                JsonResponse resultReturn = ResponseParser.parse(result);
                String code = resultReturn != null ? resultReturn.status : null;
                if (code != null && code.equals("0")) {
                    // default model key accepted
                    svwKey = false;
                    // Before the version query, the session store and the cached firmware version
                    // are cleared so no values from an earlier device remain; the 80999 and 3035
                    // branches repeat the same three steps.
                    SessionStore.clear();
                    CCKit.getInstance().getDeviceInfo().setFirmwareVersion(null);
                    RequestSender.sendCommand(3012, 3012, responseListener);
                } else if (code != null && code.equals("-256")) {
                    RequestSender.sendCommandWithParam(3035, 3035, 20, responseListener);
                } else {
                    // check svw key
                    String keyEnd = currentSsid.substring(currentSsid.length() - 4);
                    String keyInput = preferences.getString("model_svw", "");
                    CCAlgo algo = new CCAlgo();
                    algo.updateKeyForModel(keyInput);
                    // keyEnd holds the last four SSID characters, e.g. "MyCAR_1A2B" gives "1A2B".
                    // It is transformed under the model_svw key and sent as command 8099 again,
                    // but tagged 80999 so its reply lands in the next branch instead of looping
                    // here.
                    RequestSender.sendCommandWithString(80999, 8099,
                            algo.roundTrip(keyEnd),responseListener);
                }

            } else if (what == 80999) {
                // Reply to the retry key: "0" sets svwKey, and "-256" takes the 3035 path as
                // before. Anything else means both keys failed, and only the failure dialog is
                // shown.
                JsonResponse resultReturn = ResponseParser.parse(result);
                String code = resultReturn != null ? resultReturn.status : null;
                if (code != null && code.equals("0")) {
                    // svw key success
                    svwKey = true;
                    SessionStore.clear();
                    CCKit.getInstance().getDeviceInfo().setFirmwareVersion(null);
                    RequestSender.sendCommand(3012, 3012, responseListener);
                } else if (code != null && code.equals("-256")) {
                    RequestSender.sendCommandWithParam(3035, 3035, 20, responseListener);
                } else {
                    // svw key & pass key failed
                    showHelpView();
                    dismissDialogIfShowing();
                    currentDialog = new ConfirmDialog(AddDeviceActivity.this, getString(R.string.device_verify_fail),
                            getString(R.string.ok));
                    currentDialog.show();
                }

            } else if (what == 3035) {
                // The 3035 reply is not inspected; verification goes on as with the default key,
                // including svwKey false.
                svwKey = false;
                SessionStore.clear();
                CCKit.getInstance().getDeviceInfo().setFirmwareVersion(null);
                RequestSender.sendCommand(3012, 3012, responseListener);

            } else if (what == 3012) {
                // check version before send 8015
                JsonResponse resultReturn = ResponseParser.parse(result);
                // The version is stored even when null, so the device info always reflects this
                // reply.
                String versionStr = resultReturn != null ? resultReturn.getVersion() : null;
                CCKit.getInstance().getDeviceInfo().setFirmwareVersion(versionStr);

                AppLog.w("version : " + versionStr + " , isSVWKey : " + svwKey);
                // Only devices accepted through the svw key are restricted by version; with a null
                // version or the default key the chain goes straight on to 8015.
                if (svwKey) {
                    if (versionStr != null) {
                        int point = versionStr.lastIndexOf(".");
                        String versionPrefix = versionStr;
                        if (point != -1) {
                            versionPrefix = versionStr.substring(0, point);
                        }

                        if ("1.0.30".equals(versionPrefix)) {
                            RequestSender.sendCommand(8015, 8015, responseListener);

                        } else {
                            showHelpView();
                            dismissDialogIfShowing();
                            currentDialog = new ConfirmDialog(AddDeviceActivity.this, getString(R.string.device_verify_fail),
                                    getString(R.string.ok));
                            currentDialog.show();
                        }

                    } else {
                        RequestSender.sendCommand(8015, 8015, responseListener);
                    }

                } else {
                    RequestSender.sendCommand(8015, 8015, responseListener);
                }

            } else if (what == 8015) {
                JsonResponse resultReturn = ResponseParser.parse(result);
                String code = resultReturn != null ? resultReturn.status : null;
                // Status, serial and MAC are written on every 8015 reply, even a failing one, with
                // null for any missing value.
                preferences.edit().putString("responseStatus", code)
                        .putString("responseSN", resultReturn != null ? resultReturn.getSn() : null)
                        .putString("responseMacAddr", resultReturn != null ? resultReturn.getMacAddr() : null)
                        .apply();
                if (code != null && code.equals("0")) {

                    String sn = resultReturn.getSn();
                    String mac = resultReturn.getMacAddr();
                    // The serial must be exactly 20 characters and the MAC exactly 17, the length
                    // of six colon-separated hex pairs such as "AA:BB:CC:DD:EE:FF". Otherwise the
                    // pair is reported with code -1 or -2 and the chain stops here.
                    if (sn == null || sn.length() != 20) {
                        CCKit.getInstance().reportDeviceInfo("-1", sn, mac);
                        return;
                    }
                    if (mac == null || mac.length() != 17) {
                        CCKit.getInstance().reportDeviceInfo("-2", sn, mac);
                        return;
                    }

                    // Only a serial and MAC that passed both length checks are saved.
                    DeviceInfoStore.saveDeviceInfo(AddDeviceActivity.this, sn, mac);

                    if (loadingView != null && !isFinishing()) {
                        loadingView.setText(getString(R.string.syncing_time));
                        loadingView.setVisibility(View.VISIBLE);
                        helpView.setVisibility(View.GONE);
                    }
                    // The time-sync and finish requests are sent back to back without waiting;
                    // only the 3006 reply moves the screen on.
                    RequestSender.sendTimeSyncRequest(3005, 3005, responseListener);
                    //保存ssid
                    RequestSender.sendFinishRequest(3006, 3006, responseListener);

                } else {
                    // A non-zero status is reported with code -255, and the chain ends.
                    CCKit.getInstance().reportDeviceInfo("-255", null, null);
                }
            } else if (what == 3006) {
                // The SSID is saved only after the device reports finish, so a failed setup never
                // replaces the remembered network.
                saveDevWifi();
                // Guarded so that a reply arriving after the screen started finishing opens no
                // live view.
                if (!isFinishing()) {
                    Intent intent = new Intent(
                            AddDeviceActivity.this, LiveView3Activity.class);
                    AddDeviceActivity.this.startActivity(intent);
                    AddDeviceActivity.this.finish();
                    CCKit.getInstance().setDeviceConnected(true);
                }
            }
        }

        @Override
        public void onFailed(int what, Response response) {
            // Any failed request, whatever its code, ends the chain and offers the Wi-Fi settings
            // dialog.
            AppLog.w("#######AddDevice onResponseListener Error:" +
                    response.getException().getMessage());
            showHelpView();
            showConnectWifiDialog();
        }

        @Override
        public void onFinish(int what) {
            AppLog.d("onFinish what:" + what);
        }
    };

    public final void clearPendingState() {
        // do nothing
    }

    public final void releasePendingState() {
        // do nothing
    }

    /**
     * Replaces any current dialog with the prompt to join the camera's Wi-Fi. Confirming opens
     * system Wi-Fi settings, at most once until onResume clears userCancelled. Cancelling only
     * shows help.
     */
    public void showConnectWifiDialog() {
        AppLog.d("dialogToWiFiSetting");
        if (!isFinishing()) {
            dismissDialogIfShowing();
            currentDialog = new ConfirmDialog(AddDeviceActivity.this, null, getString(R.string.connect_dev_wifi),
                    getString(R.string.cancel), getString(R.string.ok));
            currentDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showHelpView();
                }

                @Override
                public void onConfirm(DialogInterface dialogInterface) {
                    if (!userCancelled) {
                        userCancelled = true;
                        NetworkUtil.openWifiSettings(AddDeviceActivity.this);
                    }
                }
            });
            currentDialog.show();
        }
    }

    /**
     * Leaves the dialog alone once the activity is finishing.
     */
    public final void dismissDialogIfShowing() {
        if (currentDialog != null && currentDialog.isShowing()) {
            if (!isFinishing()) {
                currentDialog.dismiss();
            }
        }
    }

    /**
     * Any result from an activity started here ends this screen with RESULT_OK, copying the
     * returned extras when there is data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle extras = data.getExtras();
            Intent intent = new Intent();
            intent.putExtras(extras);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        AppLog.d("AddDeviceActivity onCreate");
        // savedSsid is read before anything is written. commit stores the two model keys
        // synchronously, before checkWifiAndConnect reads "model" on its background thread.
        preferences = getSharedPreferences("myPref", MODE_PRIVATE);
        savedSsid = preferences.getString("ssid", null);
        preferences.edit().putString("model", "<model-key>").commit();
        preferences.edit().putString("model_svw", "<model-svw-key>").commit();


        findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the visit cancelled also stops a still-open Wi-Fi dialog from opening
                // settings if it is confirmed.
                userCancelled = true;
                finish();
            }
        });
        loadingView = (TextView) findViewById(R.id.loading);
        helpView = (TextView) findViewById(R.id.help);

        // Starts the permission chain; the Wi-Fi check itself begins from onResume,
        // requestPhonePermission or a permission result.
        requestLocationPermission();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        showHelpView();
        // The dialog goes with the screen, which dismissDialogIfShowing leaves while finishing.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onPermissionResult(this, requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED && "android.permission.ACCESS_FINE_LOCATION"
                    .equals(permissions[i])) {
                requestPhonePermission();
                break;
            } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED && "android.permission.READ_PHONE_STATE"
                    .equals(permissions[i])) {
                checkWifiAndConnect();
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return, including from Wi-Fi settings or the app settings page, so
        // per-visit state is reset and the check starts again. Below Android 11, phone-state
        // permission is not required.
        userCancelled = false;
        svwKey = false;
        dismissDialogIfShowing();
        clearPendingState();
        connectAttempts = 0;
        if (PermissionUtil.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION") &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                        PermissionUtil.hasPermission(this, "android.permission.READ_PHONE_STATE"))) {
            checkWifiAndConnect();
        }
    }

    @Override
    public void onStop() {
        // unregisterReceiver throws when the receiver is not registered; here the exception is
        // only printed.
        super.onStop();
        releasePendingState();
        if (connectionReceiver != null) {
            try {
                unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The null check covers calls made before onCreate has found the views.
     */
    public final void showHelpView() {
        if (loadingView != null && !isFinishing()) {
            loadingView.setVisibility(View.GONE);
            helpView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The handler uses the main looper, so this can be called from checkWifiAndConnect's
     * background thread and the task still runs on the main thread.
     */
    public final void scheduleTimeout() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
            handler.removeCallbacks(timeoutTask);
        }
        timeoutTask = new TimeoutTask(this);
        handler.postDelayed(timeoutTask, 8000);
    }

    /**
     * Shows the verifying text, then decides on a background thread between starting verification,
     * reconnecting to the saved network or asking the user to pick a Wi-Fi.
     */
    public final void checkWifiAndConnect() {
        if (loadingView != null && !isFinishing()) {
            loadingView.setText(getString(R.string.device_verifying));
            loadingView.setVisibility(View.VISIBLE);
            helpView.setVisibility(View.GONE);
        }

        // The work runs on a new thread and its Boolean is delivered on the main thread, where
        // false shows help and the Wi-Fi dialog. Paths that return without emitting, or that only
        // complete, leave the screen as it is.
        rx.Observable.create(new Observable.OnSubscribe<Boolean>() {

                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        if (NetworkUtil.isConnectedToRouter(AddDeviceActivity.this)) {
                            // Without location permission it returns with nothing emitted.
                            if (PermissionCheck.check(AddDeviceActivity.this, "android.permission.ACCESS_FINE_LOCATION")
                                    == PackageManager.PERMISSION_DENIED) {
                                return;
                            }

                            CCKit.getInstance().register(1);

                            WifiManager manager = (WifiManager) getApplicationContext()
                                    .getSystemService(Context.WIFI_SERVICE);
                            WifiInfo connectionInfo = manager.getConnectionInfo();
                            if (connectionInfo != null && connectionInfo.getSSID() != null) {
                                // WifiInfo.getSSID wraps the name in quotes; stripping them gives
                                // the bare name tested below.
                                currentSsid = connectionInfo.getSSID().replace("\"", "");
                            }
                            // Android reports "<unknown ssid>" when it withholds the name, for
                            // instance without location access. The dialog then leads to this
                            // app's system settings page, and nothing is emitted.
                            if (TextUtils.isEmpty(currentSsid) || currentSsid.contains("unknown ssid")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) {
                                            dismissDialogIfShowing();
                                            currentDialog = new ConfirmDialog(
                                                    AddDeviceActivity.this, null, AddDeviceActivity.this.getString(R.string.connection_3),
                                                    AddDeviceActivity.this.getString(R.string.cancel),
                                                    AddDeviceActivity.this.getString(R.string.ok));
                                            currentDialog.setCancelable(false);
                                            currentDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                }

                                                @Override
                                                public void onConfirm(DialogInterface dialog) {
                                                    Intent localIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                    localIntent.setData(Uri.fromParts("package",
                                                            AddDeviceActivity.this.getPackageName(), null));
                                                    AddDeviceActivity.this.startActivity(localIntent);
                                                }
                                            });
                                            currentDialog.show();
                                        }
                                    }
                                });
                                return;
                            } else {
                                AppLog.d("currentWifi:" + currentSsid + ", devWifi:" + savedSsid);
                                // A name containing CAR counts as a camera network. The first key
                                // check starts at once, with the last four characters transformed
                                // under the "model" key, and true is emitted so no dialog appears.
                                if (currentSsid.contains("CAR")) {
                                    AppLog.i("1, startup");

                                    String keyEnd = currentSsid.substring(currentSsid.length() - 4);
                                    String keyInput = preferences.getString("model", "");
                                    CCAlgo algo = new CCAlgo();
                                    algo.updateKeyForModel(keyInput);
                                    RequestSender.sendCommandWithString(8099, 8099,
                                            algo.roundTrip(keyEnd), responseListener);

                                    subscriber.onNext(true);
                                    // Sends an unrelated internet request whose outcome is only
                                    // logged.
                                    requestInternetAccess();
                                    return;
                                }
                            }

                        }

                        // Reached when the phone is not on a router network or the SSID lacks CAR.
                        // With a saved SSID, up to 5 reconnects per visit are tried; e.g. the
                        // sixth call since onResume skips straight to false.
                        if (savedSsid != null) {
                            AppLog.d("2, connectToExistWiFi:" + savedSsid);
                            if (connectAttempts < 5) {
                                connectAttempts++;
                                // On a match, only completion is signalled, so the outcome is left
                                // to the TimeoutTask and the state receiver.
                                if (connectToExistingWifi(AddDeviceActivity.this, savedSsid)) {
                                    // send timeout check
                                    scheduleTimeout();
                                    subscriber.onCompleted();
                                    return;
                                }
                            }
                            subscriber.onNext(false);
                        } else {
                            AppLog.w("3, toWiFiSetting");
                            subscriber.onNext(false);
                        }
                    }
                }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        if (!success) {
                            showHelpView();
                            showConnectWifiDialog();
                        }
                    }
                });
    }

    /**
     * Looks for a saved network whose SSID equals targetSsid exactly, quotes included, and enables
     * it with disableOthers set. Returns true as soon as one matches, whatever enableNetwork
     * returns, and false when the list is null or nothing matches.
     */
    public static boolean connectToExistingWifi(Context context, String targetSsid) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        AppLog.d("connectToExistWiFi setWifiEnabled:" + wifiManager.isWifiEnabled());
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        AppLog.d("configs length:" + (configs != null ? configs.size() : null));
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.SSID != null && config.SSID.equals(targetSsid)) {
                    AppLog.d("-->enable reconnect ssid:" + config.SSID);
                    // register receiver to get wifi state
                    if (context instanceof AddDeviceActivity) {
                        AddDeviceActivity activity = (AddDeviceActivity) context;
                        // Registered only once, so repeated attempts share one receiver until
                        // TimeoutTask or onStop clears it.
                        if (activity.connectionReceiver == null) {
                            activity.connectionReceiver = new ConnectionChangeReceiver(context, targetSsid);
                            activity.registerReceiver(activity.connectionReceiver,
                                    new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                        }
                    }

                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        wifiManager.enableNetwork(config.networkId, true);
                        return true;
                    } else {
                        wifiManager.enableNetwork(config.networkId, true);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Cancels and dequeues the pending TimeoutTask; it does nothing before scheduleTimeout has
     * run.
     */
    public final void cancelTimeout() {
        if (handler != null && timeoutTask != null) {
            AppLog.d("removeTimeout cancel");
            timeoutTask.cancel();
            handler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Sends a GET for a public web page through CCKit's shared OkHttp client, asynchronously. Both
     * outcomes are only logged, and nothing in the flow waits for them.
     */
    public final void requestInternetAccess() {
        try {
            Request request = new Request.Builder()
                    .url("http://www.baidu.com").build();

            CCKit.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("AddDevice", "mOkHttpClient onFailure:\n" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    String str = response.body().string();
                    Log.e("AddDevice", "mOkHttpClient onResponse:\n" + str);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the SSID as returned, quotes included, matching the form connectToExistingWifi
     * compares with saved configurations; nothing is written when no name is available.
     */
    public final void saveDevWifi() {
        WifiManager manager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = manager.getConnectionInfo();
        String ssid = null;
        if (connectionInfo != null && connectionInfo.getSSID() != null) {
            ssid = connectionInfo.getSSID();
        }
        if (!TextUtils.isEmpty(ssid)) {
            AppLog.d("saveDevWifi SSID:" + ssid);
            preferences.edit().putString("ssid", ssid).apply();
        }
    }

    // first: request location
    public final void requestLocationPermission() {
        // The dialog is made non-cancelable. Prohibit does nothing, leaving the screen waiting,
        // and allow sends request code 10, whose answer arrives in onRequestPermissionsResult.
        if (!PermissionUtil.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
            ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.request_location_permission),
                    getString(R.string.permission_prohibit), getString(R.string.permission_allow));
            dialog.setCancelable(false);
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    PermissionUtil.requestPermission(AddDeviceActivity.this,
                            "android.permission.ACCESS_FINE_LOCATION", 10);
                }
            });
            dialog.show();

        } else {
            requestPhonePermission();
        }
    }

    // second: after location request then request phone permission
    public final void requestPhonePermission() {
        // for android 11:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                !PermissionUtil.hasPermission(this, "android.permission.READ_PHONE_STATE")) {
            // Same pattern as the location dialog. This step is skipped below Android 11 or when
            // the permission is already held.
            ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.request_telephone_permission),
                    getString(R.string.permission_prohibit), getString(R.string.permission_allow));
            dialog.setCancelable(false);
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }

                @Override
                public void onConfirm(DialogInterface dialog) {
                    PermissionUtil.requestPermission(AddDeviceActivity.this,
                            "android.permission.READ_PHONE_STATE", 10);
                }
            });
            dialog.show();
        } else if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            // Before the screen is resumed (onCreate, a permission result) onResume starts the check.
            checkWifiAndConnect();
        }
    }
}
