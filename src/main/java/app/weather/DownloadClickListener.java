/*
 * Starts the download of the video that belongs to a background when the user taps the download
 * text, or shows a network error toast when the device is offline. The file name comes from the
 * background resource id given at construction, and the activity is reached through the owning
 * VideoReadyCallback.
 */
package app.weather;

import android.view.View;
import android.widget.Toast;

final class DownloadClickListener implements View.OnClickListener {
    final VideoReadyCallback owner;
    private final int backgroundRes;

    DownloadClickListener(VideoReadyCallback owner, int backgroundRes) {
        this.owner = owner;
        this.backgroundRes = backgroundRes;
    }

    @Override
    public final void onClick(View v) {
        if (WeatherUtils.isNetworkAvailable(owner.owner.context)) {

            // Show the progress bar instead of the download link
            owner.owner.downloadText.setVisibility(View.INVISIBLE);
            owner.owner.progressBar.setVisibility(View.VISIBLE);

            // Download the accompanying file
            try {
                VideoDownloadTask task = new VideoDownloadTask(owner.owner, WeatherUtils.getVideoFileName(backgroundRes));
                task.execute(new String[0]);
            } catch (Exception e) {
            }

        } else {
            // Network is unavailable
            Toast.makeText(owner.owner.context, R.string.network_error, Toast.LENGTH_LONG).show();
        }
    }
}
