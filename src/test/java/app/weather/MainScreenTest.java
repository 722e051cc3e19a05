/*
 * Tests of the main screen, built on a few helpers. start launches the screen and lets it settle,
 * and menuUpdate runs one forced update to its end. assertPage compares a page with the XML the
 * server returns for that place, which the test reads again through weatherXml and attr. The
 * checks read the live Robolectric views: page texts, day popups, indicator dots, background image
 * and the update's wake lock. stepUntil runs the main looper one task at a time, so a state that
 * lasts only briefly can still be caught.
 */
package app.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.weather.service.NotificationService;
import app.weather.service.WeatherUpdateService;
import hd.dt.weather.data.WeatherEntry;
import hd.dt.weather.data2.CityWeather;

/** The main screen, its day popups and its forced update. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Query strings for weatherXml. assertPage takes one of them to get the expected values for
	 * that place.
	 */
	static final String HELSINKI = "lon=24.9384&lat=60.1699";
	static final String BERLIN = "lon=13.4050&lat=52.5200";
	Application app;

	@Before
	public void setUp() throws Exception {
		UserSteps.standIns();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void appStartStartsNotificationService() {
		// Starting the application alone, before any activity is built, has already started the
		// notification service as its first service.
		assertEquals(NotificationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void mainScreenShowsEachCityOnItsPage() throws Exception {
		Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Mon 7:30");
		ActivityController<ActivityWeatherRoot> c = start();
		ActivityWeatherRoot root = c.get();
		UserSteps.addCity(c, "Helsinki");
		menuUpdate(root);
		UserSteps.addCity(c, "Berlin");
		menuUpdate(root);

		assertEquals(2, root.pagerAdapter.getCount());
		// The system's next-alarm text is shown upper-cased.
		assertEquals("MON 7:30", text(root, R.id.next_alarm));
		// Helsinki, added first, is the home city and the only one whose title has a left
		// drawable.
		assertPage(root, 0, "Helsinki", "Finland", HELSINKI, true);
		root.viewPager.setCurrentItem(1, false);
		// Right after the switch the mask is fully transparent. assertPage idles for a second and
		// then expects it opaque.
		assertEquals("the new background fades in from transparent", 0f, root.maskView.getAlpha(), 0f);
		assertPage(root, 1, "Berlin", "Germany", BERLIN, false);
	}

	@Test
	public void customViewChoosesTheShownItems() throws Exception {
		Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Mon 7:30");
		ActivityController<ActivityWeatherRoot> c = start();
		ActivityWeatherRoot root = c.get();
		UserSteps.addCity(c, "Helsinki");
		menuUpdate(root);
		app.getSharedPreferences("dt_weather", 0).edit().putString("main_custom_view", "main_feel#main_press").commit();
		c.pause().resume();
		root.onWindowFocusChanged(true);

		View page = shownPage(root);
		// The chosen list keeps the alarm hidden although an alarm text is set.
		assertEquals(View.GONE, root.findViewById(R.id.next_alarm).getVisibility());
		int[] ids = { R.id.listitem_weather_cycle_now_txt_3, R.id.listitem_weather_cycle_now_txt_4,
				R.id.listitem_weather_cycle_now_txt_5, R.id.listitem_weather_cycle_now_txt_6,
				R.id.listitem_weather_cycle_now_txt_7 };
		// Two items were chosen, and exactly two of items 3 to 7 stay visible: 3 and 6.
		int[] shown = { View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.GONE };
		for (int i = 0; i < ids.length; i++) {
			assertEquals("item " + (i + 3), shown[i], page.findViewById(ids[i]).getVisibility());
		}
	}

	@Test
	public void dayTextsOpenThePopupOfTheirEntry() throws Exception {
		ActivityController<ActivityWeatherRoot> c = start();
		ActivityWeatherRoot root = c.get();
		UserSteps.addCity(c, "Helsinki");
		menuUpdate(root);
		String xml = weatherXml(HELSINKI);
		int[] days = { R.id.listitem_weather_cycle_next_txt_1, R.id.listitem_weather_cycle_next_txt_2,
				R.id.listitem_weather_cycle_next_txt_3 };
		for (int k = 1; k <= 3; k++) {
			// Each popup reads: the city, a blank line, the upper-cased long date, the range, the
			// description, a blank line and three dots.
			assertEquals("Helsinki:\n\n" + date("d MMMM, EEEE", attr(xml, k, "dt")) + "\n"
					+ attr(xml, k, "tn") + "°/" + attr(xml, k, "tx") + "°\n"
					+ WeatherUtils.getWeatherDescription(root, attr(xml, k, "s")) + "\n\n...",
					popupAfterClick(shownPage(root).findViewById(days[k - 1])));
		}

		// A city added but not yet updated has no forecast rows.
		UserSteps.addCity(c, "Berlin");
		root.viewPager.setCurrentItem(1, false);
		UserSteps.waitFor(() -> true);
		assertEquals("No weather data",
				popupAfterClick(shownPage(root).findViewById(R.id.listitem_weather_cycle_next_txt_3)));
	}

	@Test
	public void updateTimeTapUpdatesTheShownCity() throws Exception {
		ActivityController<ActivityWeatherRoot> c = start();
		ActivityWeatherRoot root = c.get();
		UserSteps.addCity(c, "Helsinki");
		// Before the first update the title reads No city, although Helsinki is stored.
		assertEquals("No city", text(root, R.id.act_weather_cycle_title));

		root.findViewById(R.id.update_time).performClick();
		Intent update = nextUpdateIntent();
		assertEquals("hd.dt.weather.ACTION_FORCE_UPDATE", update.getAction());
		assertEquals("Helsinki", update.getStringExtra("city_name"));
		// The weather server answers once the test has seen the update hold its wake lock.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		try (AutoCloseable server = UserSteps.answer(weatherXml(HELSINKI), true, () -> {
			asked.countDown();
			// The server's callback blocks for up to 10 s until the test releases it, which keeps
			// the fetch in progress.
			return answer.await(10, TimeUnit.SECONDS);
		})) {
			// As the system runs it: onHandleIntent on the service's own thread, which ends with it.
			IntentServiceController<WeatherUpdateService> service = Robolectric
					.buildIntentService(WeatherUpdateService.class, update).create();
			// IntentService keeps its worker looper in a private field. The looper's thread is the
			// one onHandleIntent runs on.
			Thread worker = ((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).getThread();
			service.get().onStartCommand(update, 0, 1);
			// Stepping one task at a time stops as soon as the progress bar shows, before later
			// main-thread work can hide it again.
			stepUntil(() -> root.progressBar.getVisibility() == View.VISIBLE);
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			// The short sleep leaves the worker time after its request arrived, so the wake lock
			// is checked while the fetch is still waiting.
			Thread.sleep(200);
			assertTrue("held while the update fetches", ShadowPowerManager.getLatestWakeLock().isHeld());
			answer.countDown();
			UserSteps.waitFor(() -> UserSteps.pagesFilled(root) && root.progressBar.getVisibility() != View.VISIBLE);
			service.destroy();
			// The worker thread must end within 5 s after destroy, which quits the service's
			// looper.
			worker.join(5000);
			assertFalse(worker.isAlive());
		}
		assertEquals("Helsinki", text(root, R.id.act_weather_cycle_title));
		// The current temperature text is the observation's t attribute with a degree sign.
		assertEquals(attr(weatherXml(HELSINKI), 0, "t") + "°",
				((TextView) shownPage(root).findViewById(R.id.listitem_weather_cycle_now_txt_2)).getText().toString());
	}

	@Test
	public void nextAlarmTapWithoutTheClockAppKeepsTheMainScreen() throws Exception {
		Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Mon 7:30");
		ActivityWeatherRoot root = start().get();
		// With activity checking on, a start that resolves to no activity throws, so the screen
		// stays only if it handles that.
		shadowOf(app).checkActivities(true); // no activity here answers the clock's intent
		root.findViewById(R.id.next_alarm).performClick();
		assertFalse(root.isFinishing());
	}

	@Test
	public void updateWithoutNetworkShowsErrorAndFetchesNothing() throws Exception {
		ActivityController<ActivityWeatherRoot> c = start();
		ActivityWeatherRoot root = c.get();
		UserSteps.addCity(c, "Helsinki");
		// A null active network is what the app sees as no connection.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		root.findViewById(R.id.update_time).performClick();
		// handleIntent runs the update on the test thread instead of the service's worker.
		Robolectric.buildIntentService(WeatherUpdateService.class, nextUpdateIntent()).create().handleIntent();
		UserSteps.waitFor(() -> true);
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		root.onWindowFocusChanged(true);
		// The update fetched nothing, so the first city keeps an empty forecast list.
		assertTrue(((CityWeather) root.pagerAdapter.weathers.get(0)).forecasts.isEmpty());
	}

	/** Checks the title bar, the page texts and the faded-in background of the shown page. */
	static void assertPage(ActivityWeatherRoot root, int index, String city, String country, String at,
			boolean home) throws Exception {
		UserSteps.waitFor(() -> true);
		String xml = weatherXml(at);
		assertEquals(city, text(root, R.id.act_weather_cycle_title));
		assertEquals(home, ((TextView) root.findViewById(R.id.act_weather_cycle_title))
				.getCompoundDrawables()[0] != null);
		assertEquals(country, text(root, R.id.act_weather_cycle_country));
		String shown = ((WeatherEntry) ((CityWeather) root.pagerAdapter.weathers.get(index)).forecasts.get(0)).getDate();
		// The forecast date is read as a ten-character date followed by a separator. Characters 11
		// to 15 give the time shown, and the first ten give the date.
		assertEquals(shown.substring(11, 16), text(root, R.id.update_time));
		assertEquals(date("d MMM, EEE", shown.substring(0, 10)), text(root, R.id.update_date));
		// Pressure is multiplied by 0.75 and rounded, e.g. p=1013 gives 759.75 and shows 760 mmHg.
		List<String> expected = new ArrayList<String>(Arrays.asList(
				WeatherUtils.getWeatherDescription(root, attr(xml, 0, "s")), attr(xml, 0, "t") + "°",
				"Feels like " + attr(xml, 0, "tf") + "°",
				"Wind: " + attr(xml, 0, "wn") + ", " + attr(xml, 0, "ws") + " m/s",
				"Humidity: " + attr(xml, 0, "rh") + "%",
				"Pressure: " + Math.round(Integer.parseInt(attr(xml, 0, "p")) * 0.75) + " mmHg",
				"Visibility: " + attr(xml, 0, "v") + " m"));
		for (int k = 1; k <= 3; k++) {
			expected.add(date("d MMM, EEE", attr(xml, k, "dt")) + " " + attr(xml, k, "tn") + "°/"
					+ attr(xml, k, "tx") + "°");
		}
		assertEquals(expected, UserSteps.texts(root.viewPager));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1f, root.maskView.getAlpha(), 0f);
		assertEquals(background(attr(xml, 0, "s")),
				shadowOf(root.backgroundView.getBackground()).getCreatedFromResId());
		// For a two-city screen, page 0 must fill the first dot and page 1 the second.
		assertEquals(index == 0 ? "xo" : "ox", dots(root));
	}

	/** The background the main screen picks for the weather codes the stand-in's places use. */
	static int background(String code) {
		// Only these six codes map to an image. indexOf returns -1 for any other code, and the
		// array lookup then throws.
		String[] codes = { "d100", "d200", "d300", "d210", "d220", "d400" };
		int[] images = { R.drawable.weather_sunny, R.drawable.weather_cloudy, R.drawable.weather_cloudy,
				R.drawable.weather_light_rain, R.drawable.weather_rain_showers, R.drawable.weather_overcast };
		return images[Arrays.asList(codes).indexOf(code)];
	}

	/** The dots the page indicator draws, x filled and o hollow. */
	static String dots(ActivityWeatherRoot root) {
		// Drawing onto a fresh canvas records each circle, and a circle's fill style marks the
		// current page.
		Canvas canvas = new Canvas();
		root.pageIndicator.draw(canvas);
		String dots = "";
		for (int i = 0; i < shadowOf(canvas).getCirclePaintHistoryCount(); i++) {
			dots += shadowOf(canvas).getDrawnCircle(i).paint.getStyle() == Paint.Style.FILL ? "x" : "o";
		}
		return dots;
	}

	static ActivityController<ActivityWeatherRoot> start() throws Exception {
		ActivityController<ActivityWeatherRoot> c = Robolectric.buildActivity(ActivityWeatherRoot.class).setup();
		c.get().onWindowFocusChanged(true);
		UserSteps.waitFor(() -> true);
		return c;
	}

	/** Runs the menu's "update" to its end, as AppStart does. */
	static void menuUpdate(ActivityWeatherRoot root) throws Exception {
		shadowOf(root).clickMenuItem(R.id.menu_update);
		UserSteps.runUpdate(nextUpdateIntent(), () -> UserSteps.pagesFilled(root));
	}

	/** The next intent the app started for WeatherUpdateService (other services are skipped). */
	static Intent nextUpdateIntent() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(WeatherUpdateService.class.getName()));
		return intent;
	}

	/** Runs the main looper one message at a time until the condition holds after one. */
	static void stepUntil(Callable<Boolean> condition) throws Exception {
		// The counter grows only while the looper is idle and never resets. Up to 400 waits of 25
		// ms, 10 s of idle time in all, may pass before the call times out.
		for (int waits = 0; !condition.call(); ) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			} else if (waits++ < 400) {
				Thread.sleep(25);
			} else {
				throw new AssertionError("timed out");
			}
		}
	}

	static String popupAfterClick(View day) {
		day.performClick();
		// The popup is the latest one the application recorded, so the click must open a new one
		// for its text to be read.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		return ((TextView) popup.findViewById(R.id.textView1)).getText().toString();
	}

	static View shownPage(ActivityWeatherRoot root) {
		ViewPager pager = root.viewPager;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The shown page is the child whose left edge equals the pager's scroll, e.g. left 480
			// at scrollX 480 for page 1 of a 480-pixel-wide pager.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page shown");
	}

	static String text(ActivityWeatherRoot root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The weather stand-in's answer for a place, read by the test itself. */
	static String weatherXml(String at) throws Exception {
		try (InputStream in = new URL("http://fnw2.foreca.com/showdata.php?" + at).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** An attribute of the observation (entry 0) or of forecast entry 1..3 in the stand-in's XML. */
	static String attr(String xml, int entry, String name) {
		// Each find moves to the next opening obs or fc tag, so entry 0 is the first such tag in
		// the XML and entry k the (k+1)th.
		Matcher m = Pattern.compile("<(obs|fc) [^>]*").matcher(xml);
		for (int i = 0; i <= entry; i++) {
			m.find();
		}
		// The leading space and the = right after the name keep "t" from matching " tf=".
		Matcher a = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(m.group());
		assertTrue(name, a.find());
		return a.group(1);
	}

	static String date(String pattern, String isoDate) {
		// Only the first ten characters are parsed. Formatting in English and then upper-casing
		// writes the month and day names in capitals.
		return LocalDate.parse(isoDate.substring(0, 10)).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))
				.toUpperCase(Locale.ENGLISH);
	}
}
