/*
 * Background thread that fetches one city's forecast over HTTP, parses it and stores it while
 * holding a partial wake lock. run() acquires the lock and calls fetchForecasts, which signals
 * progress and passes the response body through fetchContent and parseForecasts. A non-null list
 * is saved, after which the alarm is rescheduled, widgets are refreshed, a read broadcast is sent
 * and NotificationService is started. A null list only ends the progress signal and releases both
 * wake locks.
 */
package app.weather.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.PowerManager;

import app.weather.ActivityWeatherRoot;
import app.weather.ProgressHandler;
import app.weather.WeatherGlobals;
import hd.dt.weather.data.WeatherFetcher;
import hd.dt.weather.data.WeatherParser;
import hd.dt.weather.data2.City;
import hd.dt.weather.database.WeatherDao;
import hd.dt.weather.preferences.Preferences;
import hd.dt.weather.provider.WeatherDataStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

class UpdateThread extends Thread {
	private final String tag;
	private Context context;
	private City location;
	/**
	 * Created in the constructor and set to null once released, so a second call to
	 * releaseWakeLock does nothing.
	 */
	private PowerManager.WakeLock wakeLock;

	final WeatherUpdateService service;

	private UpdateThread(
			final WeatherUpdateService service, 
			final Context context, final City location) {
		super();
		this.tag = UpdateThread.class.getSimpleName();
		this.service = service;
		this.context = context;
		this.location = location;
		this.wakeLock = ((PowerManager)service.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.tag);
	}

	/**
	 * The marker byte is ignored; this constructor only delegates to the private one.
	 */
	UpdateThread(
			final WeatherUpdateService service,
			final Context context, final City location, final byte marker) {
		this(service, context, location);
	}

	/**
	 * Returns the body only for an HTTP 200 reply; a null path, any other status code or any
	 * IOException all give null.
	 */
	private static String fetchContent(final String httpPath) {
		final WeatherFetcher fetcher = new WeatherFetcher();
		String content = null;

		try {
			if (httpPath != null) {
				final URL url = new URL(httpPath);
				fetcher.connection = (HttpURLConnection)url.openConnection();
				fetcher.connection.connect();
				if (fetcher.connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					fetcher.connection.disconnect();
					throw new IOException("Error in connection: " + fetcher.connection.getResponseCode());
				}

				content = fetcher.readBody();

				if (fetcher.connection != null) {
					fetcher.connection.disconnect();
				}
			}
		} catch (IOException e) {
			content = null;
		}

		return content;
	}

	private List fetchForecasts(final City location) {

		final ProgressHandler progHandler = ActivityWeatherRoot.progressHandler;
		if (progHandler != null) {
			final Message msg = new Message();
			msg.arg1 = 999;// Message Identifying Number
			progHandler.sendMessage(msg);
		}

		this.location = location;

		final float latitude = this.location.getLatitude();
		final double longitude = this.location.getLongitude();
		final StringBuilder httpPath = new StringBuilder();
		final String encLon = Uri.encode(Double.toString(longitude));
		final String encLat = Uri.encode(Double.toString(latitude));

		httpPath.append(
						"lon=" + encLon + "&lat=" + encLat + "&lang=en&format=xml/YOUR_FEED_ID");

		final String fullPath = "http://fnw2.foreca.com/showdata.php?" + httpPath.toString();

		List list = null;

		String content;
		if (fullPath != null) {
			try {
				// A null body from fetchContent makes the StringReader in parseForecasts throw,
				// and the catch below turns that into a null list.
				content = fetchContent(fullPath);

				list = parseForecasts(content);

			}
			catch (Exception ex) {}
		}
		else {
			list = null;
		}

		return list;
	}

	/**
	 * Any exception thrown by release is swallowed, and the field is cleared only after a
	 * successful release.
	 */
	private void releaseWakeLock() {
		try {
			if (this.wakeLock != null) {
				this.wakeLock.release();
				this.wakeLock = null;
			}
		}
		catch (Exception e) {
		} 
	}

	/**
	 * Joins the lines with no separator, so line breaks are dropped before parsing; a parser
	 * exception gives null instead of propagating.
	 */
	private static List parseForecasts(
			final String content) throws IOException {

		final WeatherParser parser = new WeatherParser();
		final BufferedReader reader = new BufferedReader(
						new StringReader(content));

		String body = "";
		String inLine;

		while ((inLine = reader.readLine()) != null) {
			body = body + inLine;
		}

		reader.close();
		List list = null;
		try {
			list = parser.parse(body);
		} catch (Exception e) {
		}
		return list;
	}

	@Override
	public void run() {
		this.wakeLock.acquire();
		WeatherGlobals.wakeLock = this.wakeLock;
		final List forecasts = fetchForecasts(this.location);
		if (forecasts != null) {
			boolean saved;

			if (forecasts != null) {
				WeatherDataStore.saveForecasts(this.location.name, forecasts);
				try {
					// The key is the absolute value of latitude and longitude, each multiplied by
					// 100000 and rounded, then added together. For example, 1.5 and 2.25 give
					// 150000 + 225000, stored as "375000". A failure here is ignored because the
					// data is already in WeatherDataStore.
					WeatherDao.saveForecast(
									this.location.name,String.valueOf(
													Math.abs(((long) Math.round(this.location.getLatitude() * 100000F) + Math
																	.round(this.location.getLongitude() * 100000F)))),
									"1", forecasts);
				} catch (Exception e) {}

				try {
					Thread.sleep(10L);
				} catch (InterruptedException e) {
				}
				saved = true;
				final Preferences prefs = Preferences.getInstance(this.context);
				prefs.setPreference("weather_update_timestamp", System.currentTimeMillis());
			}
			else {
				saved = false;
				CentralReceiver.scheduleAlarm(this.context, AlarmManager.INTERVAL_HALF_HOUR);
			}

			// Sends -999 to the progress handler to close the 999 signal sent at the start of
			// fetchForecasts.
			final ProgressHandler progHandler = ActivityWeatherRoot.progressHandler;
			if (progHandler != null) {
				final Message msg = new Message();
				msg.arg1 = -999;
				progHandler.sendMessage(msg);
			}

			if (saved) {

				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {}

				// Schedules the next update at the configured interval, then refreshes widgets and
				// notifies listeners and NotificationService that new data is stored.
				CentralReceiver.scheduleAlarm(this.service.context, Preferences.getUpdateIntervalInMillis(this.service.context));
				CentralReceiver.refreshWidgets(this.service.context);
				final Intent broadcast = new Intent("hd.dt.weather.service.READ_WEATHER");
				this.context.sendBroadcast(broadcast);
				final Intent notifyService = new Intent(this.context, NotificationService.class);
				this.context.startService(notifyService);

			}
			// Only this thread's lock is released here; the service's lock is released only on the
			// path where no forecast was obtained.
			this.releaseWakeLock();
		}
		else {
			final ProgressHandler progHandler = ActivityWeatherRoot.progressHandler;
			if (progHandler != null) {
				Message msg = new Message();
				msg.arg1 = -999;
				progHandler.sendMessage(msg);
			}

			this.releaseWakeLock();
			WeatherUpdateService.releaseWakeLock();
		}
	}
}
