/*
 * Drives the city screens as a user would and checks both what they show and what they store: the
 * city search and its result, the city list with its options dialog and checked-row delete, the
 * home mark, and the rows in the weather content provider. Updates run from the intents the
 * screens start, found in Robolectric's record of started services. The widgets and the
 * notification are checked by running the services that a home change starts. posId rebuilds the
 * key the cache rows are stored under, so a test can query one city's days.
 */
package app.weather;

import static app.weather.service.NotificationServiceTest.started;
import static app.weather.service.NotificationServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.weather.service.NotificationService;

import hd.dt.weather.data.WeatherEntry;
import hd.dt.weather.data2.City;
import hd.dt.weather.database.WeatherDao;
import hd.dt.weather.provider.WeatherDataStore;
import hd.dt.weather.widget.WidgetMedium;
import hd.dt.weather.widget.WidgetMediumService;
import hd.dt.weather.widget.WidgetProvider;
import hd.dt.weather.widget.WidgetService;

/** Adding a city, the city list, and the weather cache rows written by the update and removed on delete. */
@RunWith(RobolectricTestRunner.class)
public class CitiesTest {
	/**
	 * The provider's city rows, one per added city; the tests count them to see deletes.
	 */
	private static final Uri SELECTED = Uri.parse("content://weather/selected_city");

	private ActivityController<ActivityWeatherRoot> root;

	@Before
	public void setUp() throws Exception {
		UserSteps.standIns();
		root = Robolectric.buildActivity(ActivityWeatherRoot.class).setup();
		root.get().onWindowFocusChanged(true);
	}

