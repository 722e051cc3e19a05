/*
 * Checks WeatherUtils' icon lookups and the settings defaults. The first test walks every
 * temperature from -60 to 130 in both themes, and every weather code made of a day or night letter
 * plus cloud, rain and kind digits, expecting a nonzero resource id for each. The second creates
 * the main screen and checks that five keys were written to the dt_weather preferences.
 */
package app.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The icons the notification and the widgets look up by name, and the settings defaults. */
@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {

	@Test
	public void everyTemperatureAndWeatherCodeHasAnIcon() {
		Application app = RuntimeEnvironment.getApplication();
		for (int t = -60; t <= 130; t++) {
			for (int theme = 0; theme <= 1; theme++) {
				assertNotEquals("temperature " + t, 0,
						WeatherUtils.getNotificationIcon(app, String.valueOf(t), theme));
			}
		}
		for (String dn : new String[] { "d", "n" }) {
			for (int cloud = 0; cloud <= 4; cloud++) {
				for (int rain = 0; rain <= 4; rain++) {
					for (int kind = 0; kind <= 2; kind++) {
						// Day, cloud 2, rain 0, kind 1 gives "d201"; 2·5·5·3 = 150 codes, each
						// looked up with both true and false.
						String code = dn + cloud + rain + kind;
						assertNotEquals(code, 0, WeatherUtils.getWeatherIcon(app, code, true));
						assertNotEquals(code, 0, WeatherUtils.getWeatherIcon(app, code, false));
					}
				}
			}
		}
		// "-" is the placeholder of a missing temperature: no icon, as the code says.
		assertEquals(0, WeatherUtils.getNotificationIcon(app, "-", 1));
	}

	@Test
	public void mainScreenStoresTheDefaultsOfTheFiveSettingsScreens() {
		Robolectric.buildActivity(ActivityWeatherRoot.class).create();
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("dt_weather", 0);
		for (String key : new String[] { "show_animation", "update_interval", "weather_notification",
				"main_custom_view", "widget_4x2_custom_view" }) {
			// Only presence is asserted, not the stored values.
			assertEquals(key, true, prefs.contains(key));
		}
	}
}
