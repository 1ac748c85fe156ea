/*
 * Holds one process-wide hub for talking to the camera. init stores the application context and
 * sets up the media folders; the request queue opens lazily and is shared by every screen; the
 * device info, config and status objects are made once and handed out by reference.
 * setDeviceConnected pushes each change to the single StateListener, and register binds or unbinds
 * the process to a Wi-Fi network through ConnectivityManager. init must run before register or
 * DeviceInfo's SSID and password lookups, since both need the stored context and otherwise do
 * nothing or return null.
 */
package com.garvevel.cckit;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.RequestQueue;

import java.util.concurrent.TimeUnit;

import app.util.AppLog;
import app.util.StorageUtil;
import okhttp3.OkHttpClient;

/**
 * The camera kit: the app's media folders, the request queue to the camera, the camera's state
 * (device, config, status) and the phone's binding to the camera's Wi-Fi.
 */
public class CCKit {

    public interface StateListener {
        void onStateChanged();
    }

    /**
     * Created on the first getInstance call; the method is synchronized so two threads cannot make
     * two instances.
     */
    private static CCKit instance;

    private Context context;
    private RequestQueue queue;
    private OkHttpClient okHttpClient;
    private StateListener stateListener;
    /**
     * Final and made with the kit, so every caller gets the same object and sees changes made
     * through it.
     */
    private final DeviceInfo deviceInfo = new DeviceInfo();
    private final DeviceConfig deviceConfig = new DeviceConfig();
    private final DeviceStatus deviceStatus = new DeviceStatus();
    private boolean enabled;
    private boolean connected;
    private boolean autoConnect;
    private boolean keepAlive;
    private boolean settingMode;
    private boolean upgrading;

    public static void init(Application application, String baseDir, String photoDir, String parkingPhotoDir,
                            String videoDir, String cutVideoDir, String binDir) {
        StorageUtil.initMediaDirs(application, baseDir, photoDir, parkingPhotoDir, videoDir, cutVideoDir, binDir);
        getInstance().context = application;
    }

    public static synchronized CCKit getInstance() {
        if (instance == null) {
            instance = new CCKit();
        }
        return instance;
    }

    /** Opens the request queue to the camera (once). */
    public synchronized void start() {
        // The null check makes start idempotent, and synchronized makes sure that concurrent first
        // calls create only one queue.
        if (queue == null) {
            queue = NoHttp.newRequestQueue();
        }
    }

    public <T> void addRequest(int what, Request<T> request, OnResponseListener<T> listener) {
        // Calling start here lets requests be added even when no screen has opened the queue yet.
        start();
        queue.add(what, request, listener);
    }

    public Request<Bitmap> createImageRequest(String url) {
        return NoHttp.createImageRequest(url);
    }

    public void cancelBySign(Object sign) {
        // Before the first request the queue is null, so cancelling is then a no-op.
        if (queue != null) {
            queue.cancelBySign(sign);
        }
    }

    /** Drops the requests still waiting; the queue stays open for the next screen. */
    public void release() {
        if (queue != null) {
            queue.cancelAll();
        }
    }

    public synchronized OkHttpClient getOkHttpClient() {
        // Built on first use and then reused; connect, read and write each time out after 120
        // seconds.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setDeviceConnected(boolean connected) {
        // The listener runs on every call, even when the value did not change, and on whatever
        // thread called this.
        this.connected = connected;
        if (stateListener != null) {
            stateListener.onStateChanged();
        }
    }

    /** Ends the session with the camera: marks it disconnected and unbinds its Wi-Fi. */
    public void disconnect() {
        setDeviceConnected(false);
        register(-1);
    }

    /**
     * 1 binds the process to the camera's Wi-Fi network (so requests go there even while mobile
     * data is on); -1 releases that binding.
     */
    public void register(int state) {
        // Without init the context is null, and bindProcessToNetwork needs API 23, so the call
        // then silently does nothing.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = null;
        if (state == 1) {
            // When several Wi-Fi networks are listed, the last one found wins; when none is found,
            // wifi stays null.
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    wifi = network;
                }
            }
        }
        // A null network removes any binding, so -1, any other value, or 1 with no Wi-Fi network
        // found all unbind the process.
        cm.bindProcessToNetwork(wifi);
    }

    /** The camera's answer to the app's check, with its serial and MAC. */
    public void reportDeviceInfo(String code, String sn, String mac) {
        AppLog.w("CCKit", "device info " + code + " sn:" + sn + " mac:" + mac);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setSettingMode(boolean settingMode) {
        this.settingMode = settingMode;
    }

    public void setUpgrading(boolean upgrading) {
        this.upgrading = upgrading;
    }

    /**
     * Package-private so DeviceInfo can read the stored application context for its preference
     * lookups.
     */
    Context getContext() {
        return context;
    }
}
