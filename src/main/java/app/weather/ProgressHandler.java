/*
 * Applies download progress, sent as msg.arg1, to the activity's progress bar on the thread that
 * owns the handler. Values from 0 to 100 set the bar, showing it below 100 and hiding it at 100.
 * The values 999 and -999 switch it into and out of indeterminate mode.
 */
package app.weather;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

public final class ProgressHandler extends Handler {
    /**
     * The weak reference lets the activity be collected while messages are still pending. A
     * collected activity makes get() return null, and the exception that follows is caught and the
     * message dropped.
     */
    private final WeakReference activityRef;

    ProgressHandler(ActivityWeatherRoot activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public final void handleMessage(Message msg) {
        int progress;

        try {
            ActivityWeatherRoot activity = (ActivityWeatherRoot) activityRef.get();
            progress = msg.arg1;

            // The download text is hidden for any in-range value, so it does not show beside the
            // bar.
            if (progress <= 100 && progress >= 0) {
                // Set progress bar to indicate set value

                activity.progressBar.setProgress(progress);
                if (progress < 100) {
                    activity.progressBar.setVisibility(View.VISIBLE);
                } else if (progress == 100) {
                    activity.progressBar.setVisibility(View.INVISIBLE);
                }
                activity.downloadText.setVisibility(View.INVISIBLE);
            } else if (progress == 999) {
                activity.progressBar.setIndeterminate(true);
                activity.progressBar.setVisibility(View.VISIBLE);
            } else if (progress == -999) {
                activity.progressBar.setIndeterminate(false);
                activity.progressBar.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ignored) {
        }
    }
}
