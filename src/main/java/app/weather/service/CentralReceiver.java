/*
 * Reacts to system broadcasts to keep weather updates and displays current. Boot reschedules the
 * update alarm and redraws widgets. Connectivity changes and unlocking start WeatherUpdateService
 * when an update is due and stop it otherwise. Clock, zone, locale and alarm changes are forwarded
 * as a font-update broadcast. The static helpers share one alarm scheme: scheduleNextUpdate
 * derives the alarm time from the stored last-update time, and refreshWidgets pushes a forced
 * refresh to both widget providers and the notification service.
 */
package app.weather.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.format.DateUtils;

import app.weather.WeatherUtils;
import hd.dt.weather.preferences.Preferences;
import hd.dt.weather.widget.WidgetMedium;
import hd.dt.weather.widget.WidgetProvider;

public class CentralReceiver extends BroadcastReceiver
{
	private static String TAG = "CentralReceiver";
	
	/**
	 * Both variants use request code 0 and differ only in action, so they are two distinct
	 * PendingIntents; FLAG_UPDATE_CURRENT reuses a matching one instead of creating another.
	 */
	private static PendingIntent getUpdatePendingIntent(Context context, boolean isFirst) 
    {
		Intent intent = new Intent(context, WeatherUpdateService.class);

		if(isFirst)
			intent.setAction("ACTION_FORCE_UPDATE");
		
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void refreshWidgets(Context context) 
	{
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.putExtra("force_refresh", true);
		context.sendBroadcast(intent);
		
		intent = new Intent(context, WidgetMedium.class);
		intent.putExtra("force_refresh", true);
		context.sendBroadcast(intent);
		
		context.startService(new Intent(context, NotificationService.class));
	}
	
	public static void scheduleAlarm(Context context, long offsetInMillis)
	{
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A zero or negative offset gives a time already past, which AlarmManager fires at once;
		// setting it again with the same PendingIntent replaces the earlier alarm.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + offsetInMillis, getUpdatePendingIntent(context, false));
	}
	
	public static void scheduleNextUpdate(Context context) 
	{
		long lastUpdate = Preferences.getLastUpdated(context);
		
		if(lastUpdate == 0)
			scheduleAlarm(context, 0);
		else
		{
			long interval = Preferences.getUpdateIntervalInMillis(context);
			// Example: last update at 10:00, interval one hour and now 10:20 give an offset of 40
			// minutes; at 11:30 the offset is negative and the alarm fires immediately.
			scheduleAlarm(context, lastUpdate + interval - System.currentTimeMillis());
		}
	}
	
	public static void cancelAlarms(Context context) 
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Both action variants are cancelled, because an alarm may have been set with either.
		alarmManager.cancel(getUpdatePendingIntent(context, true));
		alarmManager.cancel(getUpdatePendingIntent(context, false));
	}
	
	private static boolean shouldUpdate(Context context)
	{
		long lastUpdate = Preferences.getLastUpdated(context);
		long now = System.currentTimeMillis();
		int interval = Preferences.getUpdateInterval(context);
		// Elapsed time is cut to whole minutes, so 59.9 minutes against an interval of 60 gives 59
		// and no update.
		return Preferences.isAutoUpdateEnabled(context) && WeatherUtils.isNotificationAllowed(context) && (now - lastUpdate) / DateUtils.MINUTE_IN_MILLIS >= interval;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent == null)
            return;
		
		String action = intent.getAction();
		
		if(action == null)
			return;

		if(action.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			scheduleNextUpdate(context);
			refreshWidgets(context);
		}
		else if(action.equals("hd.dt.weather.service.READ_WEATHER"))
			refreshWidgets(context);
		else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
        {
			// A missing extra counts as connected.
			boolean networkUp = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			
			Intent servIntent = new Intent(context, WeatherUpdateService.class);
			
			if(networkUp && shouldUpdate(context))
		        context.startService(servIntent);
			else
		        context.stopService(servIntent);
        }
		else if(action.equals(Intent.ACTION_USER_PRESENT))
		{
			Intent servIntent = new Intent(context, WeatherUpdateService.class);
			
			if(shouldUpdate(context))
	            context.startService(servIntent);
			else
	            context.stopService(servIntent);
		}
		else if(Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action) || 
				Intent.ACTION_DATE_CHANGED.equals(action) || "com.android.deskclock.NEXT_ALARM_TIME_SET".equals(action) || 
				Intent.ACTION_LOCALE_CHANGED.equals(action))
		{
			context.sendBroadcast(new Intent("hd.dt.weather.widget.FONT_UPDATE"));
		}
		else if("hd.dt.weather.NEW_VERSION".equals(action))
		{
			// Nothing is done for a new version broadcast
		}
	}
}
