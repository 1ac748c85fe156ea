/*
 * Shows a live video stream from a connected recording device and drives that device through
 * numbered commands sent with RequestSender. A single shared OnResponseListener receives every
 * reply and branches on its what id. onCreate sends the link, recording and card-status requests.
 * onResume shows a buffering dialog and sends request 3016, whose reply plays the link stored by
 * the 2019 reply. Buttons trigger a snapshot, a two-step mode switch that opens the remote screen,
 * or the settings screen. Fields such as errorCount, storageOk, recording and confirmDialog are
 * shared between these callbacks, the HeartbeatClient lock-state listener and the orientation
 * handlers that rebuild the layout.
 */
package com.garvevel.dvr;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvevel.cckit.CCKit;
import com.dfsx.videoijkplayer.VideoPlayView;
import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import app.media.list.DownloadListener;
import app.media.list.LockStateListener;

import app.util.AppLog;
import app.util.LanguageUtil;
import app.util.MediaScanner;
import app.util.PermissionUtil;
import app.util.RequestSender;
import app.util.ResponseParser;

import app.download.DownloadManager;
import app.download.HeartbeatClient;

import app.storage.StoragePaths;
import dialog.ConfirmDialog;
import dialog.LoadingDialog;
import app.model.JsonResponse;

import java.io.File;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Implements View.OnClickListener so every toolbar and panel button routes to onClick. Implements
 * VideoPlayView.PlayerController so the player can report errors through onError and be placed
 * into the current layout through attachVideo.
 */
