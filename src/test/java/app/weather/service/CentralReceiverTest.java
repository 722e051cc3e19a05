/*
 * Tests how system broadcasts and the main screen's resume decide whether WeatherUpdateService
 * runs, when its alarm fires, and which widget and notification services start. Each test begins
 * with UserSteps.standIns and turns off the app update check. Where a last update time is needed,
 * storeWeather from NotificationServiceTest supplies a city with downloaded weather. deliver
 * clears the record of started services first, so the shared started helper sees only what one
 * broadcast caused; updateAlarm and startsUpdate read the results from Robolectric's shadow
 * AlarmManager and application.
 */
package app.weather.service;

import static app.weather.service.NotificationServiceTest.started;
import static app.weather.service.NotificationServiceTest.storeWeather;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.format.Time;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import app.weather.ActivityWeatherRoot;
import app.weather.UserSteps;
import hd.dt.weather.widget.WidgetMediumService;
import hd.dt.weather.widget.WidgetService;

/** Scheduled updates, the system events CentralReceiver handles, and the main screen's resume. */
@RunWith(RobolectricTestRunner.class)
public class CentralReceiverTest {
	/**
	 * Milliseconds per minute; update_interval values are multiplied by it.
	 */
	private static final long MINUTE = 60000L;
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		UserSteps.standIns();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("check_app_updates", false).commit();
	}

	/** Delivers a broadcast the system sends to the app's receivers. */
	private void deliver(Intent broadcast) {
		// Clearing first leaves only the services this broadcast started. Idling runs the
		// receivers and anything they posted to the main looper.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alarm that starts WeatherUpdateService, or null. */
	private ScheduledAlarm updateAlarm() {
		// When several alarms target WeatherUpdateService, the last one in Robolectric's list is
		// kept.
		ScheduledAlarm found = null;
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
					.equals(WeatherUpdateService.class.getName())) {
				found = alarm;
			}
		}
		return found;
	}

	/** Delivers the broadcast; true when it started WeatherUpdateService, false when it stopped it. */
	private boolean startsUpdate(Intent broadcast) {
		deliver(broadcast);
		// Exactly one of the two must happen: the service was either started or stopped, never
		// both and never neither.
		Intent stopped = shadowOf(app).getNextStoppedService();
		boolean started = !started(WeatherUpdateService.class).isEmpty();
		assertEquals(started, stopped == null);
		assertTrue(started || stopped.getComponent().getClassName().equals(WeatherUpdateService.class.getName()));
		return started;
	}

	private static void assertWidgetsRefreshed(String event, boolean andNotification) {
		assertFalse(event, started(WidgetService.class).isEmpty());
		assertFalse(event, started(WidgetMediumService.class).isEmpty());
		assertEquals(event, andNotification, !started(NotificationService.class).isEmpty());
	}

	@Test
	public void bootSchedulesNextUpdateAndReadWeatherRefreshesWidgets() throws Exception {
		storeWeather("Helsinki");
		long last = prefs.getLong("weather_update_timestamp", 0);
		prefs.edit().putString("update_interval", "180").commit();

		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ScheduledAlarm alarm = updateAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// With a last update at T and interval "180", the alarm is due at T + 180 · 60000 ms,
		// within 1 s.
		assertEquals(last + 180 * MINUTE, alarm.triggerAtTime, 1000);
		assertWidgetsRefreshed("boot", true);

		deliver(new Intent("hd.dt.weather.service.READ_WEATHER"));
		assertWidgetsRefreshed("read weather", true);
	}

	@Test
	public void connectivityAndUnlockStartTheUpdateOnlyWhenDue() throws Exception {
		storeWeather("Helsinki");
		Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		Intent unlocked = new Intent(Intent.ACTION_USER_PRESENT);
		// Right after storeWeather the weather is fresh, so neither event starts the update.
		assertFalse(startsUpdate(connected));
		assertFalse(startsUpdate(unlocked));

		// Moving the last update 61 minutes back makes both events start it.
		prefs.edit().putLong("weather_update_timestamp", System.currentTimeMillis() - 61 * MINUTE).commit();
		assertTrue(startsUpdate(connected));
		assertTrue(startsUpdate(unlocked));
		// A connectivity broadcast flagged EXTRA_NO_CONNECTIVITY stops the service even when an
		// update is due.
		assertFalse(startsUpdate(new Intent(connected).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)));

		Time now = new Time(); // the clock the app reads quiet hours from
		now.setToNow();
		// Minutes since midnight; a start one minute before now and an end two after it wrap with
		// % 1440. At 23:59 (1439), start is 1438 and end is 1.
		int minute = now.hour * 60 + now.minute;
		prefs.edit().putBoolean("quiet_hours_enabled", true).putInt("quiet_hours_start", (minute + 1439) % 1440)
				.putInt("quiet_hours_end", (minute + 2) % 1440).commit();
		assertFalse(startsUpdate(unlocked));

		// With quiet hours off again, turning off update_autoupdate also keeps the update from
		// starting.
		prefs.edit().putBoolean("quiet_hours_enabled", false).putBoolean("update_autoupdate", false).commit();
		assertFalse(startsUpdate(connected));
	}

	@Test
	public void timeDateLocaleAndAlarmChangesRedrawTheWidgets() throws Exception {
		for (String action : new String[] { Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
				Intent.ACTION_DATE_CHANGED, Intent.ACTION_LOCALE_CHANGED, "com.android.deskclock.NEXT_ALARM_TIME_SET" }) {
			shadowOf(app).clearBroadcastIntents();
			deliver(new Intent(action));
			// Index 0 is the event deliver sent itself; the font update must be the next
			// broadcast.
			assertEquals(action, "hd.dt.weather.widget.FONT_UPDATE", shadowOf(app).getBroadcastIntents().get(1).getAction());
			assertWidgetsRefreshed(action, false);
		}
	}

	@Test
	public void rootResumeSchedulesOrCancelsTheUpdateAlarm() throws Exception {
		ActivityController<ActivityWeatherRoot> root = Robolectric.buildActivity(ActivityWeatherRoot.class).setup();
		// With no weather_update_timestamp stored, the alarm is due now, within 5 s.
		assertEquals(System.currentTimeMillis(), updateAlarm().triggerAtTime, 5000); // never updated: due now

		prefs.edit().putBoolean("update_autoupdate", false).commit();
		// After update_autoupdate is turned off, pausing and resuming removes the alarm.
		root.pause().resume();
		assertNull(updateAlarm());
	}
}
