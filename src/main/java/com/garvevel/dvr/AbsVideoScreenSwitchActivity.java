/*
 * Base activity that owns a single VideoPlayView and nests every content layout inside the
 * container of activity_video_layout. The player is created in onCreate, so it exists before a
 * subclass's onCreate code runs after calling super. On each onStart it is removed from any parent
 * and handed to the subclass through attachVideo. onStop stops and releases it, and onDestroy
 * tears it down, drops the reference and clears a preferences file named after the concrete class.
 */
package com.garvevel.dvr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.dfsx.videoijkplayer.VideoPlayView;
import com.inseal.CarDVR.R;

public abstract class AbsVideoScreenSwitchActivity extends FragmentActivity{
	

	public VideoPlayView videoPlayView;
	public FrameLayout videoContainer;
	/**
	 * Hides the videoContainer field only if a subclass has assigned it, since the setContentView
	 * overrides fill a local of the same name, then asks the subclass to place the player.
	 */
	public void resetVideoView() {
		if(videoContainer != null) {
            videoContainer.setVisibility(View.GONE);
		}
		attachVideo(videoPlayView);
	}
	
	public abstract void attachVideo(VideoPlayView videoPlayView);
	
	public final void clearPlayerPrefs() {
		// Using the runtime class name gives each subclass its own file; commit writes
		// synchronously before returning.
		SharedPreferences sp = getSharedPreferences("ABsVideo_play_" + getClass().getName(), MODE_PRIVATE);
		sp.edit().clear().commit();
	}
	
	public final void initVideoView() {
		videoPlayView = new VideoPlayView(this);
		videoPlayView.setShowContoller(false);
		ViewGroup.LayoutParams vLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		videoPlayView.setLayoutParams(vLP);
	}
	
	public void detachVideoView(VideoPlayView videoPlayView) {
		if(videoPlayView != null ){
			ViewGroup vg  = (ViewGroup) videoPlayView.getParent();
			if(vg != null) {
				vg.removeView(videoPlayView);
			}
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initVideoView();	
	}
	
	@Override  
    public void onDestroy() {
    	super.onDestroy();
    	videoPlayView.stop();
    	videoPlayView.release();
    	videoPlayView.onDestroy();
    	detachVideoView(videoPlayView);
    	videoPlayView = null;
    	clearPlayerPrefs();
    }
	
	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Detaching first is needed because Android refuses to add a View that still has a parent,
		// which attachVideo may try to do.
		detachVideoView(videoPlayView);
		resetVideoView();
	}

	@Override
	public void onStop() {
		super.onStop();
		videoPlayView.stop();
    	videoPlayView.release();
	}
	
	@Override
    public void setContentView(int layoutResID){
		// The requested layoutResID never becomes the root; it is inflated into the wrapper's
		// container instead.
		super.setContentView(R.layout.activity_video_layout);
		FrameLayout videoContainer = (FrameLayout) findViewById(R.id.video_act_layout_container);
		LayoutInflater.from(this).inflate(layoutResID, videoContainer);
    }
	
	@Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
		// Both View overloads build the same wrapper and add the given view into its container
		// before setting the wrapper as content.
		View root = LayoutInflater.from(this).inflate(R.layout.activity_video_layout, null);
		FrameLayout videoContainer = (FrameLayout) root.findViewById(R.id.video_act_layout_container);
		videoContainer.addView(view);
		super.setContentView(root, params);
	}
	
	@Override
    public void setContentView(View view) {
		View root = LayoutInflater.from(this).inflate(R.layout.activity_video_layout, null);
		FrameLayout videoContainer = (FrameLayout) root.findViewById(R.id.video_act_layout_container);
		videoContainer.addView(view);
        super.setContentView(root);
    }
	
}
