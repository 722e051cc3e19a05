/*
 * Posts or clears an ongoing notification showing the home city's current weather. Each start
 * command reads the notification preferences and fills a RemoteViews layout from the first
 * forecast entry of the home city. It wraps that layout in a notification that opens
 * ActivityWeatherRoot, then stops itself. One fixed id is used for both posting and cancelling,
 * and the time of the last post is kept in shared preferences, reset to 0 whenever the
 * notification is cleared.
 */
package app.weather.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import app.weather.ActivityWeatherRoot;
import app.weather.R;
import app.weather.WeatherUtils;
import hd.dt.weather.data.WeatherEntry;
import hd.dt.weather.data2.City;
import hd.dt.weather.data2.CityWeather;
import hd.dt.weather.preferences.Preferences;
import hd.dt.weather.provider.WeatherDataStore;

import java.util.ArrayList;
import java.util.List;

public class NotificationService extends Service
{
	private NotificationManager notificationManager;
	private SharedPreferences prefs;
	private Context context;
	private int notificationId;
		
	/**
	 * Returns one CityWeather per stored city that has at least one forecast, in store order;
	 * cities without forecasts are left out, and null is returned instead of an empty list.
	 */
	private static List buildCityWeatherList(Context context)
	{
        // The new store is not kept; the count and lookups that follow are static calls.
        new WeatherDataStore(context);
        int count = WeatherDataStore.countCities();
		List list = new ArrayList();
		
		if(count > 0)
		{
	        List cities = WeatherDataStore.getCities();
			
			for(int i = 0; i < count; i++)
			{
		        City city = WeatherDataStore.getCity(((City) cities.get(i)).name);
				List entries = WeatherDataStore.getForecasts(((City) cities.get(i)).name);
				
				if(!entries.isEmpty())
					list.add(new CityWeather(city, entries));
			}
		}
				
		return list.isEmpty() ? null : list;
	}
	
	private void clearNotification()
	{
		prefs.edit().putLong("notification_timestamp", 0).commit();
		notificationManager.cancel(notificationId);
	}
	
	@Override
	public void onCreate()
	{
		context = this;
		prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id makes notify replace the previous notification and lets cancel remove it.
		notificationId = 19813;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			if(Preferences.isNotificationEnabled(context))
			{
				// Only the string 1 selects type 1 and any other value gives 0; type 1 also picks
				// the icon variant for the small icon below.
				int type = prefs.getString("temp_color_notification", "1").equals("1") ? 1 : 0;
				boolean isWhiteText = Preferences.isNotificationWhiteText(context);
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
				
				// Both branches clear the background and differ only in text colour; the same
				// white-text flag later picks the large weather image.
				if(!isWhiteText)
				{
					remoteViews.setInt(R.id.notif_layout, "setBackgroundResource", 0);
					remoteViews.setTextColor(R.id.notification_description, Color.BLACK);
					remoteViews.setTextColor(R.id.notification_data, Color.BLACK);
					remoteViews.setTextColor(R.id.notification_temp, Color.BLACK);
					remoteViews.setTextColor(R.id.notification_update_time, Color.BLACK);
					remoteViews.setTextColor(R.id.notification_city, Color.BLACK);
				}
				else
				{
					remoteViews.setInt(R.id.notif_layout, "setBackgroundResource", 0);
					remoteViews.setTextColor(R.id.notification_description, Color.WHITE);
					remoteViews.setTextColor(R.id.notification_data, Color.WHITE);
					remoteViews.setTextColor(R.id.notification_temp, Color.WHITE);
					remoteViews.setTextColor(R.id.notification_update_time, Color.WHITE);
					remoteViews.setTextColor(R.id.notification_city, Color.WHITE);
				}
				
				new WeatherDataStore(context);
	            // The home index is applied to the filtered list built below.
	            int home = WeatherDataStore.getHomeCityIndex();
				
				// Each call rebuilds the list from the store; if no city has forecasts, the
				// notification is cleared.
				if(buildCityWeatherList(context) == null)
					clearNotification();
				else
				{
		            List list = ((CityWeather) buildCityWeatherList(context).get(home)).forecasts;
				
					if(list == null)
						clearNotification();
					else
					{
						String city = ((CityWeather) buildCityWeatherList(context).get(home)).city.name;
						// Captured before the notification is built and saved only after notify
						// returns.
						long currentTime = System.currentTimeMillis();
						
						remoteViews.setTextViewText(R.id.notification_update_time, Preferences.getFormattedDateTime("k:mm", Preferences.getLastUpdated(context)));
						// Wind, humidity and pressure all come from the first forecast entry,
						// which is shown as the current weather.
						remoteViews.setTextViewText(R.id.notification_data, "" + WeatherUtils.getWindDirection(context, ((WeatherEntry) list.get(0)).getWindDirection()) + ", " + ((WeatherEntry) list.get(0)).getWindSpeed() + context.getResources().getString(R.string.weather_wind_measure) + " | " + ((WeatherEntry) list.get(0)).getHumidity() + "% | " + ((WeatherEntry) list.get(0)).getPressureMmHg() + context.getResources().getString(R.string.weather_pressure_measure));
						remoteViews.setTextViewText(R.id.notification_description, Preferences.isShowShortDesc(context) ? WeatherUtils.capitalizeWords(WeatherUtils.getWeatherDescription(context, ((WeatherEntry) list.get(0)).getSymbol())) : WeatherUtils.getWeatherDescription(context, ((WeatherEntry) list.get(0)).getSymbol()));
						remoteViews.setTextViewText(R.id.notification_temp, String.valueOf(((WeatherEntry) list.get(0)).getTemperature()) + WeatherUtils.getTemperatureUnit(context));
						remoteViews.setImageViewResource(R.id.notification_image, WeatherUtils.getWeatherIcon(context, ((WeatherEntry) list.get(0)).getSymbol(), isWhiteText));
						remoteViews.setTextViewText(R.id.notification_city, city);
						
						// The temperature_symbol setting uses an icon chosen from the temperature;
						// any other setting uses the weather symbol icon.
						int icon = Preferences.getNotificationType(context).equals("temperature_symbol") ? WeatherUtils.getNotificationIcon(context, ((WeatherEntry) list.get(0)).getTemperature(), type) : WeatherUtils.getWeatherIcon(context, ((WeatherEntry) list.get(0)).getSymbol(), type == 1);
						NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
						notificationBuilder.setSmallIcon(icon);
						notificationBuilder.setContent(remoteViews);
						notificationBuilder.setAutoCancel(false);
						notificationBuilder.setOngoing(true);
						
                        // Tapping opens ActivityWeatherRoot on top of its parent stack, reusing it
                        // when it is already on top.
                        Intent resultIntent = new Intent(context, ActivityWeatherRoot.class);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        TaskStackBuilder stackBuilder = TaskStackBuilder.from(context);
                        stackBuilder.addParentStack(ActivityWeatherRoot.class);
                        stackBuilder.addNextIntent(resultIntent);
                        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
						
						Notification notification = notificationBuilder.getNotification();
						// The custom layout is also set directly on the built notification's
						// content view.
						notification.contentView = remoteViews;
						notificationManager.notify(notificationId, notification);
						prefs.edit().putLong("notification_timestamp", currentTime).commit();
					}
				}
			}
			else
				clearNotification();
		}
		catch(Exception e)
		{
			// Any exception while building ends the command without posting or clearing anything.
			stopSelf();
		}

		// The service stops after every command, so it lives only for one refresh.
		stopSelf();
        
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
