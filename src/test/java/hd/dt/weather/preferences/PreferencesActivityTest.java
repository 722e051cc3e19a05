/*
 * Exercises the settings activity through its header list and preference screens, using the shared
 * file dt_weather as the store. Helpers open a header, tap a row by key, pick from and confirm the
 * open dialog, and collect views of one type. Each tap idles the main looper so its result lands
 * before the next step. Other helpers report side effects since they were last called: FONT_UPDATE
 * broadcasts, NotificationService starts, and alarms aimed at WeatherUpdateService. The tests
 * cover the six screens, what each change stores and sets off, update alarm scheduling, the font
 * reset, and the bounds of quiet hours.
 */
package hd.dt.weather.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.weather.UserSteps;
import app.weather.service.NotificationService;
import app.weather.service.WeatherUpdateService;

/** Settings: header list, the six screens, what each change stores and sets off; quiet hours. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
	/**
	 * Action of the broadcast the tests expect after a change that affects widget text.
	 */
	private static final String FONT_UPDATE = "hd.dt.weather.widget.FONT_UPDATE";
	private Application app;
	/**
	 * The same shared file the app keeps its settings in, so tests can preset values and read
	 * results directly.
	 */
	private SharedPreferences store;

	@Before
	public void setUp() throws Exception {
		UserSteps.standIns();
		app = RuntimeEnvironment.getApplication();
		store = app.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
	}

	private static PreferencesActivity start() {
		return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	/** Taps a row of the header list and returns the screen it shows. */
	private static PreferenceFragment open(PreferencesActivity settings, int header) {
		ListView list = settings.getListView();
		// The click carries a real row view built by the adapter; after idling, the shown screen
		// is the first fragment in the manager.
		list.performItemClick(list.getAdapter().getView(header, null, list), header, header);
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
	}

	/** Taps the row of a setting on a screen and returns the row's view. */
	private static View tap(PreferenceFragment screen, String key) {
		ListView list = screen.getListView();
		// Scans the items by key because a screen can also hold rows that are not the wanted
		// preference; an unknown key fails the test instead of returning null.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				View row = list.getAdapter().getView(i, null, list);
				list.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return row;
			}
		}
		throw new AssertionError("no row " + key);
	}

	private static AlertDialog dialog() {
		// Only the newest dialog is used, so each helper acts on whatever dialog the last tap
		// opened.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks an entry of the list in the dialog that is open. */
	private static void pick(int entry) {
		ListView list = dialog().getListView();
		list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first walk that checks the view itself and then every child; the caller passes the
	 * list to fill, and the same list is returned.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> out) {
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), type, out);
			}
		}
		return out;
	}

	/** Whether FONT_UPDATE was sent since the last look. */
	private boolean fontUpdateSent() {
		// ORs over every recorded broadcast and then clears them, so the next call sees only later
		// broadcasts; calling it once before an action resets the record.
		boolean sent = false;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			sent |= FONT_UPDATE.equals(intent.getAction());
		}
		shadowOf(app).clearBroadcastIntents();
		return sent;
	}

	/** Whether NotificationService was started since the last look. */
	private boolean notificationRestarted() {
		boolean started = false;
		Intent intent;
		// Drains the queue of started services, so, like fontUpdateSent, it both answers and
		// resets; any start of NotificationService makes it true.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started |= intent.getComponent().getClassName().equals(NotificationService.class.getName());
		}
		return started;
	}

	/** Trigger times of the alarms that start the weather update. */
	private List<Long> updateAlarms() {
		List<Long> out = new ArrayList<Long>();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Keeps only alarms whose pending intent targets WeatherUpdateService, so other scheduled
		// alarms don't change the counts.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
					.equals(WeatherUpdateService.class.getName())) {
				out.add(alarm.triggerAtTime);
			}
		}
		return out;
	}

	@Test
	public void headersOpenTheSixScreens() {
		PreferencesActivity settings = start();
		String[][] screens = { { "Show info", "ShowInfoFragment", "main_custom_view" },
				{ "Widgets", "WidgetsFragment", "widget_4x2_custom_font" },
				{ "Notification", "NotificationFragment", "notification_type" },
				{ "Update", "UpdateFragment", "quiet_hours_timerange" },
				{ "Animation", "AnimationFragment", "download_animation" },
				{ "About", "AboutFragment", "version" } };
		// There are exactly six headers; each row is checked for its title, for the fragment class
		// name ending in $ plus the screen name, and for one key the screen must hold.
		assertEquals(screens.length, settings.getListView().getCount());
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i][0], ((PreferencesActivity.Header) settings.getListAdapter()
					.getItem(i)).title.toString());
			PreferenceFragment screen = open(settings, i);
			assertTrue(screen.getClass().getName().endsWith("$" + screens[i][1]));
			assertNotNull(screen.findPreference(screens[i][2]));
			// The About screen, index 5, shows the version name as the summary of version.
			if (i == 5) {
				assertEquals("1.0", screen.findPreference("version").getSummary());
			}
			// Back pops the shown screen so the next open starts from the header list.
			settings.onBackPressed();
		}
	}

	@Test
	public void showInfoAndNotificationChangesAreStoredAndActedOn() {
		PreferencesActivity settings = start();
		PreferenceFragment screen = open(settings, 0);
		tap(screen, "main_custom_view");
		pick(2); // Wind off
		ok();
		// With Wind unticked, the stored value is the remaining keys joined by #, and the
		// Preferences getters read from it.
		assertEquals("main_next_alarm#main_feel#main_humid#main_press#main_visib",
				store.getString("main_custom_view", null));
		assertFalse(Preferences.isShowMainWind(app));
		assertTrue(Preferences.isShowMainFeel(app));
		// a tick that is cancelled is gone when the list opens again
		tap(screen, "main_custom_view");
		pick(2);
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tap(screen, "main_custom_view");
		ok();
		assertFalse(Preferences.isShowMainWind(app));

		// Both calls only clear earlier records, so the asserts below see just what this switch
		// caused.
		notificationRestarted();
		fontUpdateSent();
		tap(screen, "show_temp_symbol");
		assertTrue(store.getBoolean("show_temp_symbol", false));
		assertTrue(store.getBoolean("preferences_changed", false));
		assertTrue(fontUpdateSent());
		assertTrue(notificationRestarted());

		settings.onBackPressed();
		screen = open(settings, 2);
		// A nonzero timestamp is planted so the test can see the type change reset it to 0.
		store.edit().putLong("notification_timestamp", 5L).commit();
		tap(screen, "notification_type");
		pick(1);
		ListPreference type = (ListPreference) screen.findPreference("notification_type");
		// The summary follows the chosen entry.
		assertEquals(type.getEntries()[1], type.getSummary());
		assertEquals(0L, store.getLong("notification_timestamp", -1));
		assertTrue(notificationRestarted());
		tap(screen, "weather_notification");
		assertFalse(store.getBoolean("weather_notification", true));
		assertTrue(notificationRestarted());
	}

	@Test
	public void updateSettingsScheduleAndCancelTheAlarm() {
		// The last update time is stored before the screen opens; for 2 hours the alarm is
		// expected at last + 2 * 3600000, which is last + 7,200,000 ms, give or take 5 seconds.
		long last = System.currentTimeMillis();
		store.edit().putLong("weather_update_timestamp", last).commit();
		PreferenceFragment screen = open(start(), 3);

		tap(screen, "update_interval");
		pick(2); // 2 hours
		assertEquals("120", store.getString("update_interval", null));
		assertEquals("2 hours", screen.findPreference("update_interval").getSummary());
		assertEquals(1, updateAlarms().size());
		assertTrue(Math.abs(last + 2 * 3600000L - updateAlarms().get(0)) < 5000);

		// Turning autoupdate off leaves no update alarm, and turning it back on schedules exactly
		// one again.
		tap(screen, "update_autoupdate");
		assertFalse(store.getBoolean("update_autoupdate", true));
		assertTrue(updateAlarms().isEmpty());
		tap(screen, "update_autoupdate");
		assertEquals(1, updateAlarms().size());

		tap(screen, "quiet_hours_timerange");
		// The range dialog holds two TimePickers, found by walking its views: start first, end
		// second.
		List<TimePicker> pickers = find(dialog().getWindow().getDecorView(), TimePicker.class,
				new ArrayList<TimePicker>());
		pickers.get(0).setCurrentHour(22);
		pickers.get(0).setCurrentMinute(0);
		pickers.get(1).setCurrentHour(7);
		pickers.get(1).setCurrentMinute(30);
		ok();
		// Times are stored as minutes since midnight: 22:00 is 1320 and 07:30 is 450.
		assertEquals(22 * 60, store.getInt("quiet_hours_start", -1));
		assertEquals(7 * 60 + 30, store.getInt("quiet_hours_end", -1));
		assertEquals("22:00 - 07:30", screen.findPreference("quiet_hours_timerange").getSummary());
	}

	@Test
	public void customFontsTurnedOffGoBackToTheirDefaults() {
		ActivityController<PreferencesActivity> first = Robolectric
				.buildActivity(PreferencesActivity.class).setup();
		// Tapping the switch stores true, finishes the activity and starts it again; the test
		// builds the second activity from that restart intent.
		tap(open(first.get(), 1), "widget_4x2_custom_font");
		assertTrue(store.getBoolean("widget_4x2_custom_font", false));
		assertTrue(first.get().isFinishing());
		Intent again = shadowOf(first.get()).getNextStartedActivity();
		// The first activity is torn down before the second is built, so only one settings
		// activity is live.
		first.pause().stop().destroy();

		PreferencesActivity settings = Robolectric
				.buildActivity(PreferencesActivity.class, again).setup().get();
		PreferenceFragment screen = open(settings, 1);
		SeekBar clock = find(tap(screen, "widget_4x2_clock_font"), SeekBar.class,
				new ArrayList<SeekBar>()).get(0);
		assertTrue(clock.isEnabled());
		// The bar is offset by 8 from the stored size: progress 52 stores 60.
		clock.setProgress(60 - 8);
		assertEquals(60, store.getInt("widget_4x2_clock_font", -1));

		fontUpdateSent();
		tap(screen, "widget_4x2_custom_font");
		assertFalse(store.getBoolean("widget_4x2_custom_font", true));
		// Switching custom fonts off writes each default back: city 14, date 12, clock 44, desc
		// 22, temp 38, feel 14, wind 14; expected sizes pair with keys by index.
		String[] keys = { "city", "date", "clock", "desc", "temp", "feel", "wind" };
		int[] sizes = { 14, 12, 44, 22, 38, 14, 14 };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(sizes[i], store.getInt("widget_4x2_" + keys[i] + "_font", -1));
		}
		assertTrue(fontUpdateSent());
	}

	/** Exclusive bounds, a range that wraps past midnight, and start == end never quiet. */
	@Test
	public void quietHoursRules() {
		TimeZone zone = TimeZone.getDefault();
		// With UTC as the default zone, the hour and minute read through Time line up with the
		// clock the test advances; the old zone is restored in finally so other tests keep theirs.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			// start, end, now (minutes of the day, in rising order of now), quiet
			int[][] cases = { { 60, 120, 60, 0 }, { 60, 120, 90, 1 }, { 60, 120, 120, 0 },
					{ 1320, 420, 360, 1 }, { 1320, 420, 420, 0 }, { 600, 600, 700, 0 },
					{ 1320, 420, 720, 0 }, { 1320, 420, 1320, 0 }, { 1320, 420, 1380, 1 } };
			for (int[] c : cases) {
				Time now = new Time();
				now.setToNow(); // the clock the app reads
				int minutes = now.hour * 60 + now.minute;
				// The clock only moves forward, so the step is taken modulo 1440, and cases are
				// sorted by now so each step stays within one day; going from 120 to 360 advances
				// 240 minutes.
				ShadowSystemClock.advanceBy(Duration.ofMinutes((c[2] - minutes + 1440) % 1440));
				store.edit().putInt("quiet_hours_start", c[0]).putInt("quiet_hours_end", c[1])
						.commit();
				// The failure message names the range and the time of the failing case.
				assertEquals(c[0] + "-" + c[1] + " at " + c[2], c[3] == 1,
						Preferences.isInQuietHours(app));
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
