/*
 * Runs when a background transition animation ends and decides what the activity shows behind the
 * weather. It plays the looping video for the background when the video file exists and playback
 * is enabled, and otherwise shows the still image. With the still image it also offers a download
 * when downloads are enabled and the file is missing. With video, a ProgressPoller thread hides
 * the mask once frames appear; with the still image the mask is hidden at once.
 */
package app.weather;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import hd.dt.weather.preferences.Preferences;

import java.io.File;

final class VideoReadyCallback extends AnimatorListenerAdapter {
    /**
     * The refreshCount value at the time the animation was set up. A later refresh changes
     * refreshCount, so a stale callback does nothing.
     */
    private final long requestId;
    private final int backgroundRes;
    final ActivityWeatherRoot owner;

    VideoReadyCallback(ActivityWeatherRoot activity, long requestId, int backgroundRes) {
        owner = activity;
        this.requestId = requestId;
        this.backgroundRes = backgroundRes;
    }


    @Override
    public final void onAnimationEnd(Animator animation) {
        if (requestId == owner.refreshCount) {

            // Set initial background
            owner.backgroundView.setBackgroundResource(backgroundRes);

            // Stop playing any previous video, if any
            owner.videoView.stopPlayback();

            // Play the video if it exists and playback is enabled, otherwise show the still background
            if (new File(WeatherUtils.getVideoPath(backgroundRes)).exists() && Preferences.isPlayAnimationEnabled(owner.context)) {
                owner.downloadText.setVisibility(View.INVISIBLE);
                owner.backgroundView.setVisibility(View.GONE);
                owner.videoView.setVisibility(View.VISIBLE);
                owner.videoView.setVideoPath(WeatherUtils.getVideoPath(backgroundRes));
                owner.videoView.start();
                // Hide the mask once playback has started
                owner.videoThread = new Thread(new ProgressPoller(this));
                owner.videoThread.start();
            } else {
                owner.backgroundView.setVisibility(View.VISIBLE);
                owner.videoView.setVisibility(View.INVISIBLE);
                owner.maskView.setVisibility(View.GONE);

                if (Preferences.isDownloadAnimationEnabled(owner.context) && !new File(WeatherUtils.getVideoPath(backgroundRes)).exists()) {
                    // Offer the video for download
                    owner.downloadText.setVisibility(View.VISIBLE);
                    owner.downloadText.setOnClickListener(new DownloadClickListener(this, backgroundRes));
                } else {
                    // When the video exists but playback is off, or when downloads are disabled,
                    // no download link is shown.
                    owner.downloadText.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
