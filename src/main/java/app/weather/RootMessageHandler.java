/*
 * Handles messages sent to the weather activity from background work. It applies a background
 * resource passed under positionKey to both the mask and background views, and it hides the mask.
 */
package app.weather;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class RootMessageHandler extends Handler {
    final ActivityWeatherRoot activity;

    RootMessageHandler(ActivityWeatherRoot activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {

        super.handleMessage(msg);

        // Apply the background sent along, if any
        if (msg.getData().containsKey(WeatherGlobals.positionKey)) {
            int resId = msg.getData().getInt(WeatherGlobals.positionKey);
            activity.maskView.setBackgroundResource(resId);
            activity.backgroundView.setBackgroundResource(resId);
        }

        // Hide the mask only if it's the latest background thread launched
        if (msg.getData().getLong(WeatherGlobals.iterationNumberKey) == activity.refreshCount) {
            activity.maskView.setVisibility(View.GONE);

        }
    }
}
