/*
 * Configures the video player once it is prepared. The clip loops and does not keep the screen on.
 */
package hd.dt.weather.about;

import android.media.MediaPlayer;

final class PreparedListener implements MediaPlayer.OnPreparedListener {

	final ActivityAbout activity;
	
	PreparedListener(ActivityAbout about) { 
		super();
		activity = about;
	}
	
	@Override
	public final void onPrepared(MediaPlayer mp) {
        // Looping keeps the background video running for as long as the page stays selected.
        mp.setLooping(true);
        mp.setScreenOnWhilePlaying(false);
	}
	
}
