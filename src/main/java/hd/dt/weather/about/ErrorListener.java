/*
 * Media player error callback. It returns true, which tells the player the error was handled, so
 * no completion callback follows.
 */
package hd.dt.weather.about;

import android.media.MediaPlayer;

final class ErrorListener implements MediaPlayer.OnErrorListener {
	
	final ActivityAbout activity;
	
	ErrorListener(ActivityAbout about) {
		super();
		
		activity = about;
	}

	// Swallow playback errors so no error dialog is shown
	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		return true;
	}

}
