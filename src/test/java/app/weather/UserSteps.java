/*
 * Drives the app in tests the way a user would, on Robolectric's main looper. standIns runs in
 * each test's setup, before anything else. waitFor is the polling loop the other steps rely on: it
 * idles the main looper so that messages posted by background threads get handled, and then
 * checks. searchAndPick and addCity carry a search started by the main screen back into it, and
 * runUpdate waits for the update service's threads. pagesFilled and texts read what the screen
 * shows.
 */
package app.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.weather.service.WeatherUpdateService;
import hd.dt.weather.data2.CityWeather;
import hd.dt.weather.preferences.Preferences;
import standin.StandInServer;
import standin.SystemWeatherProvider;

/**
 * What a user does in the app, shared by the tests and the start: the stand-ins behind the app's
 * URLs, the city search, a forced update and the texts a screen shows.
 */
public final class UserSteps {
	/**
	 * Shared by every test in the JVM; the null check in standIns keeps a second server from being
	 * started.
	 */
	private static StandInServer server;

	/**
	 * Starts the http stand-in once per JVM and registers the system weather provider; drops the
	 * settings instance and the background fades a previous test left behind (nineoldandroids
	 * schedules no frames while its list of running animations is not empty, and Robolectric
	 * empties the main looper between tests).
	 */
	public static void standIns() throws Exception {
		Preferences.clearInstance();
		ValueAnimator.clearAllAnimations();
		if (server == null) {
			server = StandInServer.start();
		}
		// Unlike the server, the provider is registered on every call, so each test's application
		// has it under the authority "weather".
		Robolectric.setupContentProvider(SystemWeatherProvider.class, "weather");
	}

	/**
	 * Has a server of the test's own answer the app's http requests with the body, after the step
	 * and without a Content-Length unless length is set, until the returned closer runs.
	 */
	public static AutoCloseable answer(String body, boolean length, Callable<?> step) throws IOException {
		// Port 0 lets the system pick a free port, which getAddress reads back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			try {
				// The step runs before any byte of the response is sent, so a test can act while
				// the app waits. A failure is wrapped because the handler may only throw
				// IOException.
				step.call();
			} catch (Exception e) {
				throw new IOException(e);
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// A length of 0 makes HttpServer use chunked encoding with no Content-Length header;
			// with length true, a 5-byte body sends Content-Length: 5.
			ex.sendResponseHeaders(200, length ? bytes.length : 0);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		// The previous port is kept so the closer can restore it before stopping this server.
		String standIn = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return () -> {
			System.setProperty("http.proxyPort", standIn);
			server.stop(0);
		};
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 400 rounds with a 25 ms sleep give background threads about 10 seconds before the
		// AssertionError. The looper is idled before the first check, so a condition already met
		// returns without sleeping.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/** Types the query in the city search opened by an activity, picks result 0 and returns the result. */
	public static Intent searchAndPick(Activity opener, String query) throws Exception {
		// The opener must already have started the search for a result; this takes that intent off
		// Robolectric's queue.
		Intent search = shadowOf(opener).getNextStartedActivityForResult().intent;
		ActivitySelectCities select = Robolectric.buildActivity(ActivitySelectCities.class, search)
				.setup().get();
		((EditText) select.findViewById(R.id.editText)).setText(query);
		// The adapter may be absent or empty right after the text is set, so the click waits for
		// at least one row.
		final ListView list = select.cityList;
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return shadowOf(select).getResultIntent();
	}

	/** Adds a city from the main screen's title, as a user does, and returns to the main screen. */
	public static void addCity(ActivityController<ActivityWeatherRoot> root, String query)
			throws Exception {
		root.get().findViewById(R.id.act_weather_cycle_title).performClick();
		Intent result = searchAndPick(root.get(), query);
		shadowOf(root.get()).receiveResult(
				new Intent(root.get(), ActivitySelectCities.class), Activity.RESULT_OK, result);
		root.get().onWindowFocusChanged(true);
	}

	/**
	 * Runs the update service for an intent the app started, waits for the condition and then
	 * until every update thread has ended and its last broadcast is delivered.
	 */
	public static void runUpdate(Intent intent, Callable<Boolean> done) throws Exception {
		Robolectric.buildIntentService(WeatherUpdateService.class, intent).create().handleIntent();
		waitFor(done);
		// Threads are matched by class name only. The final idle delivers whatever the last thread
		// posted before it ended.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
				t -> t.getClass().getName().equals("app.weather.service.UpdateThread")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** True when every page of the main screen has the forecasts of its city. */
	public static boolean pagesFilled(ActivityWeatherRoot root) {
		for (Object page : root.pagerAdapter.weathers) {
			if (((CityWeather) page).forecasts.isEmpty()) {
				return false;
			}
		}
		// With no pages the loop proves nothing, so an empty pager counts as not filled.
		return root.pagerAdapter.getCount() > 0;
	}

	/** The texts of the shown TextViews under a view, of a pager only those of the page on screen. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				// A ViewPager also keeps neighbouring pages as children; only the child whose left
				// edge equals the pager's scroll offset is on screen. With pages 1080 wide and
				// scrollX 1080, only the child at left 1080 is searched.
				if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX()) {
					out.addAll(texts(child));
				}
			}
		}
		return out;
	}
}
