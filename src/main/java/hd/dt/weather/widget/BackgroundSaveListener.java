/*
 * Saves the background choice the user made in the widget setup screen, tells running widgets to
 * redraw, and returns the placed widget's id as a success result before closing that screen. The
 * choice is stored in the "dt_weather" preferences, under a key that includes the widget id.
 */
package hd.dt.weather.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

final class BackgroundSaveListener
        implements View.OnClickListener {

    final ConfigWeatherWidget widget;

    BackgroundSaveListener(ConfigWeatherWidget activity) {
        this.widget = activity;
    }

    @Override
    public final void onClick(View v) {

        // The checks run in order and a later checked button overrides an earlier one, so
        // "transparent" wins over "dark", which wins over "light"; with none checked the value
        // stays "light".
        String bckground = "light";
        if (this.widget.lightSkinButton.isChecked()) bckground = "light";
        if (this.widget.darkSkinButton.isChecked()) bckground = "dark";
        if (this.widget.noBackgroundButton.isChecked()) bckground = "transparent";

        SharedPreferences prefs = this.widget.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("widget_background_" + this.widget.appWidgetId, bckground);
        // commit() writes synchronously, so the value is stored before the broadcast below can
        // trigger a redraw that reads it.
        edit.commit();
        Intent update = new Intent("hd.dt.weather.widget.FONT_UPDATE");
        this.widget.sendBroadcast(update);

        Intent result = new Intent();
        // RESULT_OK confirms the widget placement.
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widget.appWidgetId);
        this.widget.setResult(Activity.RESULT_OK, result);
        this.widget.finish();
    }
}