public class LiveView3Activity extends AbsVideoScreenSwitchActivity implements View.OnClickListener, VideoPlayView.PlayerController {
    public final String TAG = "LiveViewActivity";
    public RelativeLayout toolbar;
    public FrameLayout monitorContainer;
    public LoadingDialog loadingDialog;
    public ImageButton snapshotButton, leftButton, remoteButton,  settingButton;
    /**
     * Counts consecutive transport failures of requests 3016 and 3035 in onFailed. Each failure
     * below 2 re-sends 3035; the third failure resets the count to 0 without sending.
     */
    public int retryCount;
    /**
     * Capped at 2 for "-256" retries in onSucceed and at 5 for player errors in onError. Both
     * paths share this one counter, so player errors also use up the "-256" budget until onResume
     * sets it back to 0.
     */
    public int errorCount;
    /**
     * Gates the snapshot and remote buttons. It is recomputed by showCardStatus from the latest
     * card status.
     */
    public boolean storageOk = true;
    /**
     * Stays -1 until a 3024 reply with status "0" stores the device's card status.
     */
    public int cardStatus = -1;
    public LinearLayout localLayout, remoteLayout;
    /**
     * Holds the one tracked confirm dialog. The code replaces or dismisses it before showing
     * another, and closeConfirmDialog nulls it. Storage-error dialogs built in onClick are local
     * and are not tracked here.
     */
    public ConfirmDialog confirmDialog;
    public String firmwareVersion;
    /**
     * Drives the blinking recording icon through updateRecordingIcon. It is set by the 2001 reply,
     * the lock-state listener states "1" and "2", and the 3024 card-status branch.
     */
    public boolean recording;
    public ImageView recordingIcon;
    public boolean tfCard;//true表示行车记录仪存储设备为：TF
    /**
     * These are what ids used to tell replies apart in responseListener. They are not the command
     * numbers sent to the device; for example, cmdTakePicture travels with command 2017.
     */
    public final int cmdModeSwitch = 0x00;
    public final int cmdRemote = 0x01;
    public final int cmdStatusLocked = 0x02;
    public final int cmdTakePicture = 0x03;
    /**
     * Static so that startLockMonitor and stopLockMonitor can be called without an instance. Only
     * one client is kept, because starting always stops the previous one first.
     */
    public static HeartbeatClient lockStateMonitor;
    public TextView remoteText = null;
    /**
     * Last message chosen by showCardStatus. The snapshot and remote buttons show it while
     * storageOk is false.
     */
    public String storageErrorMessage = "";
    public SoundPool soundPool;
    /**
     * lockFullSoundId starts at -1 to mean "not loaded yet"; listenLockState loads that sound
     * lazily on the first lock-full event. shutterSoundId is loaded in onCreate.
     */
    public int shutterSoundId, lockFullSoundId = -1;//快门音，锁定文件已满音
    /**
     * Registered on the video view only in landscape. The toolbar's current visibility decides the
     * direction: if it is shown, both bars animate out; otherwise both animate back in.
     */
    public View.OnClickListener toggleBarsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (toolbar != null && snapshotButton != null && toolbar.isShown()) {
                toolbar.startAnimation(AnimationUtils.loadAnimation(LiveView3Activity.this,
                        R.anim.topbar_translate_hide));
                toolbar.setVisibility(View.GONE);

                snapshotButton.startAnimation(AnimationUtils.loadAnimation(LiveView3Activity.this,
                        R.anim.view_alpha_hide));
                snapshotButton.setVisibility(View.GONE);
            } else if (toolbar != null && snapshotButton != null) {
                toolbar.startAnimation(AnimationUtils.loadAnimation(LiveView3Activity.this,
                        R.anim.topbar_translate_show));
                toolbar.setVisibility(View.VISIBLE);

                snapshotButton.startAnimation(AnimationUtils.loadAnimation(LiveView3Activity.this,
                        R.anim.view_alpha_show));
                snapshotButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Handles the replies to every request this screen sends with it. RequestSender's first
     * argument is the what value that comes back here, which lets the same command number lead to
     * different handling.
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
            long networkMillis = response.getNetworkMillis();
            String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, networkMillis);
            AppLog.debug("LiveView onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:" + "\n" + result);
            String statusCode = null;
            // statusCode stays null when parsing returns nothing, so every status comparison below
            // also guards against a missing response.
            JsonResponse resp = ResponseParser.parse(result);
            if (resp != null) {
                statusCode = resp.status;
            }
            // errorCount is shared with the player-error retry in onError() and is only reset in
            // onResume. Once it reaches 2, a "-256" status is no longer retried and falls through
            // to the per-request branches below.
            if (errorCount < 2 && statusCode != null && statusCode.equals("-256")) {
                // Each "-256" reply sends 3035 and skips the normal branch for its request. For
                // 3016, when the player is idle, the start-up chain 2001(1), 2019 and 3016 is
                // re-sent. Example: the first two "-256" replies raise errorCount from 0 to 1 and
                // then 2; the third reaches the 3016 branch and plays.
                errorCount++;
                RequestSender.sendCommand(3035, 3035, responseListener);
                if (what == 3016 && !videoPlayView.isPlaying()) {
                    RequestSender.sendCommandWithParam(2001, 2001, 1, responseListener);
                    RequestSender.sendCommand(2019, 2019, responseListener);
                    RequestSender.sendCommand(3016, 3016, responseListener);
                }
            } else if (what == 3035) {
            } else if (what == 2001) {
                // A 2001 reply of any status here counts as recording started and begins the icon
                // blink.
                dismissLoadingDialog();
                recording = true;
                updateRecordingIcon();
            } else if (what == 3016) {
                // Both dialogs are closed before playback starts. The isFinishing check avoids
                // dismissing dialogs of an activity that is going away.
                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (!isFinishing() && confirmDialog != null && confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                }
                // Plays whatever StoragePaths.liveViewLink holds at this moment, so playback
                // depends on a 2019 reply having been stored earlier. The isPlaying check keeps
                // repeated 3016 replies from restarting a running stream.
                if (videoPlayView != null && !videoPlayView.isPlaying()) {
                    AppLog.info("video play(3016)");
                    videoPlayView.play(StoragePaths.liveViewLink);
                }
            } else if (what == 2019) {
                // Stored in a static field, so the link outlives this activity and is read again
                // by the 3016 branch.
                StoragePaths.liveViewLink = resp != null ? resp.getLink() : null;
                AppLog.infoTag(TAG, "LIVEVIEW_LINK:" + StoragePaths.liveViewLink);
            } else if (what == cmdTakePicture) {
                // The snapshot button is re-enabled separately in onFinish, so both outcomes here
                // only toast.
                if (statusCode != null && statusCode.equals("0")) {
                    Toast.makeText(LiveView3Activity.this, getString(R.string.take_pic_suc), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LiveView3Activity.this, getString(R.string.take_pic_fail), Toast.LENGTH_SHORT).show();
                }
            } else if (what == cmdModeSwitch) {//模式切换
                if (statusCode != null && statusCode.equals("0")) {
                    // This is step one of the remote chain: after the device accepts the mode
                    // switch, the local device info is set to mode 1 and cmdRemote is sent with
                    // parameter 2 to command 3001. On refusal the loading dialog is closed and a
                    // failure dialog replaces the tracked one.
                    CCKit.getInstance().getDeviceInfo().setMode(1);
                    RequestSender.sendCommandWithParam(cmdRemote, 3001, 2, responseListener);
                } else {
                    if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    confirmDialog = new ConfirmDialog(LiveView3Activity.this, getString(R.string.switch_mode_fail));
                    confirmDialog.show();
                }
            } else if (what == cmdRemote) {
                // This is step two of the remote chain. The loading dialog shown in onClick is
                // closed before either opening the remote screen or reporting failure.
                if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (statusCode != null && statusCode.equals("0")) {
                    openRemoteActivity();
                } else {
                    confirmDialog = new ConfirmDialog(LiveView3Activity.this, getString(R.string.switch_mode_fail));
                    confirmDialog.show();
                }

            } else if (what == 3001) {
                // A reply dispatched as 3001 opens the remote screen directly, without the
                // fw_version extra that openRemoteActivity adds.
                Intent intent = new Intent(LiveView3Activity.this, RemoteActivity.class);
                startActivityForResult(intent, 1);
            } else if (what == 3024) {
                if (statusCode != null && statusCode.equals("0")) {
                    // Safe to read because a status of "0" implies resp was parsed. The value is
                    // cached both here and in the device info before showCardStatus updates
                    // storageOk.
                    cardStatus = resp.getCardStatus();
                    CCKit.getInstance().getDeviceInfo().setCardStatus(cardStatus);
                    showCardStatus(cardStatus);
                }
                // When storage is not usable and the status is anything other than 3029, recording
                // is treated as stopped. Status 3029, or the initial -1 with storage usable,
                // leaves the recording flag as it was.
                if (!storageOk && 3029 != cardStatus) {
                    recording = false;
                    updateRecordingIcon();
                }
            } else if (what == 3012) {
                if (resp != null) {
                    // The tfCard flag is recomputed from the new version, which only takes effect
                    // once the portrait layout has bound remoteText.
                    CCKit.getInstance().getDeviceInfo().setFirmwareVersion(resp.getVersion());
                    firmwareVersion = resp.getVersion();
                    updateTfCardFlag();
                }
            }
        }

        @Override
        public void onFailed(int what, Response response) {
            Throwable exception = response.getException();
            String message = exception.getMessage();
            AppLog.error("onResponseListener Error:" + message);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // For 3016 and 3035, a message containing "Failed", "failed" or "not available" is
            // only logged, with no retry. Other failures of those two requests go to the bounded
            // 3035 retry. Failures of any other request only close the loading dialog.
            if ((what == 3016 || what == 3035) && message != null && (message.contains("Failed") ||
                    message.contains("failed") ||  message.contains("not available"))) {//Wi-Fi断开
                AppLog.error("onResponseListener Error dialogToWiFiSetting");
            } else if (what == 3016 || what == 3035) {
                if (retryCount < 2) {
                    RequestSender.sendCommand(3035, 3035, responseListener);
                    retryCount++;
                } else {
                    retryCount = 0;
                }
            }
        }

        @Override
        public void onFinish(int what) {
            AppLog.debug("onFinish what:" + what);
            // onFinish runs for cmdTakePicture after either success or failure, so the snapshot
            // button is re-enabled in both cases.
            if (what == cmdTakePicture) {
                snapshotButton.setEnabled(true);
            }
        }
    };

    public LiveView3Activity() {
        super();
    }

    /**
     * In portrait, asks whether to disconnect. In landscape, back or the left button only requests
     * portrait orientation, so leaving from fullscreen takes two presses. Any other orientation
     * does nothing.
     */
    private void showExitDialog() {
    	Configuration config = getResources().getConfiguration();
    	AppLog.debug("MainActivity orientation:" + config.orientation + ", " + getRequestedOrientation());
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	// An open tracked dialog is dismissed first so that two confirm dialogs never stack.
        	if (confirmDialog != null && confirmDialog.isShowing()) {
        		confirmDialog.dismiss();
        	}
	        confirmDialog = new ConfirmDialog(this, null, getString(R.string.confirm_disconnect)
	        		, getString(R.string.cancel), getString(R.string.ok));
	        confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
	
	            @Override
	            public void onConfirm(DialogInterface dialog) {
	            	// Confirming marks the device as disconnected and calls register(-1) on the
	            	// shared CCKit instance before finishing this screen.
	            	CCKit.getInstance().setDeviceConnected(false);
	            	CCKit.getInstance().register(-1);
	                finish();
	            }
				
				@Override
				public void onCancel(DialogInterface dialog) {
					
				}
			});
	        confirmDialog.show();        
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } 
    }

    /**
     * Nulls the field as well, so later isShowing checks treat the slot as empty.
     */
    private void closeConfirmDialog() {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }


    /**
     * Closes the loading dialog only while the activity is alive and the dialog is actually
     * visible.
     */
    private void dismissLoadingDialog() {
        if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Replaces the static HeartbeatClient listener; onCreate and onResume both call it, and the
     * newer listener wins. State "10" raises the lock-full alert, "1" starts the recording blink
     * and "2" stops it. Other values are ignored apart from the trace log.
     */
    private void listenLockState() {
        HeartbeatClient.setStatusListener(new LockStateListener() {
            @Override
            public void onStatusChanged(String state) {
                AppLog.traceTag(TAG, "lockFull");
                if (state != null && state.equals("10")) {
                    // On the first "10", the sound is not loaded yet, so the completion callback
                    // plays it and shows the dialog once loading ends. Later events play the
                    // cached sample right away.
                    if (lockFullSoundId == -1) {
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                                AppLog.traceTag(TAG, "onLoadComplete sampleId:" + sampleId + ", status:" + status);
                                soundPool.play(lockFullSoundId, 1, 1, 0, 0, 1);
                                showStorageFull();
                            }
                        });
                        lockFullSoundId = soundPool.load(LiveView3Activity.this, R.raw.lock_store_full, 2);
                        AppLog.traceTag(TAG, "lockFull musicLockFull:" + lockFullSoundId);
                    } else {
                        AppLog.traceTag(TAG, "play music");
                        soundPool.play(lockFullSoundId, 1, 1, 0, 0, 1);
                        showStorageFull();
                    }
                } else if (state != null && state.equals("1")) {
                    // View and flag updates are moved to the UI thread with runOnUiThread, and
                    // they are skipped once the activity is finishing.
                    if (!isFinishing()) {
                        LiveView3Activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recording = true;
                                updateRecordingIcon();
                            }
                        });
                    }
                } else if (state != null && state.equals("2")) {
                    if (!isFinishing()) {
                        LiveView3Activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recording = false;
                                updateRecordingIcon();
                            }
                        });
                    }
                }

            }
        });

    }


    /**
     * Every case except 3028 marks storage unusable and picks the TF or SD variant of its message
     * from tfCard. Case 3028 keeps storage usable and stores a message that is not toasted. A
     * status not listed leaves storageOk true and keeps the previous message.
     */
    private void showCardStatus(int status) {
        AppLog.debug("status: " + status);
        // Resets to usable first so that only the statuses listed below can block the snapshot and
        // remote buttons.
        storageOk = true;
        switch (status) {
            case 3024:
                storageOk = false;
                if (tfCard) {
                    storageErrorMessage = getString(R.string.tf_card_err);
                } else {
                    storageErrorMessage = getString(R.string.sd_card_err);
                }
                break;
            case 0:
                storageOk = false;
                if (tfCard) {
                    storageErrorMessage = getString(R.string.tf_card_removed);
                } else {
                    storageErrorMessage = getString(R.string.sd_card_removed);
                }
                break;
            case 3026:
                storageOk = false;
                if (tfCard) {
                    storageErrorMessage = getString(R.string.tf_card_unformat);
                } else {
                    storageErrorMessage = getString(R.string.sd_card_unformat);
                }
                break;
            case 3025:
                storageOk = false;
                if (tfCard) {
                    storageErrorMessage = getString(R.string.tf_card_unknown_format);
                } else {
                    storageErrorMessage = getString(R.string.sd_card_unknown_format);
                }
                break;
            case 3029:
                storageOk = false;
                if (tfCard) {
                    storageErrorMessage = getString(R.string.tf_card_full);
                } else {
                    storageErrorMessage = getString(R.string.sd_card_full);
                }
                break;
            case 2:
                storageOk = false;
                if (tfCard) {
                    storageErrorMessage = getString(R.string.tf_card_locked);
                } else {
                    storageErrorMessage = getString(R.string.sd_card_locked);
                }
                break;
            case 3027:
                storageOk = false;
                if (tfCard) {
                    storageErrorMessage = getString(R.string.tf_card_not_init);
                } else {
                    storageErrorMessage = getString(R.string.sd_card_not_init);
                }
                break;
            case 3028:
                storageOk = true;
                if (tfCard) {
                    storageErrorMessage = getString(R.string.tf_card_init_suc);
                } else {
                    storageErrorMessage = getString(R.string.sd_card_init_suc);
                }
                break;
        }
        // Only unusable states are announced; the stored message is reused later when a blocked
        // button is tapped.
        if (!storageOk) {
            Toast.makeText(getApplicationContext(), storageErrorMessage, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Stopping first means a second call replaces the running client instead of leaving one
     * connected and unreferenced.
     */
    public static void startLockMonitor() {
        stopLockMonitor();
        lockStateMonitor = new HeartbeatClient();
        lockStateMonitor.connect();
    }

    public static void stopLockMonitor() {
        if (lockStateMonitor != null) {
            lockStateMonitor.stop();
            lockStateMonitor = null;
        }
    }

    /**
     * Rebuilds the screen with the fullscreen layout. Only the toolbar, left button, recording
     * icon, snapshot button and monitor container are rebound. Fields for the remote, local and
     * setting views keep whatever they last pointed to.
     */
    public final void switchToLandscape() {
        if (monitorContainer != null) {
            // The video view is removed from the old container before setContentView, so it has no
            // parent when it is added to the new layout's container.
            monitorContainer.removeAllViews();
        }
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Fullscreen plus layout-no-limits lets the landscape layout extend under the status bar;
        // switchToPortrait clears both flags again.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_liveview3_land);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.liveview_title));
        ImageButton left = (ImageButton) findViewById(R.id.left_btn);
        left.setOnClickListener(this);
        recordingIcon = (ImageView) findViewById(R.id.iv_recording);
        snapshotButton = (ImageButton) findViewById(R.id.snapshot_btn);
        snapshotButton.setOnClickListener(this);
        monitorContainer = (FrameLayout) findViewById(R.id.monitor_container);
        // In landscape, tapping the video toggles the toolbar and snapshot button through
        // toggleBarsListener.
        videoPlayView.setClickable(true);
        videoPlayView.setOnClickListener(toggleBarsListener);
        updateRecordingIcon();
    }

    /**
     * Rebuilds the screen with the portrait layout and binds every button it contains to onClick.
     * The right button is set up as the fullscreen control.
     */
    public final void switchToPortrait() {
        if (monitorContainer != null) {
            monitorContainer.removeAllViews();
        }
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears the flags set by switchToLandscape so the portrait layout fits inside the system
        // bars.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_liveview3_portrait);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.liveview_title));
        ImageButton right = (ImageButton) findViewById(R.id.right_btn);
        right.setOnClickListener(this);
        right.setBackgroundResource(R.drawable.bg_btn_full_screen);
        right.setVisibility(View.VISIBLE);
        remoteText = (TextView) findViewById(R.id.remote_tv);
        recordingIcon = (ImageView) findViewById(R.id.iv_recording);
        snapshotButton = (ImageButton) findViewById(R.id.snapshot_btn);
        snapshotButton.setOnClickListener(this);
        remoteLayout = (LinearLayout) findViewById(R.id.remote_layout);
        remoteLayout.setOnClickListener(this);
        remoteButton = (ImageButton) findViewById(R.id.remote_btn);
        remoteButton.setOnClickListener(this);
        localLayout = (LinearLayout) findViewById(R.id.local_layout);
        localLayout.setOnClickListener(this);
        settingButton = (ImageButton) findViewById(R.id.setting_btn);
        settingButton.setOnClickListener(this);
        leftButton = (ImageButton) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(this);
        monitorContainer = (FrameLayout) findViewById(R.id.monitor_container);
        // The video is not clickable in portrait, so the bar-toggle listener set in landscape has
        // no effect here.
        videoPlayView.setClickable(false);
        updateRecordingIcon();
    }

    /**
     * Flips the recording icon every 500 ms while recording, giving 500 ms on and 500 ms off.
     * It stops reposting itself once recording is false or the activity is finishing.
     */
    public Runnable blinkRecordingIconTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && recording) {
                if (recordingIcon != null && recordingIcon.getVisibility() == View.VISIBLE) {
                    recordingIcon.setVisibility(View.GONE);
                } else if (recordingIcon != null) {
                    recordingIcon.setVisibility(View.VISIBLE);
                }
                // The task reposts itself through the toolbar's handler; updateRecordingIcon and
                // the CCKit state listener remove it to end the loop.
                toolbar.postDelayed(this, 500);
            }
        }
    };

    /**
     * recordingIcon must already be bound by a switchTo method. Removing pending callbacks before
     * posting keeps only one blink loop queued, however often recording is reported. Stopping
     * cancels the loop and leaves the icon hidden.
     */
    public final void updateRecordingIcon() {
        if (recording) {//开启闪烁
            recordingIcon.removeCallbacks(blinkRecordingIconTask);
            recordingIcon.postDelayed(blinkRecordingIconTask, 500);
        } else {
            recordingIcon.removeCallbacks(blinkRecordingIconTask);
            if (recordingIcon != null) {
                recordingIcon.setVisibility(View.GONE);
            }
        }
    }

    public final void updateTfCardFlag() {
        if (remoteText != null && firmwareVersion != null) {
            int index = firmwareVersion.lastIndexOf(".");
            String substring = firmwareVersion.substring(0, index);
            if ("1.0.31".equals(substring) || "1.0.32".equals(substring) || "1.0.49".equals(substring)) {
                tfCard = true;
            } else {
                tfCard = false;
            }
        }
    }

    /**
     * May be called from the lock-state or sound-load callbacks, so the dialog work is moved to
     * the UI thread. It replaces any tracked dialog.
     */
    public final void showStorageFull() {
        if (!isFinishing()) {
            LiveView3Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeConfirmDialog();
                    confirmDialog = new ConfirmDialog(LiveView3Activity.this, getString(R.string.lock_store_full), getString(R.string.ok));
                    confirmDialog.show();
                }
            });
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        AppLog.logTag("Language -----", "BaseActivity");
        super.attachBaseContext(LanguageUtil.attachSavedLanguage(newBase));
    }

    /**
     * Passes a numeric suffix of the firmware version to the remote screen as "fw_version". With
     * one to four dot-separated parts the last part is used; with five or more the fourth is used.
     * Example: "1.0.31.225.9" gives 225 and "2.1.40" gives 40. A null or non-numeric version keeps
     * the default 225, because the parse exception is caught.
     */
    public final void openRemoteActivity() {
        int vSuffix = 225;
        if (firmwareVersion != null) {
            try {
                String[] splArr = firmwareVersion.split("\\.");
                if (splArr.length > 0 && splArr.length < 5) {
                    vSuffix = Integer.valueOf(splArr[splArr.length - 1]);
                } else if (splArr.length >= 5) {
                    vSuffix = Integer.valueOf(splArr[3]);
                }
                AppLog.infoTag(TAG, "toRemote suffix:" + vSuffix);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(LiveView3Activity.this, RemoteActivity.class);
        intent.putExtra("fw_version", vSuffix);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onError(IMediaPlayer player, int what, int extra) {
        if (errorCount < 5) {
            errorCount++;
            AppLog.error("------------>ijkMediaPlayer Error<------------");
            RequestSender.sendCommand(3016, 3016, responseListener);
        }
    }

    @Override
    public void attachVideo(VideoPlayView videoPlayView) {
        if (videoPlayView != null) {
            // Index 0 places the video beneath the container's other children. It uses whichever
            // container the last switchTo method bound.
            monitorContainer.addView(videoPlayView, 0);
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_btn://全屏
                // Requesting landscape leads to onConfigurationChanged, which rebuilds the layout.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case R.id.left_btn:
                showExitDialog();
                break;
            // The button stays disabled until onFinish for cmdTakePicture re-enables it, whether the
            // request succeeded or failed. This keeps snapshot requests from overlapping.
            case R.id.snapshot_btn:
                if (storageOk) {
                    snapshotButton.setEnabled(false);
                    // The shutter sound plays when the request is sent, before the device answers.
                    // With storage unusable, the stored card message is shown and nothing is sent.
                    soundPool.play(shutterSoundId, 1, 1, 0, 0, 1);
                    RequestSender.sendCommand(cmdTakePicture, 2017, responseListener);
                } else {
                    ConfirmDialog dialog = new ConfirmDialog(LiveView3Activity.this, null, storageErrorMessage, getString(R.string.ok));
                    dialog.show();
                }
                break;
            case R.id.local_layout:
                // Request code 2 identifies the local media screen's result.
                startActivityForResult(new Intent(this, LocalActivity.class), 2);
                break;
            // After confirmation, the loading dialog stays up until the cmdModeSwitch / cmdRemote chain
            // dismisses it, or until onFailed does.
            case R.id.remote_layout://远程
            case R.id.remote_btn:
                if (storageOk) {
                    confirmDialog = new ConfirmDialog(this, null, getString(R.string.playback_and_stop_record)
                            , getString(R.string.cancel), getString(R.string.ok));
                    confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }

                        @Override
                        public void onConfirm(DialogInterface dialog) {
                            if (loadingDialog != null && !isFinishing()) {
                                loadingDialog.setMessage(getString(R.string.switch_mode));
                                loadingDialog.show();
                            }
                            // Sends cmdModeSwitch as command 2001 with parameter 0; its reply
                            // drives the cmdModeSwitch and cmdRemote branches of responseListener.
                            RequestSender.sendCommandWithParam(cmdModeSwitch, 2001, 0, responseListener);
                        }
                    });
                    confirmDialog.show();
                } else {
                    ConfirmDialog dialog = new ConfirmDialog(LiveView3Activity.this, null, storageErrorMessage, getString(R.string.ok));
                    dialog.show();
                }
                break;
            case R.id.setting_btn:
                // Unlike the remote button, settings are not gated by storageOk.
                confirmDialog = new ConfirmDialog(this, null, getString(R.string.setting_and_stop_record)
                        , getString(R.string.cancel), getString(R.string.ok));
                confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        // The same mode switch is sent with a listener that ignores every
                        // callback. The settings screen opens right away, without waiting for the
                        // device to answer.
                        RequestSender.sendCommandWithParam(cmdModeSwitch, 2001, 0, new OnResponseListener() {
                            @Override
                            public void onStart(int what) {

                            }

                            @Override
                            public void onSucceed(int what, Response response) {

                            }

                            @Override
                            public void onFinish(int what) {

                            }

                            @Override
                            public void onFailed(int what, Response response) {

                            }
                        });
                        // The full firmware version string is passed as "version", with request
                        // code 0.
                        Intent intent = new Intent(LiveView3Activity.this, EditDeviceActivity.class);
                        intent.putExtra("version", firmwareVersion);
                        startActivityForResult(intent, 0);
                    }

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                confirmDialog.show();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getResources().updateConfiguration(newConfig, Resources.getSystem().getDisplayMetrics());
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	switchToPortrait();
        } else {
        	switchToLandscape();
        }
        if (videoPlayView != null) {
            videoPlayView.onChanged(newConfig);
            detachVideoView(videoPlayView);
            resetVideoView();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppLog.debug("LiveView onCreate");
        loadingDialog = new LoadingDialog(this);
        // The pool allows two simultaneous streams on the system stream, which covers the shutter
        // and lock-full sounds.
        soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        shutterSoundId = soundPool.load(this, R.raw.shutter_sound, 1);
        firmwareVersion = CCKit.getInstance().getDeviceInfo().getVersion();
        // This is the same rule as updateTfCardFlag, applied directly because remoteText may not
        // be bound yet. A version without a dot is not handled here.
        if (firmwareVersion != null) {
            int index = firmwareVersion.lastIndexOf(".");
            String substring = firmwareVersion.substring(0, index);
            if ("1.0.31".equals(substring) || "1.0.32".equals(substring) || "1.0.49".equals(substring)) {
                tfCard = true;
            } else {
                tfCard = false;
            }
        }
        // Undefined orientations build no layout, which leaves the view fields null.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            switchToPortrait();
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	switchToLandscape();
        }
        if (videoPlayView != null) {
            videoPlayView.setPlayerController(this);//播放器的显示控制器
        }
        // The start-up requests fetch the live link (2019), send 2001 with parameter 1, whose
        // reply starts the recording blink, and ask for card status (3024). Playback itself waits
        // for the 3016 request in onResume.
        requestStoragePermission();
        startLockMonitor();
        listenLockState();
        saveSnapshot();
        RequestSender.sendCommand(2019, 2019, responseListener);
        RequestSender.sendCommandWithParam(2001, 2001, 1, responseListener);
        RequestSender.sendCommand(3024, 3024, responseListener);

        // A device state change stops the blink and hides the icon but leaves the recording flag
        // unchanged, so the next updateRecordingIcon call can resume blinking.
        CCKit.getInstance().setStateListener(new CCKit.StateListener() {
            @Override
            public void onStateChanged() {
                LiveView3Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toolbar.removeCallbacks(blinkRecordingIconTask);
                        recordingIcon.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Only registers a DownloadManager listener; no download starts here. Each finished file is
     * broadcast for media scanning and then saved to the gallery with the jpg MIME type. A toast
     * is shown on the UI thread after a successful save. A null url is ignored.
     */
    public final void saveSnapshot() {
        DownloadManager.setListener(new DownloadListener() {

            @Override
            public void onDownloaded(String url) {
                AppLog.debug("下载成功 : " + url);
                if (url != null) {
                    final File file = new File(url);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    LiveView3Activity.this.sendBroadcast(intent);
                    MediaScanner scanner = new MediaScanner(LiveView3Activity.this);
                    final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
                    scanner.setCallback(new MediaScanner.MediaScannerCallback() {
                        @Override
                        public void onSuccess() {
                            AppLog.debug("同步成功");
                            LiveView3Activity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(LiveView3Activity.this, R.string.download_suc, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onFailed() {
                            AppLog.debug("同步失败");
                        }
                    });
                    scanner.saveToGallery(LiveView3Activity.this, file.getAbsolutePath(), mimeType);
                }
            }
        });
    }

    /**
     * Only Android 9 and lower without write access get the non-cancelable prompt. Choosing allow
     * triggers the system request with code 10; choosing prohibit does nothing further.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ConfirmDialog dialog = new ConfirmDialog(this, null, getString(R.string.request_storage_permission)
                    , getString(R.string.permission_prohibit), getString(R.string.permission_allow));
            dialog.setCancelable(false);
            dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm(DialogInterface dialog) {
                    PermissionUtil.requestPermission(LiveView3Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 10);
                }

                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
            dialog.show();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the static CCKit and DownloadManager listeners and the static heartbeat client,
        // so they no longer call into this destroyed activity. The sound pool is released and
        // nulled.
        super.onDestroy();
        closeConfirmDialog();
        stopLockMonitor();
        CCKit.getInstance().setStateListener(null);
        DownloadManager.setListener(null);
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onPermissionResult(this, requestCode, permissions, grantResults);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoPlayView != null) {
            videoPlayView.setPlayBack(false);//直播
        }
        if (loadingDialog != null) {
            loadingDialog.setMessage(getString(R.string.buffering));
            loadingDialog.show();
        }
        errorCount = 0;
        listenLockState();
        RequestSender.sendCommand(3016, 3016, responseListener);
    }
}
