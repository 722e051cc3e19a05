/*
 * Swallows every media player error: returning true marks it as handled, so the player does not go
 * on to call its completion listener.
 */
package app.weather;

import android.media.MediaPlayer;

final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    final ActivityWeatherRoot activity;

    PlayerErrorListener(ActivityWeatherRoot activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        return true;
    }
}
