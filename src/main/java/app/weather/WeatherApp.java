/*
 * Application class that keeps a static reference to itself, set in the constructor, and starts
 * NotificationService when the process is created.
 */
package app.weather;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import app.weather.service.NotificationService;

public class WeatherApp extends Application {
	private static WeatherApp instance;

	public WeatherApp() {
		instance = this;
	}

	public static WeatherApp getInstance() {
		return instance;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		// make sure AsyncTask is loaded early
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException ex) {
		}

		// instance was already set by the constructor, so here it is the same object as this.
		final Context context = instance;
		context.startService(new Intent(context, NotificationService.class));

	}
}
