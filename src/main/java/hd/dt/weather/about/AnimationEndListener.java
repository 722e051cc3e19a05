/*
 * Finishes a mask fade-in for one page selection, but only if no newer selection has raised the
 * token since. If a local video exists for the icon, it plays the video and starts a poller that
 * hides the mask once frames advance. Otherwise it shows the still background at once and may
 * offer a download link.
 */
package hd.dt.weather.about;

import android.view.View;

import app.weather.WeatherUtils;
import hd.dt.weather.preferences.Preferences;

import java.io.File;

final class AnimationEndListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
	  
  		final ActivityAbout activity;
  		private final int iconRes;
  		private final long startToken;

		AnimationEndListener(ActivityAbout about, long token, int resId) {
  			activity = about;
  			startToken = token;
  			iconRes = resId;
		}
		
		@Override
		public final void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
			// Ignore animations superseded by a newer page selection
			if (startToken == activity.animationToken) {
				// The background is switched first, so it already matches the icon whether the
				// video or the still image ends up shown.
				activity.backgroundImage.setBackgroundResource(iconRes);
			  	
			  	activity.videoView.stopPlayback();
			  	
			  	// The video file name is derived from the icon id, so each icon has at most one
			  	// local clip.
			  	if ( (new File(WeatherUtils.getVideoPath(iconRes))).exists() ) {
		  			activity.downloadText.setVisibility(View.INVISIBLE);
		  			activity.backgroundImage.setVisibility(View.GONE);
		  			
					activity.videoView.setVisibility(View.VISIBLE);
		  			activity.videoView.setVideoPath(WeatherUtils.getVideoPath(iconRes));
		  			activity.videoView.start();
		  			
		  			// The poller is stored on the activity, so the next showIcon can interrupt it.
		  			activity.videoThread = new Thread(new VideoStartPoller(this));
		  			activity.videoThread.start();
		  		}
		  		else {
		  			// Without a video, the mask is hidden immediately because no playback start
		  			// needs to be awaited.
		  			activity.backgroundImage.setVisibility(View.VISIBLE);
		  			activity.videoView.setVisibility(View.INVISIBLE);
		  			activity.maskImage.setVisibility(View.GONE);
		  			
		  			// The download link appears only when the user preference allows animation
		  			// downloads.
		  			if (Preferences.isDownloadAnimationEnabled(activity.context) && 
		  				!(new File(WeatherUtils.getVideoPath(iconRes))).exists()) {
		  				
		  				activity.downloadText.setVisibility(View.VISIBLE);
			  			activity.downloadText.setOnClickListener(new DownloadClickListener(this, iconRes));
		  			}
		  			else {
		  				activity.downloadText.setVisibility(View.INVISIBLE);
		  			}
		  		}
			}	    
		}
}
