/*
 * Listens for the READ_WEATHER broadcast and rebuilds the activity's weather pages while keeping
 * the pager on its current page; other actions and null arguments are ignored.
 */
package app.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReadWeatherReceiver extends BroadcastReceiver {
    final ActivityWeatherRoot activity;

    public ReadWeatherReceiver(ActivityWeatherRoot activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null && context != null) {
            if ("hd.dt.weather.service.READ_WEATHER".equals(intent.getAction())) {
                activity.refreshPages(activity.viewPager.getCurrentItem());
            }
        }
    }
}
