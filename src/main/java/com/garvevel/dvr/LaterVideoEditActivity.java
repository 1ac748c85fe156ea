/*
 * Plays back the video file whose path arrives in the "path" intent extra, and lets the user share
 * it, send it back for re-cutting, or save it to the gallery. The views are built on the first
 * onResume, not in onCreate. Once the player is prepared, progressRunnable polls the position
 * through progressHandler and keeps the seek bar and time labels in step. The flags playing,
 * seekPending, seekPosition and seekingForward are shared by the seek bar listener, the poll loop
 * and the play/pause button. onPause stops polling and pauses the player, and onResume restarts
 * both if playback was running.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dfsx.videoijkplayer.VideoPlayView;
import com.inseal.CarDVR.R;

import app.util.AppLog;
import app.util.MediaScanner;
import app.util.ShareHelper;

import dialog.ConfirmDialog;

import java.io.File;

public class LaterVideoEditActivity extends BaseActivity implements View.OnTouchListener
{
	public VideoPlayView videoView;
	public FrameLayout videoLayout;
	public LinearLayout buttonBar;
	public RelativeLayout titleBar;
	
	public ImageButton backButton;
	public ImageButton playPauseButton;
	public SeekBar seekBar;
	public TextView shareButton;
	public TextView recutButton;
	public TextView saveButton;
	public TextView currentTimeView;
	public TextView totalTimeView;
	public TextView titleView;
	
	/**
	 * Last position read by the poll loop, in ms; it is still 0 when initWidgets calls seekTo, so
	 * a new video starts at the beginning.
	 */
	public int playPosition = 0;
	/**
	 * Starts true so that onPrepared starts playback on its own; the play/pause button and the
	 * parking step in the poll loop flip it.
	 */
	public boolean playing = true;
	/**
	 * Set when the poll loop parks the player at 0; the next press of play then seeks to
	 * seekPosition before starting.
	 */
	public boolean seekPending = false;
	public boolean controlsLocked = false;
	public boolean controlsVisible = true;
	/**
	 * Set when the video is loaded and cleared by the poll loop once a non-zero position is
	 * reported.
	 */
	public boolean needsSeek = false;
	/**
	 * Set by onUserLeaveHint; the next press of play seeks back to playPosition first.
	 */
	public boolean leftActivity = false;
	/**
	 * False between onPause and onResume, which keeps the poll loop from taking its
	 * onPlaybackEnded branch while the activity is in the background.
	 */
	public boolean active = true;
	/**
	 * Direction of the last user drag; the poll loop uses it to ignore positions reported before
	 * that seek has taken effect.
	 */
	public boolean seekingForward = true;
	
	public int seekPosition;
	/**
	 * Once true, cleanUpAndFinish keeps the video file instead of deleting it.
	 */
	public boolean sharing=false;//是否正在分享
	public String videoPath;
	/**
	 * Created on the thread that builds the activity, so progressRunnable runs there and can
	 * update views directly.
	 */
	public Handler progressHandler = new Handler();
	
	public ConfirmDialog dialog=null;
	public boolean firstResume = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		 
		// The launching intent must carry extras; if it has none, getExtras() returns null and
		// this line throws.
		videoPath=getIntent().getExtras().getString("path");
		AppLog.info("laterEditVideo path:"+videoPath);
	}
	
	/**
	 * Deletes the video file unless a share was started, first writing "hasCut" as false to the
	 * "videoEidt" preferences, and then finishes in every case.
	 */
	private void cleanUpAndFinish(){
		if (!sharing) {
			File file=new File(videoPath);
			if(file.exists()){
				SharedPreferences videoEdit=this.getSharedPreferences("videoEidt",MODE_PRIVATE);
				videoEdit.edit().putBoolean("hasCut", false).commit();
				file.delete();
			}
			
		}
		this.finish();
	}
	
	/**
	 * Runs once, from the first onResume. VideoPlayView goes in at index 0, so it is drawn beneath
	 * any other children of videoLayout. The prepared listener is attached after the path and the
	 * initial seek are set.
	 */
	private void initWidgets()
	{
		AppLog.debug("ActivityinitialWidgets");
		setContentView(R.layout.activity_later_video_edit);

		backButton = (ImageButton)findViewById(R.id.bar_left_imgBtn);
		titleView = (TextView)findViewById(R.id.bar_gallery);
		videoLayout = (FrameLayout)findViewById(R.id.layout_video);
		videoView=new VideoPlayView(this);
		videoView.setPlayBack(true);
		videoLayout.addView(videoView, 0);
		videoView.setOnTouchListener(this);
		seekBar = (SeekBar)findViewById(R.id.sbVideo);
		playPauseButton = (ImageButton)findViewById(R.id.btn_playpause);
		currentTimeView = (TextView)findViewById(R.id.txt_current);
		totalTimeView = (TextView)findViewById(R.id.txt_total);
		buttonBar = (LinearLayout)findViewById(R.id.button_bar);
		titleBar = (RelativeLayout)findViewById(R.id.title_bar);
		shareButton=(TextView)findViewById(R.id.btn_share);
		recutButton=(TextView)findViewById(R.id.btn_recut);
		saveButton=(TextView)findViewById(R.id.btn_save);
		shareButton.setOnClickListener(clickListener);
		recutButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		titleView.setText(this.getString(R.string.video));
		playPauseButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LaterVideoEditActivity.this.finish();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// While the user drags, only the label and seekPosition change; the real seek happens
			// on release. Example: with playPosition 5000, dragging to 3000 sets seekingForward to
			// false.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					seekPosition = progress;
					if (seekPosition > playPosition) {
						seekingForward = true;
					} else {
						seekingForward = false;
					}
					currentTimeView.setText(formatTime(progress));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				videoView.seekTo(seekBar.getProgress());
				seekPosition = seekBar.getProgress();
			}
		});
		needsSeek = true;
		AppLog.event("jordan1 --path "+videoPath);
		videoView.setVideoPath(videoPath);
		videoView.seekTo(playPosition);
		videoView.setOnPreparedListener(preparedListener);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
        // Applies newConfig to the app resources using the system display metrics.
        getResources().updateConfiguration(newConfig, Resources.getSystem().getDisplayMetrics());     

		// Closes any dialog held in the field before the layout changes, unless the activity is
		// already finishing.
		if(dialog!=null&&dialog.isShowing()&&!this.isFinishing()){
			dialog.dismiss();
		}
	}
	
