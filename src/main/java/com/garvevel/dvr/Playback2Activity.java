/*
 * Plays one dashcam video in a Vitamio VideoView, using the path and mode read from the launching
 * intent's extras. Local mode offers a delete button, and remote mode offers a lock button that
 * sends a request and then reloads the video from the path in the reply. The handler's three
 * message codes start, pause and reset playback, and progressTask re-posts itself every 100 ms to
 * sync the seek bar and time label and to detect the end of the video. Orientation changes switch
 * between a 600-pixel portrait layout and fullscreen and slide the control bars in or out. On back
 * or delete, the list position, and after a lock the new paths, are returned to the caller as the
 * activity result.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import app.util.AppLog;
import app.util.RequestSender;
import app.util.ResponseParser;

import dialog.ConfirmDialog;

import app.model.JsonResponse;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.util.Locale;

/**
 * Acts as its own listener for clicks, player info, buffering, preparation and seek-bar drags, so
 * each callback below shares the fields that follow.
 */
public class Playback2Activity extends BaseActivity implements View.OnClickListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {

    public VideoView videoView;
    public RelativeLayout ijkLayout = null;

    public RelativeLayout toolbar = null;
    public RelativeLayout bottomLayout = null;
    public TextView currentTimeView;
    public TextView totalTimeView;
    public TextView titleView;
    public ImageButton backButton;
    public ImageButton playButton;
    public ImageButton lockButton;
    public ImageButton deleteButton;
    public SeekBar seekBar;


    //video info
    public String path ="";
    public String name="";
    public String date="";
    public String time="";
    /**
     * Holds the last string formatTime produced for the polled position.
     */
    public String timeText="";
    public int count = 0;
    /**
     * Holds the path as the remote side knows it; it is sent with the lock request and replaced by
     * the path in the reply.
     */
    public String filePath = "";

    /**
     * Comes from the "lock" extra in remote mode; when true, initViews neither shows the lock
     * button nor sets its click listener.
     */
    public boolean locked = false;

    /**
     * Holds the caller's index for this video, passed back unchanged in every result intent.
     */
    public int position = 0;
    public int currentPosition = 0;
    /**
     * Holds the position in ms taken when a lock is confirmed; a nonzero value makes progressTask
     * seek there once after the reloaded video is playing, then resets to 0.
     */
    public int lockPosition = 0;
    public boolean isLocal =false;

    public boolean isPlaying = false;
    /**
     * Is true while the user drags the seek bar, so polling does not move the thumb under the
     * finger.
     */
    public boolean isSeeking = false;
    /**
     * Is set by progressTask when the position reaches the duration, and tells the play button to
     * restart from 0.
     */
    public boolean isCompleted = false;
    /**
     * Becomes true only after a lock succeeds; back and the back button then return RESULT_OK with
     * the new paths.
     */
    public boolean resultChanged =false;


    /**
     * Splits milliseconds into minutes and seconds and wraps minutes at 60, so hours are dropped:
     * 125000 gives "02:05", and 3725000 also gives "02:05".
     */
    public final String formatTime(int position) {
        int minutes = position/1000/60;
        int seconds = position/1000%60;
        minutes%=60;
        return String.format("%02d:%02d", minutes, seconds);
    }
    public final void initViews() {
        videoView = (VideoView) findViewById(R.id.buffer);
        currentTimeView =  (TextView) findViewById(R.id.txt_time_current);
        totalTimeView = (TextView) findViewById(R.id.txt_time_total);

        backButton = (ImageButton) findViewById(R.id.back_btn);
        playButton = (ImageButton) findViewById(R.id.play_btn);
        lockButton = (ImageButton) findViewById(R.id.lock_btn);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        titleView = (TextView) findViewById(R.id.tv_title);
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        ijkLayout = (RelativeLayout) findViewById(R.id.ijk_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);

        // Local videos get a visible delete button, and the lock button is hidden and given the
        // share image.
        if(isLocal) {
            deleteButton= (ImageButton) findViewById(R.id.delete_btn);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this);

            lockButton = (ImageButton) findViewById(R.id.lock_btn);
            lockButton.setVisibility(View.GONE);
            lockButton.setImageResource(R.drawable.bg_btn_share);
            lockButton.setOnClickListener(this);
        }else if(!locked){
            lockButton= (ImageButton) findViewById(R.id.lock_btn);
            lockButton.setVisibility(View.VISIBLE);
            lockButton.setOnClickListener(this);
        }

