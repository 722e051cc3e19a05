/*
 * Widget provider that keeps its widgets refreshed through WidgetMediumService. Any received
 * broadcast starts the service and re-arms an alarm that starts it again every minute, and
 * deleting widgets drops their per-widget preference keys. onReceive first hands the broadcast to
 * the base class, which routes update broadcasts to onUpdate, and then calls refreshWidget itself.
 * An update broadcast therefore runs refreshWidget twice, the first time with a null intent.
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

public class WidgetMedium extends AppWidgetProvider {

	/**
	 * Starts WidgetMediumService for a received broadcast, then re-arms an alarm that starts it
	 * again at the start of every minute while a widget of this kind is placed; with none it stays
	 * cancelled.
	 */
	private static void refreshWidget(Context context, Intent intent) {

		// start appwidget service to update widget
		final Context appContext = context.getApplicationContext();
		Intent serviceIntent = new Intent(appContext, WidgetMediumService.class);
		PendingIntent service = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// A force_refresh broadcast starts the service here and again in the block below, which
		// starts it for every non-null intent.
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
		// Cancelling first means the alarm stays off whenever no widget of this kind remains.
		alarm.cancel(service);
		long currentMS = System.currentTimeMillis();
		// Rounds up to the next whole minute: at 125,000 ms the remainder is 5,000, so 55,000 is
		// added, giving 180,000. At an exact minute boundary a full 60,000 is added.
		long firstMinuteMS = currentMS + (1000 * 60 - (currentMS % (1000 * 60)));
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetMedium.class)).length > 0)
			alarm.setRepeating(AlarmManager.RTC, firstMinuteMS, 1000 * 60, service);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences.Editor editor = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			// Keys carry the widget id as a suffix, so only the deleted widgets' settings are
			// removed.
			editor.remove("widget_layout_" + appWidgetId);
			editor.remove("widget_background_" + appWidgetId);
		}
		editor.commit();
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		Intent intent = new Intent(context, WidgetMediumService.class);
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
		// With a null intent refreshWidget starts nothing; it only re-arms or cancels the alarm.
		refreshWidget(context, null);
	}

}
