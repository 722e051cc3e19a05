/*
 * Widget provider for WidgetService. Each received broadcast starts that service and re-arms an
 * alarm that starts it again every minute, and deleting widgets removes their stored layout and
 * background keys. The base onReceive routes update broadcasts to onUpdate, which calls
 * refreshWidget with a null intent before onReceive calls it with the real one.
 */
package hd.dt.weather.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Starts WidgetService for a received broadcast, then re-arms an alarm that starts it again at
	 * the start of every minute while a widget of this kind is placed; with none it stays cancelled.
	 */
	private static void refreshWidget(Context context, Intent intent) {

		// start appwidget service to update widget
		final Context appContext = context.getApplicationContext();
		Intent serviceIntent = new Intent(appContext, WidgetService.class);
		PendingIntent service = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The block below starts the service for any non-null intent, so a force_refresh broadcast
		// starts it twice, the first time with the extra set.
		if (intent != null && intent.getBooleanExtra("force_refresh", false)) {
			serviceIntent.putExtra("force_refresh", true);
			context.startService(serviceIntent);
		}
		if (intent != null) {
			if (intent.getAction() != null && intent.getAction().equals("hd.dt.weather.widget.FONT_UPDATE")) {
				context.startService(serviceIntent);
			} else
				context.startService(serviceIntent);
		}

		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The old alarm is removed before the widget count is checked, so with no widgets left
		// nothing is re-armed.
		alarm.cancel(service);
		long currentMS = System.currentTimeMillis();
		// Next whole-minute boundary: at 61,500 ms the remainder is 1,500, so 58,500 is added and
		// the first alarm fires at 120,000.
		long firstMinuteMS = currentMS + (1000 * 60 - (currentMS % (1000 * 60)));
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class)).length > 0)
			alarm.setRepeating(AlarmManager.RTC, firstMinuteMS, 1000 * 60, service);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences.Editor editor = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			editor.remove("widget_layout_" + appWidgetId);
			editor.remove("widget_background_" + appWidgetId);
		}
		// commit writes the removals synchronously before the base class is called.
		editor.commit();
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		// Started directly when the first widget of this kind is enabled, without waiting for the
		// first alarm.
		Intent intent = new Intent(context.getApplicationContext(), WidgetService.class);
		context.startService(intent);
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		refreshWidget(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		refreshWidget(context, null);
	}

}
