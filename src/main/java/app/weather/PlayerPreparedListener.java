/*
 * Sets every prepared video to loop endlessly and tells the player not to hold the screen on
 * during playback.
 */
package app.weather;

import android.media.MediaPlayer;

final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    final ActivityWeatherRoot activity;

    PlayerPreparedListener(ActivityWeatherRoot activity) {
        this.activity = activity;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setLooping(true);
        mediaPlayer.setScreenOnWhilePlaying(false);
    }
}