/**
 * In landscape, a finger-up toggles the title and button bars with slide animations, unless
 * controlsLocked is set. It returns true, so every touch on the video view is consumed, including
 * portrait touches that do nothing.
 */
public boolean onTouch(View view, MotionEvent motionEvent)
	{
		if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && !isPortrait()
				&& !controlsLocked)
		{
			if (controlsVisible)
			{
				titleBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_hide));
				titleBar.setVisibility(View.INVISIBLE);
				buttonBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_hide));
				buttonBar.setVisibility(View.INVISIBLE);
			}
			else
			{
				titleBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.topbar_translate_show));
				titleBar.setVisibility(View.VISIBLE);
				buttonBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottombar_translate_show));
				buttonBar.setVisibility(View.VISIBLE);
			}
			controlsVisible = !controlsVisible;
		}
		return true;
	}
	
	/**
	 * Converts ms to mm:ss, with minutes wrapping at 60: 3,725,000 ms is 3725 s, which is 62 min
	 * and so prints "02:05".
	 */
	private String formatTime(int time)
	{
		int seconds = time / 1000;
		int minutes = seconds / 60;

		return String.format("%02d:%02d", minutes % 60, seconds % 60);
	}
	
	public void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		
		leftActivity = true;
	}
	
	public VideoPlayView.OnPreparedListener preparedListener = new VideoPlayView.OnPreparedListener() {
		@Override
		public void onPrepared() {
			// The duration is only known after preparation, so the total label and the seek bar
			// maximum are set here.
			totalTimeView.setText(formatTime(videoView.getDuration()));
			if (playing) {
				videoView.start();
				playing = true;
				seekPending = false;
				if (!isPortrait()) {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
				} else {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
				}
			}
			seekBar.setMax(videoView.getDuration());
			// The first poll runs 300 ms after preparation.
			startProgressUpdates();
		}
	};
	
	/* Polls the playback position and updates the controls */
	public Runnable progressRunnable = new Runnable()
	{
		// After a forward seek it keeps rescheduling every 100 ms until the player reaches
		// seekPosition. After a backward seek it waits until the position is no more than 1200 ms
		// past the target. Example: target 3000 with position 4500 waits, because 4200 < 4500; at
		// 4100 the position is accepted and seekingForward resets.
		public void run()
		{
			playPosition = videoView.getCurrentPosition();
			int duration = videoView.getDuration();
			if (seekingForward) {
				if (seekPosition > playPosition) {
					progressHandler.postDelayed(progressRunnable, 100);
					return;
				}
			} else {
				if (seekPosition + 1200 < playPosition) {
					progressHandler.postDelayed(progressRunnable, 100);
					return;
				} else {
					seekingForward = true;
				}
			}
			seekPosition = playPosition;
			seekBar.setProgress(playPosition);
			currentTimeView.setText(formatTime(playPosition));
			if ((playPosition != 0) && needsSeek) {
				needsSeek = false;
			}
			
			// Stopped at 0 while active: it hands off to onPlaybackEnded and stops polling without
			// touching the button.
			if (!videoView.isPlaying() && (playPosition == 0) && active)
			{
				onPlaybackEnded();
				return;
			}
			
			// Positions close to the end are treated as the end of the file
			if ((playPosition == duration) || (playPosition + 500) >= duration) 
			{
				// Example: with a duration of 60000, a position of 59600 gives 60100 ≥ 60000, so
				// the controls snap back to 0.
				playPosition = 0;
				seekPosition = 0;
				seekBar.setProgress(playPosition);
				currentTimeView.setText(formatTime(playPosition));
			}
			
			// This is reached after the snap to 0 once the player has stopped, or at 0 while
			// inactive. It parks the player at 0 with the play icon and ends the loop; otherwise
			// polling continues every 100 ms.
			if (!videoView.isPlaying() && playPosition == 0) {
				if (!isPortrait()) {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
				} else {
					playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
				}
				playing = false;
				seekPending = true;
				videoView.pause();
				videoView.seekTo(playPosition);
			} else {
				progressHandler.postDelayed(progressRunnable, 100);
			}
		}
	};
	
	private void startProgressUpdates()
	{	
		progressHandler.postDelayed(progressRunnable, 300);
	}
	
	private void onPlaybackEnded()
	{
	}
	
	@Override
	public void onDestroy()
	{
		// The player is stopped and released before the reference is cleared and before
		// super.onDestroy.
		videoView.stop();
		videoView.release();
		videoView.onDestroy();
		videoView = null;
		super.onDestroy();
	}
	
	private boolean isPortrait()
	{
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode) {
		// Finishes directly rather than through cleanUpAndFinish, so the video file is kept; it
		// returns false.
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onPause()
	{
		// Polling is removed before the player is paused, so no run happens while the activity is
		// paused.
		active = false;		
		progressHandler.removeCallbacks(progressRunnable);
		videoView.pause();
		
		AppLog.event("ActivityonPause");
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		AppLog.event("ActivityonResume");
		active = true;
		// Skipped on the first resume, because videoView only exists after initWidgets, and while
		// the user has paused playback.
		if (!firstResume && playing)
		{
			videoView.start();
			progressHandler.postDelayed(progressRunnable, 100);
		}
		
		if (firstResume)
		{
			firstResume = false;
			// Widgets are built here on the first resume; later resumes only restart playback.
			initWidgets();
		}
		
		super.onResume();
	}
	
	public View.OnClickListener clickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			switch (view.getId())
			{
				// Pausing also stops the poll loop. Resuming seeks to seekPosition if the player
				// was parked, then to playPosition if the user had left; when both apply, the
				// second seek wins.
				case R.id.btn_playpause:
					if (playing)
					{
						videoView.pause();
						if (!isPortrait()) {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_cs);
						} else {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_play);
						}
						playing = false;
						progressHandler.removeCallbacks(progressRunnable);
						
					}
					else
					{
						if (seekPending) {
							videoView.seekTo(seekPosition);
						}
						if (leftActivity) {
							leftActivity = false;
							videoView.seekTo(playPosition);
						}
						videoView.start();
						if (!isPortrait()) {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_pause_cs);
						} else {
							playPauseButton.setBackgroundResource(R.drawable.bg_btn_playback_pause);
						}
						playing = true;
						seekPending = false;	
						startProgressUpdates();
					}
					break;
					
				case R.id.btn_share:
					AppLog.event("btn_share");
					
					// Nothing is shared when ensureNetworkAvailable reports false.
					if (!LocalActivity.ensureNetworkAvailable(LaterVideoEditActivity.this))
						return;
					AppLog.event("start shareFiles");
					// Marked before sharing so that a later cleanUpAndFinish keeps the file.
					sharing=true;
					ShareHelper.shareFile(LaterVideoEditActivity.this, 
							LaterVideoEditActivity.this.getString(R.string.share), 
							LaterVideoEditActivity.this.getString(R.string.share),
							"video share", videoPath,"video/*");
	              
					break;
					
				case R.id.btn_recut:
			
					String editPath="";
					SharedPreferences sharePreferenceVideo=getSharedPreferences("videoEidt",MODE_PRIVATE);
					// Uses "videoEditPath" from the "videoEidt" preferences, falling back to this
					// video's path.
					editPath=sharePreferenceVideo.getString("videoEditPath", videoPath);
					
					Intent intent=new Intent(LaterVideoEditActivity.this,VideoEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("path", editPath);
					intent.putExtras(bundle);
					
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					
					// Finishes and deletes this file unless it was shared or is the one handed to the
					// edit screen.
					if (editPath.equals(videoPath)) {
						finish();
					} else {
						cleanUpAndFinish();
					}
					break;
				case R.id.btn_save:
				{
					AppLog.info("Playback path:"+videoPath);
					File vfile=new File(videoPath);
					AppLog.info("Playback path:"+ vfile.getAbsolutePath());
					// Broadcasts a media scan for the file and also asks MediaScanner to save it
					// to the gallery. On success a dialog is shown on the UI thread and the
					// activity finishes when it is dismissed; a failure is only logged.
					Intent playbackVideoscan = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					playbackVideoscan.setData(Uri.fromFile(vfile));
					LaterVideoEditActivity.this.sendBroadcast(playbackVideoscan);	

					MediaScanner mScanner=new MediaScanner(LaterVideoEditActivity.this);
					MimeTypeMap mime = MimeTypeMap.getSingleton(); 
					// The MIME type comes from the "mp4" extension, whatever the file's actual
					// name.
					String fileMimeType = mime.getMimeTypeFromExtension("mp4");
					Log.i("rowan", "fileMimeType = " + fileMimeType);
					mScanner.setCallback(new MediaScanner.MediaScannerCallback(){

						@Override
						public void onSuccess() {
							AppLog.event("同步成功");
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									ConfirmDialog dialog=new ConfirmDialog(LaterVideoEditActivity.this, LaterVideoEditActivity.this.getString(R.string.sync_album), getString(R.string.ok));
									dialog.setDismissCallback(new ConfirmDialog.DismissCallback() {
										
										@Override
										public void onDismiss(DialogInterface dialog) {
											LaterVideoEditActivity.this.finish();
										}
									});
									dialog.show();
									
								}
							});
							
						}

						@Override
						public void onFailed() {
							AppLog.event("同步失败");
							
						}
						
					});
					mScanner.saveToGallery(LaterVideoEditActivity.this, vfile.getAbsolutePath(), fileMimeType);
					break;
				}
			
			}
			
		}
		
	};
	
	public DialogInterface.OnClickListener marketListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			Uri marketUri = Uri.parse("market://details?id=com.mxtech.videoplayer.ad");
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			
			startActivity(marketIntent);
			finish();
		}
	};	
}
