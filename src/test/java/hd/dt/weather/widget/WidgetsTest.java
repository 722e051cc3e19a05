/*
 * Checks the two home-screen widgets as drawn views. Weather is stored through
 * NotificationServiceTest helpers, widgets are created through the shadow AppWidgetManager, and
 * their update services are run from the intents the app started. The 4x2 test goes through its
 * configuration screen, which stores the skin, returns the widget id and broadcasts FONT_UPDATE.
 * The drawn texts are then compared with the texts of the weather screen. The tap helper clears
 * earlier starts so each click yields only what that click sent. Other tests check that disabling
 * both widget kinds leaves no alarm for their services, and the empty state shown without weather.
 */
package hd.dt.weather.widget;

import static app.weather.service.NotificationServiceTest.image;
import static app.weather.service.NotificationServiceTest.started;
import static app.weather.service.NotificationServiceTest.storeWeather;
import static app.weather.service.NotificationServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import app.weather.ActivityWeatherRoot;
import app.weather.R;
import app.weather.UserSteps;
import app.weather.service.WeatherUpdateService;

/** The 4x2 widget with its configuration screen, and the 4x1 widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * Clock activity the time zones must open; the 4x2 forecast zone falls back to it when the
	 * stored forecast intent is empty.
	 */
	private static final ComponentName CLOCK = new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock");
	/**
	 * Forecast app stored in setup, which the forecast zones must open.
	 */
	private static final ComponentName FORECAST_APP = new ComponentName("com.example.forecast", "com.example.forecast.Main");
	private Application app;
	private SharedPreferences prefs;
	private AppWidgetManager widgets;

	@Before
	public void setUp() throws Exception {
		UserSteps.standIns();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
		// the app picker saves the chosen forecast app this way
		prefs.edit().putBoolean("check_app_updates", false).putString("forecast_intent",
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(FORECAST_APP).toUri(0))
				.commit();
		widgets = AppWidgetManager.getInstance(app);
	}

	/** Runs a widget service for the last intent the app started for it. */
	private static void run(Class<? extends Service> service) {
		// Runs the service with the newest intent started for it; the list must not be empty.
		List<Intent> intents = started(service);
		Robolectric.buildService(service, intents.get(intents.size() - 1)).create().startCommand(0, 1);
	}

	/** Taps a view of a widget and returns the intent its click sent. */
	private Intent tap(View widget, int id) {
		// Earlier starts are cleared so the result comes from this click alone; a started activity
		// is returned first, and otherwise the next started service, or null if neither.
		shadowOf(app).clearStartedServices();
		shadowOf(app).clearNextStartedActivities();
		widget.findViewById(id).performClick();
		Intent activity = shadowOf(app).getNextStartedActivity();
		return activity != null ? activity : shadowOf(app).getNextStartedService();
	}

	@Test
	public void configuredFourByTwoWidgetDrawsHomeCityWeatherWithSettings() throws Exception {
		// Weather is stored for Helsinki and the weather screen is built; its visible texts become
		// the reference for the widget's values.
		List<String> page = UserSteps.texts(storeWeather("Helsinki").get().getWindow().getDecorView());
		// City at 20, clock at 50, and a view list without w42_wind; the asserts below expect wind
		// hidden and the temperature range shown.
		prefs.edit().putInt("widget_4x2_city_font", 20).putInt("widget_4x2_clock_font", 50)
				.putString("widget_4x2_custom_view", "w42_clock,w42_date,w42_city,w42_desc,w42_feel").commit();

		int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.appwidget_weather_4x2_new);
		Activity config = Robolectric.buildActivity(ConfigWeatherWidget.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
				.setup().get();
		// The dark skin is chosen before add, and broadcasts and services are cleared so only what
		// add sends is checked.
		config.findViewById(R.id.darkSkinButton).performClick();
		shadowOf(app).clearBroadcastIntents();
		shadowOf(app).clearStartedServices();
		config.findViewById(R.id.addButton).performClick();
		assertEquals("dark", prefs.getString("widget_background_" + id, null));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(config.isFinishing());
		assertEquals("hd.dt.weather.widget.FONT_UPDATE", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// The provider starts WidgetService once it receives FONT_UPDATE, so the test waits for
		// that start before running the service.
		UserSteps.waitFor(() -> !started(WidgetService.class).isEmpty()); // FONT_UPDATE reached WidgetProvider
		run(WidgetService.class);

		View widget = shadowOf(widgets).getViewFor(id);
		// Hours, splitter and minutes are separate views; joined, they must read like 12:05.
		assertTrue((text(widget, R.id.widget_2x4_time_h) + text(widget, R.id.widget_2x4_time_splitter)
				+ text(widget, R.id.widget_2x4_time_m)).matches("\\d\\d:\\d\\d"));
		assertTrue(text(widget, R.id.widget_2x4_date).matches("[A-Z]{3}, \\d\\d [A-Z]{3}"));
		assertEquals("Helsinki", text(widget, R.id.widget_2x4_city));
		assertTrue(page.contains(text(widget, R.id.widget_2x4_temp)));
		String desc = text(widget, R.id.widget_2x4_weather);
		assertTrue(desc, String.join(" ", page).toLowerCase().contains(desc.toLowerCase()));
		assertTrue(page.contains(text(widget, R.id.widget_2x4_temp_range)));
		assertTrue(page.contains(text(widget, R.id.widget_2x4_wind)));
		assertEquals(app.getString(R.string.just_now), text(widget, R.id.upd));
		// The up image is a widget_4x2_weather_ drawable, and the down image is the same name with
		// _1 added.
		String up = image(widget, R.id.up_image);
		assertTrue(up, up.startsWith("widget_4x2_weather_"));
		assertEquals(up + "_1", image(widget, R.id.down_image));
		assertEquals(20f, ((TextView) widget.findViewById(R.id.widget_2x4_city)).getTextSize(), 0.01f);
		assertEquals(50f, ((TextView) widget.findViewById(R.id.widget_2x4_time_m)).getTextSize(), 0.01f);
		assertEquals(View.GONE, widget.findViewById(R.id.widget_2x4_wind).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_2x4_temp_range).getVisibility());
		assertEquals(app.getResources().getColor(R.color.widget_4x2_background_dark),
				((ColorDrawable) widget.getBackground()).getColor());

		// The update text starts WeatherUpdateService with the force-update action; the main zone
		// opens the weather screen, and the time and forecast zones open the clock and the stored
		// app.
		Intent update = tap(widget, R.id.upd);
		assertEquals(WeatherUpdateService.class.getName(), update.getComponent().getClassName());
		assertEquals("hd.dt.weather.ACTION_FORCE_UPDATE", update.getAction());
		assertEquals(ActivityWeatherRoot.class.getName(), tap(widget, R.id.clickable_zone).getComponent().getClassName());
		assertEquals(CLOCK, tap(widget, R.id.clickable_zone_time).getComponent());
		assertEquals(FORECAST_APP, tap(widget, R.id.clickable_zone_forecast).getComponent());
	}

	@Test
	public void fourByOneWidgetDrawsHomeCityWeatherWithSettings() throws Exception {
		List<String> page = UserSteps.texts(storeWeather("Helsinki").get().getWindow().getDecorView());
		// White text off and transparent on; the asserts below expect dark text, _black icons and
		// the widget_background_dark color.
		prefs.edit().putBoolean("widget_4x1_white_text", false).putBoolean("widget_4x1_transparent", true).commit();
		// The next alarm is set as the system setting and must appear in the widget exactly as
		// stored.
		Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "07:30");

		// Cleared so that run picks up the service start caused by creating this widget.
		shadowOf(app).clearStartedServices();
		int id = shadowOf(widgets).createWidget(WidgetMedium.class, R.layout.widget_4x1);
		run(WidgetMediumService.class);

		View widget = shadowOf(widgets).getViewFor(id);
		assertTrue(text(widget, R.id.current_time).matches("\\d\\d:\\d\\d"));
		assertTrue(text(widget, R.id.current_date).matches("\\d{1,2} [A-Z]{3}, [A-Z]{3}"));
		assertEquals("Helsinki", text(widget, R.id.city_name));
		assertTrue(page.contains(text(widget, R.id.current_temp)));
		assertTrue(page.contains(app.getString(R.string.weather_feel) + text(widget, R.id.feels_like_temp)));
		String icon = image(widget, R.id.weather_icon);
		// The icon must be a black weather1_ drawable and not the _na_ placeholder.
		assertTrue(icon, icon.startsWith("weather1_") && icon.endsWith("_black") && !icon.contains("_na_"));
		assertEquals("icon_feelings_black", image(widget, R.id.feels_like_image));
		assertEquals("07:30", text(widget, R.id.next_alarm));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.next_alarm).getVisibility());
		assertEquals(app.getResources().getColor(R.color.widget_text_dark),
				((TextView) widget.findViewById(R.id.current_temp)).getCurrentTextColor());
		assertEquals(app.getResources().getColor(R.color.widget_background_dark),
				((ColorDrawable) widget.getBackground()).getColor());

		assertEquals(ActivityWeatherRoot.class.getName(), tap(widget, R.id.main_column).getComponent().getClassName());
		assertEquals(CLOCK, tap(widget, R.id.time_column).getComponent());
		assertEquals(FORECAST_APP, tap(widget, R.id.temp_column).getComponent());
	}

	@Test
	public void removingTheLastWidgetLeavesNoMinuteAlarm() {
		for (Class<?> provider : new Class<?>[] { WidgetProvider.class, WidgetMedium.class }) {
			// Both providers get the disabled broadcast; after the looper idles, no scheduled
			// alarm may target either widget service.
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
					.setComponent(new ComponentName(app, provider)));
		}
		shadowOf(Looper.getMainLooper()).idle();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			String service = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
			assertTrue(service, !service.equals(WidgetService.class.getName())
					&& !service.equals(WidgetMediumService.class.getName()));
		}
	}

	@Test
	public void bothWidgetsShowTheEmptyStateWithoutWeather() throws Exception {
		// no forecast app chosen, 4x1 items without time and conditions
		prefs.edit().putString("forecast_intent", "").putString("widget_4x1_custom_view", "w41_temp").commit();
		// The two 4x2 widgets differ only in their stored background: the first has none and is
		// drawn light, while the second is transparent, with color 0.
		int big = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.appwidget_weather_4x2_new);
		int clear = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.appwidget_weather_4x2_new);
		prefs.edit().putString("widget_background_" + clear, "transparent").commit();
		int small = shadowOf(widgets).createWidget(WidgetMedium.class, R.layout.widget_4x1);
		// Both services run once with no weather stored.
		run(WidgetService.class);
		run(WidgetMediumService.class);

		View widget = shadowOf(widgets).getViewFor(big);
		assertEquals(app.getString(R.string.weather_no_city), text(widget, R.id.widget_2x4_city));
		assertEquals(app.getString(R.string.weather_no_conditions_data), text(widget, R.id.widget_2x4_weather));
		// Without weather, the update text is hidden and no up image is set.
		assertEquals(View.GONE, widget.findViewById(R.id.upd).getVisibility());
		assertNull(image(widget, R.id.up_image));
		// With the forecast intent empty, the forecast zone opens the clock instead.
		assertEquals(CLOCK, tap(widget, R.id.clickable_zone_forecast).getComponent());
		assertEquals(app.getResources().getColor(R.color.widget_4x2_background_light),
				((ColorDrawable) widget.getBackground()).getColor());
		assertEquals(0, ((ColorDrawable) shadowOf(widgets).getViewFor(clear).getBackground()).getColor());

		widget = shadowOf(widgets).getViewFor(small);
		assertEquals(app.getString(R.string.weather_no_city), text(widget, R.id.city_name));
		assertEquals(app.getString(R.string.weather_no_temp_data), text(widget, R.id.current_temp));
		// The 4x1 icon is set to the white n/a drawable but hidden, as is the time column, with
		// only w41_temp in the view list; the temperature column stays visible.
		assertEquals("weather1_na_white", image(widget, R.id.weather_icon));
		assertEquals(View.GONE, widget.findViewById(R.id.time_column).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.weather_icon).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.temp_column).getVisibility());
	}
}
