/*
 * Settings screen for a connected device: it sends numbered commands through RequestSender and
 * mirrors the replies in switches, labels and option lists. onCreate reads the firmware version
 * and builds the views. Each onResume shows a progress dialog and sends 3016, and that reply
 * starts initDevice, which sends four queries; their replies fill the fields, the option lists and
 * the hidden rows. Switch taps send the opposite value and flip the local flag only when the reply
 * succeeds. List settings open VideoSettingActivity and get the chosen index back in
 * onActivityResult. Back and the left button run a save chain that ends by finishing the activity,
 * and one listener dispatches every reply by its what code.
 */
package com.garvevel.dvr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvevel.cckit.CCKit;
import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import app.media.list.LockStateListener;

import app.util.AppLog;
import app.util.PasswordCipher;
import app.util.RequestSender;

import app.download.HeartbeatClient;
import app.util.ResponseParser;

import startup.AppInitializer;

import dialog.ConfirmDialog;
import dialog.LoadingDialog;

import app.model.JsonResponse;
import model.OptionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fields are public and mutable, and they are shared by the reply listener, the click handler
 * and onActivityResult, all of which run on the UI thread apart from the delayed close in case 1.
 */
public class EditDeviceActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set only after a successful 3011 reply and cleared by the next 3031 reply, so the
	 * setting_suc toast shows once after a reset rather than on every reload.
	 */
	public boolean showSaveResult = false;
	
    public TextView toolbarTitle;
    public RelativeLayout otaLayout;
    public LinearLayout delayShutdownLayout;//延时关机布局
    public LinearLayout volumeControlLayout;//音量控制布局
    public RelativeLayout voiceLayout;//语音提示布局
    public LinearLayout vinLayout;//vin布局
    public RelativeLayout gsensorLayout;
    public LinearLayout connectionLayout;
    public LinearLayout drivingLayout;
    public RelativeLayout audioPowerOffLayout;
    public ImageButton audioButton = null;
    public ImageButton gsensorButton = null;
    public ImageButton allocationSpaceButton = null;
    public ImageButton hdrButton = null;
    public ImageButton wifiButton = null;
    public ImageButton resolutionButton = null;
    public ImageButton formatButton = null;
    public ImageButton resetButton = null;
    public ImageButton otaButton = null;
    public ImageButton deviceInfoButton = null;
    public ImageButton aboutButton = null;
    public ImageButton movieSectionButton = null;//视频时长设置
    public ImageButton delayShutdownButton = null;//延时关机
    public ImageButton volumeControlButton = null;//音量控制
    public ImageButton voiceButton = null;//语音切换
    public ImageButton vinButton = null;//设置vin
    public ImageButton connectionButton = null;
    public ImageButton audioPowerOffButton = null;
    public ImageButton drivingGsensorButton = null;
    public ImageButton parkingGsensorButton = null;
    public TextView formatText;

    public TextView currentGsensorText = null;
    public TextView currentSectionText = null;
    public TextView currentResolutionText = null;
    public TextView currentDelayShutdownText = null;//当前延时关机文本
    public TextView currentVolumeControlText = null;//当前音量控制文本
    public TextView currentVinText = null;//vin文本
    public TextView currentDrivingGsensorText = null;
    public TextView currentParkingGsensorText = null;

    /**
     * Local copies of on/off settings. Each is set from the 3014 reply and flipped only when its
     * toggle command's reply contains status 0; onClick always sends the opposite of the current
     * value.
     */
    public boolean audioEnabled = false;
    public boolean hdrEnabled = false;
    public boolean allocationSpaceEnabled = false;
    public boolean gsensorTriggered = false;
    public boolean voiceEnabled = false;//语音开关
    public boolean audioPowerOffEnabled = false;
    /**
     * Filled from the 3029 reply. After that reply wifiPassword holds the PasswordCipher form, and
     * that form is what the Wi-Fi button passes to ModifyPasswordActivity as curPassword.
     */
    public String wifiSsid = "";
    public String wifiPassword = "";
    /**
     * Raw resolution name taken from key 2002 of the 3014 reply; the 3030 handler compares it,
     * ignoring case, with item names to find resolutionIndex.
     */
    public String currentResolution = "";
    //分辨率数组下标
    public int resolutionIndex = 0;
    //视频时长数组下标
    public int videoCycleIndex = 0;
    /**
     * These indices are positions in the matching option lists. They come from the 3014 reply or
     * from onActivityResult, and a label is shown only when the index is smaller than the list
     * size.
     */
    public int drivingGsensorIndex = 0;
    public int parkingGsensorIndex = 0;//停车gsensor用到
    //延时关机数组下标
    public int delayShutdownIndex = 0;
    //音量控制数组下标
    public int volumeControlIndex = 0;
    public String vin = "";//vin

    //分辨率数组
    public ArrayList<String> resolutionOptions = new ArrayList<>();
    //视频时长数组
    public ArrayList<String> videoCycleOptions = new ArrayList<>();
    /**
     * Option lists hold display labels and are rebuilt from scratch on each 3031 reply (3030 for
     * resolution); they are passed to VideoSettingActivity as the "list" extra.
     */
    public ArrayList<String> drivingGsensorOptions = new ArrayList<>();
    public ArrayList<String> parkingGsensorOptions = new ArrayList<>();
    //延时关机数组
    public ArrayList<String> delayShutdownOptions = new ArrayList<>();
    //音量控制数组
    public ArrayList<String> volumeControlOptions = new ArrayList<>();

    public final int defaultCount = 10;
    /**
     * Created lazily by showProgressDialog and then reused for every later wait, with its message
     * changed between uses.
     */
    public LoadingDialog progressDialog;
    /**
     * Read from the "version" intent extra in readVersionFromIntent. When the extra is absent it
     * stays null, and initViews then skips its version-based row switch.
     */
    public String firmwareVersion = null;
    /**
     * True when the version without its last dotted part is 1.0.31, 1.0.32 or 1.0.49. It only
     * chooses TF-card or SD-card wording for formatting.
     */
    public boolean tfCard = false;

    /**
     * Must run after readVersionFromIntent, because it reads firmwareVersion and tfCard. The
     * optional rows start hidden; all but the VIN row can be shown later, either by the version
     * check below or by the 3014 and 3031 reply handlers.
     */
    private void initViews() {
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.setting_title));
        findViewById(R.id.left_btn).setOnClickListener(this);

        findViewById(R.id.layout_hdr).setVisibility(View.VISIBLE);

        otaLayout = findViewById(R.id.layout_ota);
        delayShutdownLayout = findViewById(R.id.delay_shutdown_layout);
        delayShutdownLayout.setVisibility(View.GONE);
        volumeControlLayout = findViewById(R.id.volume_control_layout);
        volumeControlLayout.setVisibility(View.GONE);
        voiceLayout = findViewById(R.id.voice_layout);
        voiceLayout.setVisibility(View.GONE);
        vinLayout = findViewById(R.id.vin_layout);
        vinLayout.setVisibility(View.GONE);
        gsensorLayout = findViewById(R.id.gsensor_layout);
        connectionLayout = findViewById(R.id.connection_layout);
        connectionLayout.setVisibility(View.GONE);
        drivingLayout = findViewById(R.id.driving_layout);
        drivingLayout.setVisibility(View.GONE);
        audioPowerOffLayout = findViewById(R.id.audio_power_off_layout);
        audioPowerOffLayout.setVisibility(View.GONE);

        if (firmwareVersion != null) {
            if ((firmwareVersion.contains("1.0.31") && ResponseParser.compareVersion(firmwareVersion, "1.0.31.145") >= 0)
                    || firmwareVersion.startsWith("1.0.53")) {
                gsensorLayout.setVisibility(View.GONE);
                drivingLayout.setVisibility(View.VISIBLE);
            }
        }

        audioButton = findViewById(R.id.audio_btn);
        gsensorButton = findViewById(R.id.gsensor_btn);
        allocationSpaceButton = findViewById(R.id.allocation_space_btn);
        hdrButton = findViewById(R.id.hdr_btn);
        wifiButton = findViewById(R.id.wifi_btn);
        resolutionButton = findViewById(R.id.resolution_btn);
        formatButton = findViewById(R.id.format_btn);
        resetButton = findViewById(R.id.reset_btn);
        otaButton = findViewById(R.id.ota_btn);
        deviceInfoButton = findViewById(R.id.device_info_btn);
        aboutButton = findViewById(R.id.about_btn);
        movieSectionButton = findViewById(R.id.movie_section_btn);
        delayShutdownButton = findViewById(R.id.delay_shutdown_btn);
        volumeControlButton = findViewById(R.id.volume_control_btn);
        voiceButton = findViewById(R.id.voice_btn);
        vinButton = findViewById(R.id.vin_btn);
        connectionButton = findViewById(R.id.connection_btn);
        audioPowerOffButton = findViewById(R.id.audio_powerOff_btn);
        drivingGsensorButton = findViewById(R.id.driving_gsensor_btn);
        parkingGsensorButton = findViewById(R.id.parking_gsensor_btn);
        formatText = findViewById(R.id.format_tv);
        if (tfCard) {
            formatText.setText(R.string.format_tf_card);
        } else {
            formatText.setText(R.string.format_sd_card);
        }

        currentGsensorText = findViewById(R.id.cur_gsensor_tv);
        currentSectionText = findViewById(R.id.cur_section_tv);
        currentResolutionText = findViewById(R.id.cur_resolution_tv);
        currentDelayShutdownText=findViewById(R.id.cur_delay_shutdown);
        currentVolumeControlText=findViewById(R.id.cur_volume_control);
        currentVinText=findViewById(R.id.cur_vin);
        currentDrivingGsensorText = findViewById(R.id.cur_driving_gsensor_tv);
        currentParkingGsensorText = findViewById(R.id.cur_parking_gsensor_tv);

        audioButton.setOnClickListener(this);
        gsensorButton.setOnClickListener(this);
        allocationSpaceButton.setOnClickListener(this);
        hdrButton.setOnClickListener(this);
        wifiButton.setOnClickListener(this);
        resolutionButton.setOnClickListener(this);
        formatButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        otaButton.setOnClickListener(this);
        deviceInfoButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        movieSectionButton.setOnClickListener(this);
        delayShutdownButton.setOnClickListener(this);
        volumeControlButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        vinButton.setOnClickListener(this);
        connectionButton.setOnClickListener(this);
        audioPowerOffButton.setOnClickListener(this);
        drivingGsensorButton.setOnClickListener(this);
        parkingGsensorButton.setOnClickListener(this);

        // Eight tap targets pick a photo count (10, 20, 30, 40) or a video count (5, 10, 15, 20);
        // onClick maps each one to setPhotoNumber or setVideoNumber.
        LinearLayout layout_p10 = findViewById(R.id.layout_p10);
        LinearLayout layout_p20 = findViewById(R.id.layout_p20);
        LinearLayout layout_p30 = findViewById(R.id.layout_p30);
        LinearLayout layout_p40 = findViewById(R.id.layout_p40);
        LinearLayout layout_v5 = findViewById(R.id.layout_v5);
        LinearLayout layout_v10 = findViewById(R.id.layout_v10);
        LinearLayout layout_v15 = findViewById(R.id.layout_v15);
        LinearLayout layout_v20 = findViewById(R.id.layout_v20);

        layout_p10.setOnClickListener(this);
        layout_p20.setOnClickListener(this);
        layout_p30.setOnClickListener(this);
        layout_p40.setOnClickListener(this);

        layout_v5.setOnClickListener(this);
        layout_v10.setOnClickListener(this);
        layout_v15.setOnClickListener(this);
        layout_v20.setOnClickListener(this);

        // The check-mark icons must be looked up before the stored counts are applied below,
        // because setVideoNumber and setPhotoNumber change their visibility.
        v5Icon = findViewById(R.id.iv_v5);
        v10Icon = findViewById(R.id.iv_v10);
        v15Icon = findViewById(R.id.iv_v15);
        v20Icon = findViewById(R.id.iv_v20);

        p10Icon = findViewById(R.id.iv_p10);
        p20Icon = findViewById(R.id.iv_p20);
        p30Icon = findViewById(R.id.iv_p30);
        p40Icon = findViewById(R.id.iv_p40);

        // The counts persist in the "edit_device" preferences and default to 10 videos and 20
        // photos. A stored value outside the allowed set makes the setter return early, so the
        // icons keep their layout state.
        SharedPreferences sharedPreferences = getSharedPreferences("edit_device", MODE_PRIVATE);
        int videoNumber = sharedPreferences.getInt("video_number", 10);
        int photoNumber = sharedPreferences.getInt("photo_number", 20);
        setVideoNumber(videoNumber);
        setPhotoNumber(photoNumber);
    }

    /**
     * One listener serves every command this screen sends. The cases for 10 and 1 show that it
     * switches on the first argument given to RequestSender, not on the command number. For
     * example, saveSettings sends command 3021 under what 10.
     */
    public OnResponseListener responseListener = new OnResponseListener() {
        @Override
        public void onStart(int what) {
            AppLog.debug("onStart what:" + what);
        }

        @Override
        public void onSucceed(int what, Response response) {
            int responseCode = response.getHeaders().getResponseCode();
            String result = (String) response.get();
            String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}",
                    responseCode, response.getNetworkMillis());
            // Every body except the one for what 3029 is logged in two halves split at len / 2. A
            // 101-character body logs characters 0–49 first, then 50–100.
            int len = result.length();
            if (what == 3029) {
                // the Wi-Fi query reply holds the password, so its body is not logged
                AppLog.debug("EditDevice onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult);
            } else {
                AppLog.debug("EditDevice onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult
                        + ", result:\n" + result.substring(0, len / 2));
                AppLog.debug("result : " + result.substring(len / 2));
            }
            // This is the status of the parsed JSON reply and stays null when parsing returns
            // null. Several cases below instead search the raw text for a Status element.
            String errorCode = null;
            JsonResponse jsonResponse = ResponseParser.parse(result);
            if (jsonResponse != null) {
                errorCode = jsonResponse.status;
            }
            // Only the 3016 reply takes this recovery path. Because 3016 is re-sent under the same
            // what, each later -22 or -256 reply repeats the sequence.
            if (errorCode != null && !errorCode.equals("0")
                    && (errorCode.equals("-22") || errorCode.equals("-256")) && what == 3016) {
                // on error -22/-256 send 3035 and 2001, then retry 3016
                RequestSender.sendCommand(3035, 3035, responseListener);

                RequestSender.sendCommandWithParam(2001, 2001,
                        0, responseListener);

                RequestSender.sendCommand(3016, 3016, responseListener);
                return;
            }

            switch (what) {
                // Last step of the save chain (saveSettings, then what 10, then what 1). After a
                // 500 ms pause on a background thread, the UI thread dismisses the saving dialog
                // and closes the screen, but only if the dialog is still showing and the activity
                // is not already finishing.
                case 1: {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                            finish();
                                        }
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;
                // Reply to the 3021 command sent by saveSettings. It sends command 2001 with value
                // 1 under what 1, and that reply closes the screen.
                case 10:
                    RequestSender.sendCommandWithParam(1, 2001, 1, responseListener);
                    break;
                // Toggle replies flip the local flag only when the text contains status 0. The
                // switch is redrawn either way, so a rejected change leaves it showing the old
                // state.
                case 2007:
                    if (result.contains("<Status>0</Status>")) {
                        audioEnabled = !audioEnabled;
                    }
                    setSwitchBackground(audioButton, audioEnabled);
                    break;
                case 2004:
                    if (result.contains("<Status>0</Status>")) {
                        hdrEnabled = !hdrEnabled;
                    }
                    setSwitchBackground(hdrButton, hdrEnabled);
                    break;

                case 2011:
                    if (result.contains("<Status>0</Status>")) {
                        gsensorTriggered = !gsensorTriggered;
                    }
                    setSwitchBackground(gsensorButton, gsensorTriggered);
                    break;
                case 8023:
                    if (result.contains("<Status>0</Status>")) {
                        allocationSpaceEnabled = !allocationSpaceEnabled;
                    }
                    setSwitchBackground(allocationSpaceButton, allocationSpaceEnabled);
                    break;
                // Reply to the format command. Status 0 shows format_suc, sends 3021 and returns;
                // -52 and -63 each get a card-specific message chosen by tfCard, and any other
                // status reports format_fail.
                case 3010: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (result.contains("<Status>0</Status>")) {
                        Toast.makeText(EditDeviceActivity.this, getString(R.string.format_suc), Toast.LENGTH_SHORT).show();
                        RequestSender.sendCommand(3021, 3021, responseListener);
                        return;
                    }
                    else if (result.contains("<Status>-52</Status>")) {
                        if (tfCard) {
                            Toast.makeText(EditDeviceActivity.this, getString(R.string.tf_card_removed), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(EditDeviceActivity.this, getString(R.string.sd_card_removed), Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (result.contains("<Status>-63</Status>")) {
                        if (tfCard) {
                            Toast.makeText(EditDeviceActivity.this, getString(R.string.tf_card_locked), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(EditDeviceActivity.this, getString(R.string.sd_card_locked), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(EditDeviceActivity.this, getString(R.string.format_fail), Toast.LENGTH_LONG).show();
                    }
                }
                break;

                // Reply to the reset command from the reset dialog. On status 0 it marks
                // showSaveResult, sends 3021 and reloads everything through initDevice, and the
                // dialog stays up until the 3031 reply dismisses it. Any other status closes the
                // dialog and reports setting_fail.
                case 3011:
                    if (result.contains("<Status>0</Status>")) {
                        showSaveResult = true;
                        RequestSender.sendCommand(3021, 3021, responseListener);
                        initDevice();
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(EditDeviceActivity.this, getString(R.string.setting_fail), Toast.LENGTH_LONG).show();
                    }
                    break;

                // The 3016 reply arrives both from onResume and from the recovery above; any reply
                // that does not carry -22 or -256 starts the full reload.
                case 3016:
                    initDevice();
                    break;

                // The reply holds one key/value pair per setting. Switch values are compared with
                // "1" and list settings are parsed as integer indices. Keys 8030, 8026, 8027 and
                // 3050 also reveal their rows, so a device that omits a key keeps that row hidden,
                // and unknown keys are skipped.
                case 3014:{
                    List<JsonResponse> list=ResponseParser.parseList(result);
                    for (JsonResponse setting:list) {
                        switch (setting.getKey()){
                            case "2004":
                            {
                                hdrEnabled=setting.getValue().equals("1");
                                setSwitchBackground(hdrButton, hdrEnabled);
                            }
                            break;
                            case "2002":
                            {
                                currentResolution=setting.getValue();
                            }
                            break;
                            case "2003":{
                                videoCycleIndex=Integer.parseInt(setting.getValue());
                            }
                            break;
                            // Key 2011 feeds both the driving G-sensor index and the single
                            // G-sensor switch, which is on for any value other than "0". For
                            // example, "3" gives index 3 and an on switch.
                            case "2011":{
                                drivingGsensorIndex=Integer.parseInt(setting.getValue());
                                gsensorTriggered=!setting.getValue().equals("0");
                                setSwitchBackground(gsensorButton, gsensorTriggered);
                            }
                            break;
                            case "2007":
                            {
                                audioEnabled=setting.getValue().equals("1");
                                setSwitchBackground(audioButton,audioEnabled);
                            }
                            break;
                            case "8005":
                            {
                                parkingGsensorIndex=Integer.parseInt(setting.getValue());
                            }
                            break;
                            case "8030":
                            {
                                voiceEnabled=setting.getValue().equals("1");
                                setSwitchBackground(voiceButton,voiceEnabled);
                                voiceLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                            case "8026":{
                                delayShutdownIndex=Integer.parseInt(setting.getValue());
                                delayShutdownLayout.setVisibility(View.VISIBLE);

                            }
                            break;
                            case "8027":{
                                volumeControlIndex=Integer.parseInt(setting.getValue());
                                volumeControlLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                            case "3050":{
                                audioPowerOffEnabled=setting.getValue().equals("1");
                                setSwitchBackground(audioPowerOffButton,audioPowerOffEnabled);
                                audioPowerOffLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                            case "8023":{
                                allocationSpaceEnabled=setting.getValue().equals("1");
                                setSwitchBackground(allocationSpaceButton, allocationSpaceEnabled);
                            }
                            break;
                        }
                    }
                }
                break;

                // The password is replaced by its PasswordCipher form and written under "password"
                // in the "editDevice" preferences, a file separate from the "edit_device" one that
                // holds the counts. A null password leaves the preferences untouched.
                case 3029: {
                    wifiSsid = jsonResponse.getWifiSsid();
                    wifiPassword = jsonResponse.getWifiPassword();
                    if (wifiPassword != null) {
                        try {
                            wifiPassword = PasswordCipher.encrypt(wifiPassword);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        SharedPreferences.Editor editor = EditDeviceActivity.this.getSharedPreferences("editDevice", Context.MODE_PRIVATE).edit();
                        editor.putString("password", wifiPassword);
                        editor.apply();
                    }
                }
                break;

                // Builds resolutionOptions from item labels and sets resolutionIndex to the last
                // item whose name matches currentResolution, ignoring case. It therefore depends
                // on the 3014 reply, whose query initDevice sends earlier, having set
                // currentResolution. With no match the old index stays, and an index past the end
                // shows null text.
                case 3030: {
                    List<JsonResponse> options = ResponseParser.parseItemList(result);
                    resolutionOptions.clear();
                    for (int index = 0; index < options.size(); index++) {
                        if(options.get(index).getName().equalsIgnoreCase(currentResolution)) {
                            resolutionIndex = index;
                        }
                        resolutionOptions.add(options.get(index).getLabel());
                    }

                    currentResolutionText.setText(resolutionIndex < resolutionOptions.size()
                            ? resolutionOptions.get(resolutionIndex) : null);
                }
                break;

                // Reply to the "all" options query, the last request of initDevice.
                // ResponseParser.parseResult fills the CCKit device config, and each option group
                // becomes localized labels through the shared options list, which is cleared after
                // every copy so groups do not mix. Values that match no case add no label, and
                // each current label is shown only when its index fits the new list.
                case 3031: {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Cleared before parsing so that the connection row below appears only when
                    // the parsed config sets this flag.
                    CCKit.getInstance().getDeviceConfig().hotspotSupported = false;

                    ResponseParser.parseResult(result);

                    List<String> options = new ArrayList<>();
                    List<OptionItem> optionItems = CCKit.getInstance().getDeviceConfig().getMovieSectionOptions();
                    if (optionItems != null) {
                        for (OptionItem optionItem : optionItems) {
                            // "OFF" entries get no label, and each one lowers videoCycleIndex by
                            // one (never below 0) to match the shorter list. For [OFF, 1MIN, 3MIN]
                            // with device index 2, the list becomes [1 min, 3 min] and index 1
                            // shows 3 min.
                            switch (optionItem.getValue()) {
                                case "OFF":
                                    if (videoCycleIndex > 0) {
                                        --videoCycleIndex;
                                    }
                                    break;

                                case "1MIN":
                                    options.add(getString(R.string.recordmode_1min));
                                    break;

                                case "3MIN":
                                    options.add(getString(R.string.recordmode_3min));
                                    break;

                                case "5MIN":
                                    options.add(getString(R.string.recordmode_5min));
                                    break;

                                case "10MIN":
                                    options.add(getString(R.string.recordmode_10min));
                                    break;
                            }
                        }
                        videoCycleOptions.clear();
                        videoCycleOptions.addAll(options);
                        options.clear();

                        if(videoCycleOptions.size()>videoCycleIndex) {
                            currentSectionText.setText(videoCycleOptions.get(videoCycleIndex));
                        }
                    }

                    optionItems = CCKit.getInstance().getDeviceConfig().getDrivingGsensorOptions();
                    if (optionItems != null) {
                        for (OptionItem optionItem : optionItems) {
                            switch (optionItem.getValue()) {
                                case "HIGH":
                                    options.add(getString(R.string.setting_gsensor_high));
                                    break;

                                case "MED":
                                    options.add(getString(R.string.setting_gsensor_medium));
                                    break;

                                case "LOW":
                                    options.add(getString(R.string.setting_gsensor_low));
                                    break;

                                case "OFF":
                                    options.add(getString(R.string.setting_gsensor_off));
                                    break;
                            }
                        }
                        drivingGsensorOptions.clear();
                        drivingGsensorOptions.addAll(options);
                        options.clear();

                        if(drivingGsensorOptions.size()>drivingGsensorIndex) {
                            currentDrivingGsensorText.setText(drivingGsensorOptions.get(drivingGsensorIndex));
                        }
                    }

                    optionItems = CCKit.getInstance().getDeviceConfig().getParkingGsensorOptions();
                    if (optionItems != null) {
                        for (OptionItem optionItem : optionItems) {
                            // Parking options may arrive as words or as the digits 1–3 and "Off";
                            // both forms map to the same labels.
                            switch (optionItem.getValue()) {
                                case "HIGH":
                                case "3":
                                    options.add(getString(R.string.setting_gsensor_high));
                                    break;

                                case "MED":
                                case "2":
                                    options.add(getString(R.string.setting_gsensor_medium));
                                    break;

                                case "LOW":
                                case "1":
                                    options.add(getString(R.string.setting_gsensor_low));
                                    break;

                                case "OFF":
                                case "Off":
                                    options.add(getString(R.string.setting_gsensor_off));
                                    break;
                            }
                        }
                        parkingGsensorOptions.clear();
                        parkingGsensorOptions.addAll(options);
                        options.clear();

                        if(parkingGsensorOptions.size()>parkingGsensorIndex) {
                            currentParkingGsensorText.setText(parkingGsensorOptions.get(parkingGsensorIndex));
                        }
                    }

                    //延时关机状态
                    optionItems=CCKit.getInstance().getDeviceConfig().getDelayShutdownOptions();
                    if (optionItems != null) {
                        for (OptionItem optionItem : optionItems) {
                            // Only 3MIN and 6MIN become labels, and the 3-minute label reuses the
                            // recording-length string resource.
                            switch (optionItem.getValue()) {

                                case "3MIN":
                                    options.add(EditDeviceActivity.this.getString(R.string.recordmode_3min));
                                    break;
                                case "6MIN":
                                    options.add(EditDeviceActivity.this.getString(R.string.recordmode_6min));
                                    break;
                            }
                        }
                        delayShutdownOptions.clear();
                        delayShutdownOptions.addAll(options);
                        options.clear();

                        if(delayShutdownOptions.size()>delayShutdownIndex) {
                            currentDelayShutdownText.setText(delayShutdownOptions.get(delayShutdownIndex));
                        }

                    }

                    //音量控制状态
                    optionItems=CCKit.getInstance().getDeviceConfig().getVolumeOptions();
                    if (optionItems != null) {
                        for (OptionItem optionItem : optionItems) {
                            switch (optionItem.getValue()) {

                                case "HIGH":
                                    options.add(EditDeviceActivity.this.getString(R.string.setting_gsensor_high));
                                    break;
                                case "MED":
                                    options.add(EditDeviceActivity.this.getString(R.string.setting_gsensor_medium));
                                    break;
                                case "LOW":
                                    options.add(EditDeviceActivity.this.getString(R.string.setting_gsensor_low));
                                    break;
                            }
                        }
                        volumeControlOptions.clear();
                        volumeControlOptions.addAll(options);
                        options.clear();

                        if(volumeControlOptions.size()>volumeControlIndex) {
                            currentVolumeControlText.setText(volumeControlOptions.get(volumeControlIndex));
                        }
                    }

                    // Shows the connection row only when the parsed config left the flag set after
                    // the reset above.
                    if (CCKit.getInstance().getDeviceConfig().hotspotSupported) {
                        connectionLayout.setVisibility(View.VISIBLE);
                    }

                    // Dismisses the processing dialog shown by initDevice, which ends the reload;
                    // the setting_suc toast follows only after a reset.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (showSaveResult) {
                        showSaveResult = false;
                        Toast.makeText(EditDeviceActivity.this, getString(R.string.setting_suc), Toast.LENGTH_SHORT).show();
                    }
                }

                break;

                // Same status-0 flip rule as the other switches, applied to the voice and audio
                // power-off toggles.
                case 8030:
                    if (result.contains("<Status>0</Status>")) {
                        voiceEnabled = !voiceEnabled;
                    }
                    setSwitchBackground(voiceButton, voiceEnabled);

                    break;
                case 3050:{
                    if (result.contains("<Status>0</Status>")) {
                        audioPowerOffEnabled = !audioPowerOffEnabled;
                    }
                    setSwitchBackground(audioPowerOffButton,audioPowerOffEnabled);
                }
                break;

                default:
                    break;
            }
        }

        @Override
        public void onFailed(int what, Response response) {
            AppLog.log("onResponseListener Error:" + response.getException().getMessage());
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(EditDeviceActivity.this, getString(R.string.response_fail), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFinish(int what) {
            AppLog.debug("onFinish what:" + what);
        }
    };

    /**
     * Reuses a single LoadingDialog and only updates its message. The user cannot cancel it, so a
     * reply handler or onFailed has to close it.
     */
    public final void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("EditDeviceActivity", "requestcode==" + requestCode + "--resultcode==" + resultCode);

        switch (requestCode) {
            case 1002:
                resolutionIndex = data.getExtras().getInt("curSize");
                break;
            case 1003:
                videoCycleIndex = data.getExtras().getInt("curSize");
                break;
            case 1005:
                drivingGsensorIndex = data.getExtras().getInt("curSize");
                break;
            case 1007:
                delayShutdownIndex = data.getExtras().getInt("curSize");
                break;
            case 1008:
                volumeControlIndex = data.getExtras().getInt("curSize");
                break;
            case 1009:
                vin = data.getExtras().getString("curVin");
                break;
            case 1010:
                parkingGsensorIndex = data.getExtras().getInt("curSize");
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        saveSettings();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_btn:
                saveSettings();
                break;

            // Sends the opposite of the current flag; the flag itself changes only in the reply
            // handler once status 0 comes back.
            case R.id.allocation_space_btn:
                RequestSender.sendCommandWithParam(8023, 8023, allocationSpaceEnabled ? 0 : 1, responseListener);
                break;

            case R.id.audio_btn:
                RequestSender.sendCommandWithParam(2007, 2007, !audioEnabled ? 1 : 0, responseListener);
                break;

            case R.id.hdr_btn:
                RequestSender.sendCommandWithParam(2004, 2004, !hdrEnabled ? 1 : 0, responseListener);
                break;
            case R.id.audio_powerOff_btn:
                RequestSender.sendCommandWithParam(3050, 3050, !audioPowerOffEnabled ? 1 : 0, responseListener);
                break;
            // Turning the switch off asks for confirmation first and then sends 0; turning it on
            // sends 3 at once. The confirm callback reads gsensorTriggered again when tapped, so a
            // reply that arrives in between changes the value sent.
            case R.id.gsensor_btn: {
                if (gsensorTriggered) {
                    ConfirmDialog dialog = new ConfirmDialog(this, null,
                            getString(R.string.gsensor_not_triggered),
                            getString(R.string.cancel), getString(R.string.ok));
                    dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }

                        @Override
                        public void onConfirm(DialogInterface dialog) {
                            RequestSender.sendCommandWithParam(2011, 2011,
                                    gsensorTriggered ? 0 : 3, responseListener);
                        }
                    });
                    dialog.show();
                } else {
                    RequestSender.sendCommandWithParam(2011, 2011,
                            !gsensorTriggered ? 3 : 0, responseListener);
                }
            }
            break;

            // Request code 1001 has no case in onActivityResult, so any change shows up only
            // through the reload that onResume starts on return.
            case R.id.wifi_btn: {
                Intent intent = new Intent(getApplicationContext(), ModifyPasswordActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("curPassword", wifiPassword);
                bundle.putString("curSSID", wifiSsid);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1001);
            }
            break;
            //延时关机
            case R.id.delay_shutdown_btn:{
                // Passes the current index under "curDelay"; the volume picker uses "curVolume"
                // and the video-length picker "curCyclic", but onActivityResult always reads the
                // result from "curSize". In every picker launch "mode" equals the request code.
                Intent delayIntent = new Intent(getApplicationContext(), VideoSettingActivity.class);
                Bundle delayBundle = new Bundle();
                delayBundle.putStringArrayList("list", delayShutdownOptions);
                delayBundle.putInt("curDelay",delayShutdownIndex);
                delayBundle.putInt("mode",1007);
                delayIntent.putExtras(delayBundle);
                startActivityForResult(delayIntent, 1007);
            }
            break;
            //音量控制
            case R.id.volume_control_btn:{
                Intent volumeControlIntent = new Intent(getApplicationContext(), VideoSettingActivity.class);
                Bundle volumeControlBundle = new Bundle();
                volumeControlBundle.putStringArrayList("list", volumeControlOptions);
                volumeControlBundle.putInt("curVolume",volumeControlIndex);
                volumeControlBundle.putInt("mode",1008);
                volumeControlIntent.putExtras(volumeControlBundle);
                startActivityForResult(volumeControlIntent, 1008);
            }
            break;
            //设置VIN码
            case R.id.vin_btn:{
                // The VIN screen gets the current vin and returns a new one under "curVin";
                // onActivityResult stores it only in the vin field.
                Intent vinIntent = new Intent(getApplicationContext(), ModifyVinActivity.class);
                Bundle vinBundle = new Bundle();
                vinBundle.putString("curVin",vin);
                vinIntent.putExtras(vinBundle);
                startActivityForResult(vinIntent, 1009);
            }
            break;
            //语音提示切换
            case R.id.voice_btn:{
                RequestSender.sendCommandWithParam(8030, 8030, !voiceEnabled ? 1 : 0, responseListener);
            }
            break;

            case R.id.resolution_btn: {
                Intent intent = new Intent(getApplicationContext(), VideoSettingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("list", resolutionOptions);
                bundle.putInt("curSize",resolutionIndex);
                bundle.putInt("mode",1002);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1002);
            }

            break;

            case R.id.driving_gsensor_btn:{
                Intent intent = new Intent(getApplicationContext(), VideoSettingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("list", drivingGsensorOptions);
                bundle.putInt("curSize",drivingGsensorIndex);
                bundle.putInt("mode",1005);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1005);
            }
            break;

            case R.id.parking_gsensor_btn:{
                Intent intent = new Intent(getApplicationContext(), VideoSettingActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("list", parkingGsensorOptions);
                // Request code and mode 1010 send the result back into parkingGsensorIndex.
                bundle.putInt("curSize",parkingGsensorIndex);
                bundle.putInt("mode",1010);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1010);
            }
            break;

            // The warning text depends on tfCard, and outside touches and back cannot dismiss the
            // dialog. Confirming shows the progress dialog and sends 3010 with value 1, and the
            // 3010 reply handler dismisses it.
            case R.id.format_btn: {
                ConfirmDialog dialog;
                if (tfCard) {
                    dialog = new ConfirmDialog(this, null,
                            getString(R.string.format_tf_remove_data_confirm),
                            getString(R.string.cancel), getString(R.string.ok));
                } else {
                    dialog = new ConfirmDialog(this, null,
                            getString(R.string.format_remove_data_confirm),
                            getString(R.string.cancel), getString(R.string.ok));
                }
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }

                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        progressDialog.show();
                        RequestSender.sendCommandWithParam(3010, 3010, 1, responseListener);
                    }
                });
                dialog.show();
            }
            break;

            case R.id.reset_btn: {
                ConfirmDialog dialog = new ConfirmDialog(this, null,
                        getString(R.string.restore_setting_confirm),
                        getString(R.string.cancel), getString(R.string.ok));

                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }

                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        // Sent in this order: 2015 start, the 3011 reset, then 2015 stop. A 3011
                        // reply with status 0 reloads every setting through initDevice; any other
                        // status is reported as a failed setting.
                        RequestSender.sendCommandWithParam(2015, 2015, 1, responseListener);
                        RequestSender.sendCommand(3011, 3011, responseListener);
                        RequestSender.sendCommandWithParam(2015, 2015, 0, responseListener);
                        progressDialog.show();
                    }
                });
                dialog.show();
            }
            break;

            // Passes the firmware version under "version". Request code 1006 has no case in
            // onActivityResult, so only the reload in onResume reflects the outcome.
            case R.id.ota_btn:
                Intent intent = new Intent(this, UpgradeActivity.class);
                intent.putExtra("version", firmwareVersion);
                startActivityForResult(intent, 1006);
                break;

            case R.id.device_info_btn:
                startActivity(new Intent(getApplicationContext(), DeviceInfoActivity.class));
                break;

            case R.id.about_btn:
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
                break;

            case R.id.movie_section_btn: {
                Intent sectionIntent = new Intent(getApplicationContext(), VideoSettingActivity.class);
                Bundle sectionBundle = new Bundle();
                AppLog.log("curVideoCyclic == " + videoCycleIndex);
                AppLog.log("curVideoCycliclist == " + videoCycleOptions.toString());
                sectionBundle.putInt("curCyclic",videoCycleIndex);
                sectionBundle.putStringArrayList("list", videoCycleOptions);
                sectionBundle.putInt("mode",1003);
                sectionIntent.putExtras(sectionBundle);
                startActivityForResult(sectionIntent, 1003);
            }
            break;

            case R.id.connection_btn:
                startActivityForResult(new Intent(getApplicationContext(), ConnectHotSpotActivity.class), 1011);
                break;
            // Each tile passes a fixed count from the allowed set, so the setter never returns
            // early here.
            case R.id.layout_p10:
                setPhotoNumber(10);
                break;
            case R.id.layout_p20:
                setPhotoNumber(20);
                break;
            case R.id.layout_p30:
                setPhotoNumber(30);
                break;
            case R.id.layout_p40:
                setPhotoNumber(40);
                break;

            case R.id.layout_v5:
                AppLog.log("click v5");
                setVideoNumber(5);
                break;
            case R.id.layout_v10:
                setVideoNumber(10);
                break;
            case R.id.layout_v15:
                setVideoNumber(15);
                break;
            case R.id.layout_v20:
                setVideoNumber(20);
                break;
        }
    }

    /**
     * Used by every switch. The image alone shows the state, so callers must keep the matching
     * boolean field in step with what they draw.
     */
    public final void setSwitchBackground(View btn, boolean status) {
        btn.setBackgroundResource(status ? R.mipmap.btn_switch_on : R.mipmap.btn_switch_off);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        readVersionFromIntent();
        initViews();
        registerStatusListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        showProgressDialog(getString(R.string.processing));

        RequestSender.sendCommand(3016, 3016, responseListener);
    }

    /**
     * Starts the chain that closes the screen: command 3021 goes out under what 10, that reply
     * sends 2001 with value 1 under what 1, and that reply finishes the activity. The saving
     * message is shown only when a dialog already exists.
     */
    public final void saveSettings() {
        if (progressDialog != null) {
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.show();
        }

        RequestSender.sendCommand(10, 3021, responseListener);
    }

    public final void readVersionFromIntent() {
        firmwareVersion = getIntent().getStringExtra("version");
        if (firmwareVersion != null) {
            int pos = firmwareVersion.lastIndexOf(".");
            String subVersion = firmwareVersion.substring(0, pos);

            if ("1.0.31".equals(subVersion) || "1.0.32".equals(subVersion) || "1.0.49".equals(subVersion)) {
                tfCard = true;
            }
        }
    }

    /**
     * Turns on setting mode in CCKit, then sends 3029, 3014, 3030 and finally 3031 with "all". The
     * 3030 handler relies on currentResolution from the 3014 reply, and the 3031 handler dismisses
     * the dialog shown here.
     */
    public final void initDevice() {
        AppLog.info("initDevice!!");
        showProgressDialog(getString(R.string.processing));

        CCKit.getInstance().setSettingMode(true);

        RequestSender.sendCommand(3029, 3029, responseListener);
        //获取全部设置状态
        RequestSender.sendCommand(3014, 3014, responseListener);

        RequestSender.sendCommand(3030, 3030, responseListener);

        RequestSender.sendCommandWithString(3031, 3031, "all", responseListener);
    }

    /**
     * Status strings "12" and "13" set the audio switch image to on or off on the UI thread
     * without changing audioEnabled. "14" disconnects through AppInitializer, and any other string
     * is only logged.
     */
    public final void registerStatusListener() {
        HeartbeatClient.setStatusListener(new LockStateListener() {
            @Override
            public void onStatusChanged(String json) {
                AppLog.logTag("EditDeviceActivity", "status : " + json);
                if ("12".equals(json)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (audioButton != null) {
                                setSwitchBackground(audioButton, true);
                            }
                        }
                    });
                } else if ("13".equals(json)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (audioButton != null) {
                                setSwitchBackground(audioButton, false);
                            }
                        }
                    });
                } else if ("14".equals(json)) {
                    AppInitializer.getInstance().disconnect();
                }
            }
        });
    }
    /**
     * Accepts only 5, 10, 15 or 20; any other value returns before touching the icons or storage.
     * It shows only the matching icon and saves the count under "video_number" with commit, which
     * writes synchronously.
     */
    public final void setVideoNumber(int number) {
        if(number !=5 && number != 10 &&
                number !=15 && number != 20) {
            return;
        }

        v5Icon.setVisibility(number==5? View.VISIBLE : View.INVISIBLE);
        v10Icon.setVisibility(number==10? View.VISIBLE : View.INVISIBLE);
        v15Icon.setVisibility(number==15? View.VISIBLE : View.INVISIBLE);
        v20Icon.setVisibility(number==20? View.VISIBLE : View.INVISIBLE);

        android.content.SharedPreferences sharedPreferences = getSharedPreferences("edit_device", MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("video_number",number);
        editor.commit();

    }
    /**
     * Same rule for photos: only 10, 20, 30 or 40 are accepted. The single matching icon is shown
     * and the count is committed under "photo_number".
     */
    public final void setPhotoNumber(int number){
        if(number != 10 && number != 20 &&
                number != 30 && number !=40 ) {
            return;
        }

        p10Icon.setVisibility(number==10?View.VISIBLE:View.INVISIBLE);
        p20Icon.setVisibility(number==20?View.VISIBLE:View.INVISIBLE);
        p30Icon.setVisibility(number==30?View.VISIBLE:View.INVISIBLE);
        p40Icon.setVisibility(number==40?View.VISIBLE:View.INVISIBLE);

        android.content.SharedPreferences sharedPreferences = getSharedPreferences("edit_device", MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("photo_number",number);
        editor.commit();


    }

    /**
     * Assigned in initViews before the stored counts are applied. After a valid set call exactly
     * one icon in each group of four is visible.
     */
    public ImageView v5Icon;
    public ImageView v10Icon;
    public ImageView v15Icon;
    public ImageView v20Icon;

    public ImageView p10Icon;
    public ImageView p20Icon;
    public ImageView p30Icon;
    public ImageView p40Icon;
}