        // Uses a different title string for local and remote playback.
        titleView.setText(getString(isLocal?R.string.video:R.string.video_playback));
        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        ijkLayout.setOnClickListener(this);

        /*apply the layout for the current orientation*/
        int screenOrientation=getResources().getConfiguration().orientation;
        // Applies the layout for the orientation the activity starts in, since
        // onConfigurationChanged only runs on later changes.
        if(screenOrientation == Configuration.ORIENTATION_PORTRAIT){
            setPortraitLayout();
        }else if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
            setFullscreen();
        }
    }
    public final void setPortraitLayout(){
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        //portrait Height
        params.height=600;
        params.width=ViewGroup.LayoutParams.MATCH_PARENT;
        videoView.setLayoutParams(params);
        //leave full screen mode
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    public final void setFullscreen(){
        ViewGroup.LayoutParams params =videoView.getLayoutParams();
        params.height =ViewGroup.LayoutParams.MATCH_PARENT;
        params.width=ViewGroup.LayoutParams.MATCH_PARENT;
        videoView.setLayoutParams(params);
        //set full screen mode
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    public final void showControls(){
        // Starts the slide-in animations before making the bars visible, so they animate into
        // place.
        toolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_show));
        bottomLayout.startAnimation(AnimationUtils.loadAnimation(this,R.anim.bottombar_translate_show));
        toolbar.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
    }
    public final void hideControls(){
        // Starts the slide-out animations and then sets the bars to GONE; the ijk_layout click
        // checks toolbar visibility to choose between hide and show.
        toolbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_hide));
        bottomLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_hide));
        toolbar.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
    }



    // 4097: start playback, 4099: pause playback, 4100: playback reached the end
    public Handler handler = new Handler(){
        // Runs on the thread that created the handler, so the view and button updates here are
        // made from that thread even when the message comes from a player or network callback.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posts progressTask again on every start message, then starts the player and
                // switches the button to its stop image.
                case 4097: {
                    Log.e("LOGAN_TAG", "Video start");
                    handler.post(progressTask);
                    videoView.start();
                    playButton.setBackgroundResource(R.mipmap.bg_btn_stop);
                    isPlaying = true;
                }
                break;
                case 4099: {
                    Log.e("LOGAN_TAG", "Video pause");
                    // Removes pending progressTask posts so polling stops while paused.
                    handler.removeCallbacks(progressTask);
                    videoView.pause();
                    playButton.setBackgroundResource(R.mipmap.bg_btn_play);
                    isPlaying = false;
                }
                break;
                // Resets the seek bar, label and button but does not move the player; the play
                // button seeks to 0 because isCompleted is set.
                case 4100:
                    handler.removeCallbacks(progressTask);
                    seekBar.setProgress(0);
                    currentTimeView.setText("00:00");
                    playButton.setBackgroundResource(R.mipmap.bg_btn_play);
                    isPlaying = false;
                    break;
            }
        }
    };

    /**
     * Polls the player every 100 ms to move the seek bar, update the time label, apply a pending
     * lockPosition and detect completion.
     */
    public Runnable progressTask = new Runnable() {
        @Override
        public void run() {

            // Skips all work while paused or buffering, but still reschedules itself at the end.
            if(isPlaying && !videoView.isBuffering()) {
                if (videoView.isPlaying()) {
                    // Applies the saved lock position only once the reloaded video is actually
                    // playing, so the seek is not lost before the player is ready.
                    if(lockPosition !=0) {
                        AppLog.debug("video seek to lockpostion ="+lockPosition);
                        videoView.seekTo(lockPosition);
                        seekBar.setProgress(lockPosition);
                        lockPosition=0;
                    }
                }
                // Leaves the thumb and label alone while the user drags; onProgressChanged updates
                // the label during that time.
                if(!isSeeking) {
                    currentPosition = (int) videoView.getCurrentPosition();
                    Log.e("LOGAN_TAG", "" + currentPosition);
                    timeText = formatTime(currentPosition);
                    seekBar.setProgress(currentPosition);
                    currentTimeView.setText(timeText);
                    Log.e("LOGAN_TAG", "" + currentPosition);
                }
                // Completion is detected once the polled position reaches a known duration.
                // isCompleted then makes the play button seek to 0 before starting.
                if(videoView.getDuration() > 0 && currentPosition >= videoView.getDuration() ) {
                    handler.sendEmptyMessage(4100);
                    isCompleted =true;
                }
                else{
                    // Any later tick that is below the duration clears the flag, so a seek back
                    // from the end cancels the restart from 0.
                    isCompleted =false;
                }

            }

            // Reschedules unconditionally, so the loop ends only through removeCallbacks, which
            // happens on pause, on reaching the end and in onDestroy.
            handler.postDelayed(progressTask, 100);
        }
    };

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.e("LOGAN_TAG","video Onprepare");
        // Fixes the playback rate at normal speed each time a video is prepared, including after a
        // reload caused by a lock.
        mediaPlayer.setPlaybackSpeed(1);
        /**
         * start progress runnable
         */
        handler.post(progressTask);

        // Sets the seek bar max to the duration in ms, so progress values and player positions use
        // the same unit; a 90500 ms clip shows "01:30".
        int duration = (int) videoView.getDuration();
        seekBar.setMax(duration);
        totalTimeView.setText(formatTime(duration));

    }

    /**
     * Shows the control bars in portrait and hides them in landscape, after the layout change has
     * been applied.
     */
    public Runnable orientationTask = new Runnable(){
        @Override
        public void run() {
            int screenOrientation=getResources().getConfiguration().orientation;
            if(screenOrientation == Configuration.ORIENTATION_PORTRAIT){
                showControls();
            }else if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
                hideControls();
            }
        }
    };


    /**
     * Puts orientation back under sensor control after back has forced portrait.
     */
    public Runnable restoreOrientationTask = new Runnable() {
        @Override
        public void run() {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    };

    @Override
    public void onBackPressed() {

        // In portrait, back finishes and returns the result; in landscape, it only leaves
        // fullscreen.
        int screenOrientation=getResources().getConfiguration().orientation;
        if(screenOrientation == Configuration.ORIENTATION_PORTRAIT){
            if(resultChanged) {
                Intent intent = new Intent();
                intent.putExtra("pos", position);
                intent.putExtra("fPath", filePath);
                intent.putExtra("path", path);
                setResult(RESULT_OK, intent);
            }
            finish();
        }else if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
            // Forces portrait, then after 2 seconds allows rotation again, so the device does not
            // rotate straight back to landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            toolbar.postDelayed(restoreOrientationTask,2*1000);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any orientation other than portrait is treated as fullscreen.
        if( newConfig.orientation== Configuration.ORIENTATION_PORTRAIT){
            setPortraitLayout();
        }else {
            setFullscreen();
        }
        // Delays the bar animation by 200 ms so it runs after the new layout.
        handler.postDelayed(orientationTask,200);
        super.onConfigurationChanged(newConfig);
    }

    public final void loadVideo(String path){
        // Shows a toast and returns without loading when the path is empty; a null path would
        // throw here.
        if(path.equals("")) {
            Toast.makeText(this, "地址为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Sets the source and the listeners; playback waits for onPrepared and a start message.
        videoView.setVideoPath(path);
        videoView.requestFocus();
        videoView.setOnInfoListener(this);
        // Sets the player's buffer size to 1024 before preparation.
        videoView.setBufferSize(1024);
        videoView.setOnBufferingUpdateListener(this);
        videoView.setOnPreparedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls Vitamio's initialization check with the application context before the layout that
        // holds the VideoView is inflated.
        Vitamio.isInitialized(getApplicationContext());
        setContentView(R.layout.activity_playback);
        Bundle bundle = getIntent().getExtras();
        // A mode of 1 means a local file, and any other value (0) means a remote one. A null extras
        // bundle would throw here.
        isLocal = bundle.getInt("mode") ==1?true:false;
        // Local mode reads the name and recording time; remote mode instead reads fPath and the
        // lock flag.
        if(isLocal) {
            path = bundle.getString("path");
            name = bundle.getString("name");
            date = bundle.getString("videoTime");
            position = bundle.getInt("pos");
        } else{
            path =bundle.getString("path");
            filePath = bundle.getString("fPath");
            locked = bundle.getBoolean("lock");
            position = bundle.getInt("pos");
        }
        Log.e("LOGAN_TAG",path);
        // Must run after the extras are read, because initViews checks isLocal and locked, and
        // before loadVideo, which needs videoView.
        initViews();
        loadVideo(path);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the player without clearing isPlaying, so onResume can tell whether to resume.
        videoView.pause();
        AppLog.debug("video onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only if playback was running; a paused video stays paused.
        if(isPlaying){
            videoView.resume();
            AppLog.debug("video onResume");
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        /**
         * stop progress runnable
         */
        handler.removeCallbacks(progressTask );
        // Clears the view reference; the lock success callback checks it for null before
        // reloading.
        videoView = null;
        AppLog.debug("video onDestroy");

    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int info, int extra) {
        // Pauses when the player starts buffering and starts again when buffering ends, through
        // the same messages the play button uses.
        switch (info) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                /**
                 * pause while buffering
                 */
                handler.sendEmptyMessage(4099);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                /**
                 * resume when buffering ends
                 */
                handler.sendEmptyMessage(4097);
                break;
        }
        // Returns true for every info code, marking each one as handled.
        return true;
    }

    /**
     * user action
     **/
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Same result handling as onBackPressed, but it finishes in any orientation.
            case R.id.back_btn:
                if(resultChanged) {
                    Intent intent = new Intent();
                    intent.putExtra("pos", position);
                    intent.putExtra("fPath", filePath);
                    intent.putExtra("path", path);
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
            case R.id.delete_btn:
                // Asks for confirmation first; the video file is deleted only in onConfirm.
                ConfirmDialog delDlg =new ConfirmDialog(this,null,getString(R.string.del_video_confirm),getString(R.string.cancel), getString(R.string.ok));
                delDlg.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }

                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        // Deletes the file at path only if it exists, then returns result code 2
                        // with the position, whether or not the delete worked.
                        File file = new File(path);
                        if (file.exists()){
                            file.delete();
                        }
                        Intent intent = new Intent();
                        intent.putExtra("pos",position);
                        setResult(2, intent);
                        finish();
                    }
                });
                delDlg.show();
                break;
            case R.id.play_btn:
                // After the end, seeks to 0 and starts; otherwise toggles between pause (4099) and
                // start (4097).
                if(isCompleted){
                    videoView.seekTo(0);
                    handler.sendEmptyMessage((4097));
                }else {
                handler.sendEmptyMessage((isPlaying) ? 4099 : 4097);
                }
                break;
            case R.id.lock_btn:
                // In local mode the lock button serves as share and only shows a toast.
                if(isLocal){
                    Toast.makeText(getApplicationContext(),"click share",Toast.LENGTH_SHORT).show();

                }else{
                ConfirmDialog confirmDialog = new ConfirmDialog(this,null,getString(R.string.lock_confirm),getString(R.string.cancel),getString(R.string.ok));
                confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }

                    @Override
                    public void onConfirm(DialogInterface dialog) {
                        // Saves the current position so the reloaded video can continue from the
                        // same point.
                        lockPosition = (int) videoView.getCurrentPosition();

                        AppLog.info("lock current:" + lockPosition);

                        // Pauses through the handler so polling stops while the request is
                        // pending.
                        handler.sendEmptyMessage(4099);
                        // Sends command 8011 with the remote file path and handles the reply in
                        // the listener below.
                        RequestSender.sendCommandWithString(8011, 8011, filePath, new OnResponseListener() {

                            @Override
                            public void onStart(int what) {

                            }

                            @Override
                            public void onSucceed(int what, Response response) {
                                // Logs the response code and network time along with the raw body
                                // before parsing.
                                int responseCode = response.getHeaders().getResponseCode();
                                String headResult = String.format(Locale.getDefault(), "{响应码:%1$d, 耗时:%2$d毫秒}", responseCode, response.getNetworkMillis());
                                String result = (String) response.get();
                                AppLog.info("onSucceed what:" + what + ", responseCode:" + responseCode + ", headResult:" + headResult + ", result:\n" + result);
                                JsonResponse jsonResponse = ResponseParser.parse(result);
                                // A reply without a file path is a refused lock and is handled as
                                // a failure, so filePath and path keep the video's.
                                if (jsonResponse == null || jsonResponse.getFilePath() == null) {
                                    // Calls this listener's onFailed directly, which shows the
                                    // failure toast, and returns without changing any field.
                                    onFailed(what, response);
                                    return;
                                }
                                if (jsonResponse != null) {
                                    filePath = jsonResponse.getFilePath();
                                    if(filePath !=null){
                                        // Maps the reply's drive prefix to the base URL and turns
                                        // backslashes into slashes; "A:\\DCIM\\a.mp4" becomes
                                        // baseUrl() + "/DCIM/a.mp4".
                                        path =filePath.replace("A:", RequestSender.baseUrl()).replace("\\", "/");
                                        AppLog.info("onSucceed fPath:" + filePath);
                                    }
                                }

                                // Marks the result as changed so that leaving the screen returns
                                // the new fPath and path.
                                resultChanged = true;
                                // After onDestroy there is no video view to load into.
                                if (videoView != null) loadVideo(path);
                                // Skips UI work if the activity is already finishing when the
                                // reply arrives.
                                if (!isFinishing()) {
                                    lockButton.setVisibility(View.GONE);
                                    Toast.makeText(Playback2Activity.this, getString(R.string.lock_suc), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailed(int what, Response response) {
                                // Shows the failure toast only while the activity is not
                                // finishing; the video stays paused either way.
                                if (!isFinishing()) Toast.makeText(Playback2Activity.this, getString(R.string.lock_fail), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFinish(int what) {

                            }
                        });
                    }
                });
                confirmDialog.show();
                }

                break;
            case R.id.ijk_layout:
                // Tapping the video toggles the control bars in landscape only; in portrait they
                // stay visible.
                int screenOrientation=getResources().getConfiguration().orientation;
                if(screenOrientation == Configuration.ORIENTATION_PORTRAIT){

                }else if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
                    if(toolbar.getVisibility() == View.GONE){
                        showControls();
                    }else {
                        hideControls();
                    }
                }
                break;
            default:
                break;
        }


    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates the label only for drags, since programmatic updates from progressTask set the
        // label themselves.
        if(fromUser){
            currentTimeView.setText(formatTime(progress));
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Clears the flag before seeking, so the next poll reads the new player position.
        isSeeking = false;
        videoView.seekTo(seekBar.getProgress());
        // Sets the seek-complete listener again on every drag; when the seek finishes, it sends
        // the 4099 pause message.
        videoView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                AppLog.verbose("video seek complete!!");
                handler.sendEmptyMessage(4099);
            }
        });
    }

}
