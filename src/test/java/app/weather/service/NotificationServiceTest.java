/*
 * Tests the ongoing notification NotificationService builds from the stored weather of the home
 * city, comparing its views with what the main screen shows. storeWeather, also used by
 * CentralReceiverTest, adds a city through the search, clicks the menu update, and waits until
 * every page is filled and NotificationService has started at least three times. Starting a
 * service only records the intent, so runNotificationService runs the service for the newest
 * intent. It then reads the notification back from the shadow NotificationManager, getting null
 * when none is posted. text and image read views out of the applied RemoteViews.
 */
package app.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.weather.ActivityListCities;
import app.weather.ActivityWeatherRoot;
import app.weather.R;
import app.weather.UserSteps;

/** The status-bar notification NotificationService posts for the home city. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		UserSteps.standIns();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("check_app_updates", false).commit(); // no version check at start
	}

	/** Adds a city through the search and runs the menu's update on the weather stand-in (shared with the scheduled update and widget tests). */
	public static ActivityController<ActivityWeatherRoot> storeWeather(String city) throws Exception {
		// setup brings the screen through create, start, resume and visible before addCity clicks
		// its title.
		ActivityController<ActivityWeatherRoot> root = Robolectric.buildActivity(ActivityWeatherRoot.class).setup();
		UserSteps.addCity(root, city);
		shadowOf(root.get()).clickMenuItem(R.id.menu_update);
		// The menu click only records the start. The intent is taken and the record cleared, so
		// the counts in the wait below come only from the update itself.
		Intent update = started(WeatherUpdateService.class).get(0);
		shadowOf(root.get()).clearStartedServices();
		// the update thread starts the notification twice and READ_WEATHER a third time
		UserSteps.runUpdate(update, () -> started(NotificationService.class).size() >= 3 && UserSteps.pagesFilled(root.get()));
		return root;
	}

	/** The intents the app started for a service, oldest first. */
	public static List<Intent> started(Class<?> service) {
		// Works on a copy, so removing other services leaves Robolectric's record intact; order is
		// kept, so index 0 is the oldest.
		List<Intent> all = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices());
		all.removeIf(i -> !i.getComponent().getClassName().equals(service.getName()));
		return all;
	}

	/** The text of a TextView under a view. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The name of the drawable an ImageView under a view shows, or null. */
	public static String image(View view, int id) {
		ImageView image = (ImageView) view.findViewById(id);
		// getCreatedFromResId gives the resource id the drawable was loaded from, turned into its
		// entry name so tests can check suffixes such as _black.
		return image.getDrawable() == null ? null : image.getResources()
				.getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	/** Runs the service for the last intent the app started for it; returns the notification shown. */
	private Notification runNotificationService() {
		List<Intent> intents = started(NotificationService.class);
		// startCommand(0, 1) passes no flags and start id 1; the newest intent carries the latest
		// state.
		Robolectric.buildService(NotificationService.class, intents.get(intents.size() - 1)).create()
				.startCommand(0, 1);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(19813);
	}

	@Test
	public void updatePostsOngoingNotificationOfHomeCityAndSettingOffClearsIt() throws Exception {
		ActivityController<ActivityWeatherRoot> root = storeWeather("Helsinki");
		List<String> page = UserSteps.texts(root.get().getWindow().getDecorView());

		Notification shown = runNotificationService();
		// Ongoing and not auto-cancel: a tap opens the app but leaves the notification in place.
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(0, shown.flags & Notification.FLAG_AUTO_CANCEL);
		// The RemoteViews are inflated into a throwaway parent so their TextViews and ImageViews
		// can be read.
		View view = shown.contentView.apply(app, new FrameLayout(app));
		String temp = text(view, R.id.notification_temp);
		assertTrue(page + " " + temp, page.contains(temp));
		// The small icon is named after the temperature without its degree sign, so "21°" expects
		// notify_p21_white.
		assertEquals("notify_p" + temp.replace("\u00b0", "") + "_white", app.getResources().getResourceEntryName(shown.icon));
		assertEquals("Helsinki", text(view, R.id.notification_city));
		String desc = text(view, R.id.notification_description);
		// Compared in lower case, since the page may case the description differently.
		assertTrue(desc, desc.length() > 0 && String.join(" ", page).toLowerCase().contains(desc.toLowerCase()));
		String[] data = text(view, R.id.notification_data).split(" \\| "); // wind | humidity | pressure
		assertEquals(3, data.length);
		for (String part : data) {
			assertTrue(part, String.join(" ", page).contains(part));
		}
		// k:mm gives hours 1 to 24 without a leading zero, so an update at 09:05 shows 9:05.
		assertEquals(DateFormat.format("k:mm", prefs.getLong("weather_update_timestamp", 0)).toString(),
				text(view, R.id.notification_update_time));
		// With no colour settings, the text is black and the image uses its _black variant.
		assertEquals(Color.BLACK, ((TextView) view.findViewById(R.id.notification_city)).getCurrentTextColor());
		assertTrue(image(view, R.id.notification_image).endsWith("_black"));
		Intent[] open = shadowOf(shown.contentIntent).getSavedIntents();
		// Only the last saved intent of the content PendingIntent is checked; it must open the
		// main screen.
		assertEquals(ActivityWeatherRoot.class.getName(), open[open.length - 1].getComponent().getClassName());

		prefs.edit().putBoolean("weather_notification", false).commit();
		assertNull(runNotificationService());
		// The default of -1 makes an unset key fail, so the service must have stored 0 itself.
		assertEquals(0, prefs.getLong("notification_timestamp", -1));
	}

	@Test
	public void weatherIconTypeAndWhiteTextFollowTheirSettings() throws Exception {
		storeWeather("Helsinki");
		// These settings switch the small icon to a weather icon and the view's text to white.
		prefs.edit().putString("notification_type", "weather_icon").putString("temp_color_notification", "0")
				.putBoolean("white_text_notification", true).commit();

		Notification shown = runNotificationService();
		View view = shown.contentView.apply(app, new FrameLayout(app));
		String icon = app.getResources().getResourceEntryName(shown.icon);
		// The small icon is a weather1_ icon ending in _black and not containing _na_, while the
		// view's image shows the _white icon of the same name.
		assertTrue(icon, icon.startsWith("weather1_") && icon.endsWith("_black") && !icon.contains("_na_"));
		assertEquals(icon.replace("_black", "_white"), image(view, R.id.notification_image));
		assertEquals(Color.WHITE, ((TextView) view.findViewById(R.id.notification_temp)).getCurrentTextColor());
	}

	@Test
	public void deletingTheLastCityClearsTheNotification() throws Exception {
		storeWeather("Helsinki");
		assertNotNull(runNotificationService());

		ActivityListCities list = Robolectric.buildActivity(ActivityListCities.class).setup().get();
		ListView cities = (ListView) list.findViewById(android.R.id.list);
		// Ticks the checkbox of the only city before Delete is clicked.
		cities.getAdapter().getView(0, null, cities).findViewById(R.id.checkBox).performClick();
		// Cleared so the wait below sees only the start the delete caused.
		shadowOf(app).clearStartedServices();
		list.findViewById(R.id.button_delete_city).performClick();
		UserSteps.waitFor(() -> !started(NotificationService.class).isEmpty()); // READ_WEATHER reached CentralReceiver

		assertNull(runNotificationService());
		assertEquals(0, prefs.getLong("notification_timestamp", -1));
	}
}