	/** Opens the city list from the main screen's location button. */
	private ActivityListCities openList() {
		root.get().findViewById(R.id.img_location).performClick();
		// The list is built from the intent the button started, so it gets the extras the app
		// passed.
		Intent open = shadowOf(root.get()).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ActivityListCities.class, open).setup().get();
	}

	/** Name, country and home mark of each shown row of the city list. */
	private static List<String> rows(ActivityListCities list) {
		// Only the rows the ListView has laid out as children are read.
		ListView view = (ListView) list.findViewById(android.R.id.list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < view.getChildCount(); i++) {
			View row = view.getChildAt(i);
			out.add(((TextView) row.findViewById(R.id.name)).getText() + "/"
					+ ((TextView) row.findViewById(R.id.id)).getText()
					+ (row.findViewById(R.id.photo).getVisibility() == View.VISIBLE ? "/home" : ""));
		}
		return out;
	}

	/** Taps a row of the city list and picks an action of the options dialog. */
	private static void chooseOption(ActivityListCities list, int row, int option) throws Exception {
		ListView view = (ListView) list.findViewById(android.R.id.list);
		// The row index serves as both the position and the id of the click.
		view.performItemClick(view.getChildAt(row), row, row);
		UserSteps.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Option 0 opens the city's forecast and option 1 makes the city home, as the tests below
		// use them.
		assertEquals("Go to forecast", dialog.getListView().getAdapter().getItem(0));
		assertEquals("Set as home", dialog.getListView().getAdapter().getItem(1));
		shadowOf(dialog).clickOnItem(option);
		UserSteps.waitFor(() -> true);
	}

	/** The next start of the update service (app start also starts the notification service). */
	private static Intent nextUpdate(Activity from) {
		Intent started;
		do {
			started = shadowOf(from).getNextStartedService();
		} while (!started.getComponent().getClassName().endsWith(".WeatherUpdateService"));
		return started;
	}

	private static int count(Uri uri) {
		Cursor c = WeatherApp.getInstance().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		// The cursor is closed once it has been counted.
		return n;
	}

	private static String posId(float lat, float lon) {
		// Each coordinate is scaled by 100000 and rounded before the two are added. Helsinki's
		// 60.1699 and 24.9384 give 6016990 + 2493840 = 8510830. abs keeps the key non-negative
		// when the sum falls below zero.
		return String.valueOf(Math.abs((long) Math.round(lat * 100000F) + Math.round(lon * 100000F)));
	}

	@Test
	public void addCityFromCityListSavesItAndUpdatesMainScreen() throws Exception {
		ActivityListCities list = openList();
		list.findViewById(R.id.button_add_city).performClick();
		Intent search = shadowOf(list).getNextStartedActivityForResult().intent;
		ActivitySelectCities select = Robolectric.buildActivity(ActivitySelectCities.class, search)
				.setup().get();
		EditText box = (EditText) select.findViewById(R.id.editText);
		ListView results = select.cityList;

		box.setText("H");
		UserSteps.waitFor(() -> true);
		assertNull("one letter searches nothing", select.searchTask);
		box.setText("Hx");
		UserSteps.waitFor(() -> results.getAdapter() != null);
		// A two-letter query that matches nothing still sets an adapter, just an empty one.
		assertEquals("no match: empty list", 0, results.getAdapter().getCount());
		box.setText("Hel");
		UserSteps.waitFor(() -> results.getAdapter().getCount() > 0);
		assertEquals(1, results.getAdapter().getCount());
		View row = results.getAdapter().getView(0, null, results);
		assertEquals("Helsinki", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Finland", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

		results.performItemClick(row, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		Intent result = shadowOf(select).getResultIntent();
		assertEquals("Helsinki", result.getStringExtra("city_selected"));
		// The pick is stored before the list sees the result, with the region held as a country
		// code.
		City saved = WeatherDataStore.getCity("Helsinki");
		assertEquals(60.1699f, saved.getLatitude(), 0f);
		assertEquals(24.9384f, saved.getLongitude(), 0f);
		assertEquals("FI", saved.region);

		// Delivering the result finishes the list and starts a forced update for the new city
		// only.
		shadowOf(list).receiveResult(search, Activity.RESULT_OK, result);
		assertTrue(list.isFinishing());
		Intent update = nextUpdate(list);
		assertEquals("hd.dt.weather.ACTION_FORCE_UPDATE", update.getAction());
		assertEquals("Helsinki", update.getStringExtra("city_name"));
		UserSteps.runUpdate(update, () -> UserSteps.pagesFilled(root.get()));
		List<String> shown = UserSteps.texts(root.get().getWindow().getDecorView());
		// The city and its country appear on the main screen once the update has filled its pages.
		assertTrue(shown.toString(), shown.contains("Helsinki") && shown.contains("Finland"));

		// The city and four days in the system weather cache, keyed by the posID of lat/lon.
		String posId = posId(60.1699f, 24.9384f);
		Cursor city = list.getContentResolver().query(SELECTED, null, "name = ?",
				new String[] { "Helsinki" }, null);
		assertTrue(city.moveToFirst());
		assertEquals(posId, city.getString(city.getColumnIndex("posID")));
		// The first city added is stored at position 1.
		assertEquals("1", city.getString(city.getColumnIndex("position")));
		city.close();
		List<WeatherEntry> days = WeatherDataStore.getForecasts("Helsinki");
		String unit = WeatherUtils.getTemperatureUnit(list);
		// The first day's range is built around this current temperature.
		int t = Integer.parseInt(days.get(0).getTemperature());
		Cursor daily = list.getContentResolver().query(
				Uri.parse("content://weather/daily_weather/" + posId), null, null, null, null);
		assertEquals(4, daily.getCount());
		for (int i = 0; daily.moveToNext(); i++) {
			assertEquals("Helsinki", daily.getString(daily.getColumnIndex("city_name")));
			// The first day's range is one degree either side of the current temperature, e.g. 5
			// gives 4~6 with the unit. The other days use their min and max temperatures.
			assertEquals(i == 0 ? (t - 1) + unit + "~" + (t + 1) + unit
					: days.get(i).getMinTemp() + unit + "~" + days.get(i).getMaxTemp() + unit,
					daily.getString(daily.getColumnIndex("temperature_range")));
			// Each day ends on its last millisecond, so ends minus begins plus one is 86400000,
			// the milliseconds of one day.
			assertEquals(86400000L, daily.getLong(daily.getColumnIndex("ends"))
					- daily.getLong(daily.getColumnIndex("begins")) + 1);
		}
		daily.close();
	}

	@Test
	public void cityListDeletesCheckedCitiesAndOffersForecastAndHome() throws Exception {
		UserSteps.addCity(root, "Helsinki");
		shadowOf(root.get()).clickMenuItem(R.id.menu_update);
		UserSteps.runUpdate(nextUpdate(root.get()),
				() -> UserSteps.pagesFilled(root.get()));
		UserSteps.addCity(root, "Berlin");
		UserSteps.addCity(root, "Oslo");
		shadowOf(root.get()).clickMenuItem(R.id.menu_update);
		// every update thread ends its writes with READ_WEATHER: one for the first update, three now
		UserSteps.runUpdate(nextUpdate(root.get()), () -> shadowOf(WeatherApp.getInstance())
				.getBroadcastIntents().stream()
				.filter(i -> "hd.dt.weather.service.READ_WEATHER".equals(i.getAction())).count() == 4);

		// Go to forecast: the main screen shows the chosen city's page.
		ActivityListCities list = openList();
		// The first city added carries the home mark.
		assertEquals("[Helsinki/Finland/home, Berlin/Germany, Oslo/Norway]", rows(list).toString());
		// The main screen gets the list's result paired with an intent for the list activity, as
		// openList started it.
		Intent open = new Intent(root.get(), ActivityListCities.class);
		// Row 2 is Oslo. Its result carries item_pos 2, which the main screen uses as its pager
		// page.
		chooseOption(list, 2, 0);
		assertTrue(list.isFinishing());
		assertEquals(2, shadowOf(list).getResultIntent().getIntExtra("item_pos", -1));
		shadowOf(root.get()).receiveResult(open, shadowOf(list).getResultCode(),
				shadowOf(list).getResultIntent());
		root.get().onWindowFocusChanged(true);
		assertEquals(2, root.get().viewPager.getCurrentItem());
		assertEquals("Oslo", root.get().cycleTitle.getText().toString());

		// Set as home moves the mark; delete removes exactly the checked cities.
		list = openList();
		// Option 1 on row 1 moves the home mark from Helsinki to Berlin.
		chooseOption(list, 1, 1);
		assertEquals("[Helsinki/Finland, Berlin/Germany/home, Oslo/Norway]", rows(list).toString());
		assertEquals(3, count(SELECTED));
		// Twelve daily rows: four days for each of the three cities.
		assertEquals(12, count(Uri.parse("content://weather/daily_weather")));
		ListView view = (ListView) list.findViewById(android.R.id.list);
		// Checking rows 0 and 2 marks Helsinki and Oslo and leaves the home city unchecked.
		view.getChildAt(0).findViewById(R.id.checkBox).performClick();
		view.getChildAt(2).findViewById(R.id.checkBox).performClick();
		list.findViewById(R.id.button_delete_city).performClick();
		UserSteps.waitFor(() -> true);
		// Berlin, the home city, is the only row left.
		assertEquals("[Berlin/Germany/home]", rows(list).toString());
		// The deleted cities' pages leave the main screen too.
		assertEquals(1, root.get().pagerAdapter.getCount());
		assertTrue(WeatherDataStore.getForecasts("Helsinki").isEmpty());
		assertTrue(WeatherDataStore.getForecasts("Oslo").isEmpty());
		assertFalse(WeatherDataStore.getForecasts("Berlin").isEmpty());
		assertEquals(1, count(SELECTED));
		// The deleted cities lose the cache rows under their own posId, while Berlin keeps its
		// four days.
		assertEquals(0, count(Uri.parse("content://weather/daily_weather/" + posId(60.1699f, 24.9384f))));
		assertEquals(0, count(Uri.parse("content://weather/daily_weather/" + posId(59.9139f, 10.7522f))));
		assertEquals(4, count(Uri.parse("content://weather/daily_weather/" + posId(52.52f, 13.405f))));
	}

	@Test
	public void homeCitySetAfterADeletionIsNotifiedAndShownOnBothWidgets() throws Exception {
		for (String city : new String[] { "Oslo", "Paris", "Madrid" }) {
			UserSteps.addCity(root, city);
		}
		shadowOf(root.get()).clickMenuItem(R.id.menu_update);
		UserSteps.runUpdate(nextUpdate(root.get()), () -> UserSteps.pagesFilled(root.get()));
		WeatherApp app = WeatherApp.getInstance();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// Both widget kinds exist before the home changes, so the home change reaches a provider
		// of each.
		int big = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.appwidget_weather_4x2_new);
		int small = shadowOf(widgets).createWidget(WidgetMedium.class, R.layout.widget_4x1);

		ActivityListCities list = openList();
		((ListView) list.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.checkBox).performClick();
		// Deleting Oslo, the first and home city, leaves Paris and Madrid, so row 1 below is
		// Madrid.
		list.findViewById(R.id.button_delete_city).performClick();
		UserSteps.waitFor(() -> true);
		// Clearing the record of started services leaves only those the home change starts for
		// assertHomeShown to find.
		shadowOf(app).clearStartedServices();
		chooseOption(list, 1, 1);
		assertEquals("[Paris/France, Madrid/Spain/home]", rows(list).toString());
		assertHomeShown("Madrid", big, small);
	}

	@Test
	public void homeCityAfterACityWithoutForecastsIsNotifiedAndShownOnBothWidgets() throws Exception {
		for (String city : new String[] { "Oslo", "Paris", "Madrid" }) {
			UserSteps.addCity(root, city);
		}
		// Paris and Madrid updated from their pages; Oslo has no forecasts yet
		for (int page = 1; page <= 2; page++) {
			root.get().viewPager.setCurrentItem(page, false);
			root.get().findViewById(R.id.update_time).performClick();
			// The update runs with a condition that always holds, because nothing on the screen is
			// awaited here.
			UserSteps.runUpdate(nextUpdate(root.get()), () -> true);
		}
		AppWidgetManager widgets = AppWidgetManager.getInstance(WeatherApp.getInstance());
		int big = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.appwidget_weather_4x2_new);
		int small = shadowOf(widgets).createWidget(WidgetMedium.class, R.layout.widget_4x1);
		ActivityListCities list = openList();
		shadowOf(WeatherApp.getInstance()).clearStartedServices();
		// Row 1 is Paris. Oslo, the row before it, has no forecasts, and the home mark still
		// moves.
		chooseOption(list, 1, 1);
		assertEquals("[Oslo/Norway, Paris/France/home, Madrid/Spain]", rows(list).toString());
		assertHomeShown("Paris", big, small);
	}

	/** The weather cache with fewer than four days, among them days of rain and snow. */
	@Test
	public void weatherCacheStoresTheDaysGivenWithTheirRainAndSnowTypes() {
		new WeatherDao(WeatherApp.getInstance());
		List<WeatherEntry> days = new ArrayList<WeatherEntry>();
		for (String code : new String[] { "d230", "d332" }) {
			WeatherEntry day = new WeatherEntry();
			day.setSymbol(code);
			// Only the first day has a temperature. The second carries WeatherEntry.placeholder
			// and is stored all the same.
			day.setTemperature(days.isEmpty() ? "5" : WeatherEntry.placeholder);
			days.add(day);
		}
		// Rows are stored under the posId "7", the key the query below reads them back by.
		WeatherDao.saveForecast("Oslo", "7", "1", days);
		Cursor daily = WeatherApp.getInstance().getContentResolver()
				.query(Uri.parse("content://weather/daily_weather/7"), null, null, null, null);
		List<String> types = new ArrayList<String>();
		while (daily.moveToNext()) {
			// Each row's weather_type is an index into WeatherDao.weatherTypes.
			types.add(WeatherDao.weatherTypes[daily.getInt(daily.getColumnIndex("weather_type"))]);
		}
		daily.close();
		assertEquals("[Moderate Rain, Moderate Snow]", types.toString());
	}

	/** The search list keeps the lines it can read when the answer holds others. */
	@Test
	public void searchSkipsBlankAndMalformedLines() throws Exception {
		root.get().findViewById(R.id.act_weather_cycle_title).performClick();
		// Of the four lines only Oslo's is complete: one line is blank, Bergen's has three fields,
		// and Tromso's has x where Oslo's line has a number.
		try (AutoCloseable server = UserSteps.answer("\n1#Oslo#NO#10.7522#59.9139#1\n2#Bergen#NO\n"
				+ "3#Tromso#NO#x#69.6492#1\n", true, () -> null)) {
			Intent result = UserSteps.searchAndPick(root.get(), "Os");
			assertEquals("Oslo", result.getStringExtra("city_selected"));
		}
	}

	/**
	 * Runs the notification and the two widget services that READ_WEATHER from the city list's
	 * dialog starts (through CentralReceiver and the widget providers) and checks they show the city.
	 */
	private static void assertHomeShown(String city, int big, int small) throws Exception {
		WeatherApp app = WeatherApp.getInstance();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		List<Class<? extends Service>> services = Arrays.asList(NotificationService.class, WidgetService.class,
				WidgetMediumService.class);
		// All three services must have a recorded start before any of them runs.
		UserSteps.waitFor(() -> services.stream().noneMatch(s -> started(s).isEmpty()));
		for (Class<? extends Service> service : services) {
			// Each service is created and given one start command from its first recorded start
			// intent.
			Robolectric.buildService(service, started(service).get(0)).create().startCommand(0, 1);
		}
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(19813);
		// The notification's own layout is applied into a new FrameLayout so its city text can be
		// read, and each widget's view must show the same city.
		assertEquals(city, text(shown.contentView.apply(app, new FrameLayout(app)), R.id.notification_city));
		assertEquals(city, text(shadowOf(widgets).getViewFor(big), R.id.widget_2x4_city));
		assertEquals(city, text(shadowOf(widgets).getViewFor(small), R.id.city_name));
	}
}
