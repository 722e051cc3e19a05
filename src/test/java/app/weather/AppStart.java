/*
 * Walks the app through a first launch under Robolectric and prints what a user would see instead
 * of asserting it. A TLS server process runs for the whole walk and is destroyed in the finally
 * block, even when a step throws. The weather pages are read only after the update service has
 * filled them.
 */
package app.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.weather.service.WeatherUpdateService;
import standin.StandInServer;

/**
 * Starts the app for a user under Robolectric (README: mvn -q test -Dtest=AppStart): the launcher
 * screen with an empty store, then with two cities added through the city search and updated
 * from the weather stand-in, printing what each page shows and the update check's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		UserSteps.standIns();
		Process tls = StandInServer.startTls("target/stub-tls.p12");
		try {
			ActivityController<ActivityWeatherRoot> root = Robolectric
					.buildActivity(ActivityWeatherRoot.class).setup();
			root.get().onWindowFocusChanged(true);
			UserSteps.waitFor(() -> true);
			System.out.println("Main screen, empty store: "
					+ UserSteps.texts(root.get().getWindow().getDecorView()));

			UserSteps.addCity(root, "Helsinki");
			UserSteps.addCity(root, "Berlin");
			shadowOf(root.get()).clickMenuItem(R.id.menu_update);
			Intent update = shadowOf(root.get()).getNextStartedService();
			// The menu can start other services before the update service, so earlier
			// started-service intents are skipped until that one is found.
			while (!update.getComponent().getClassName().equals(WeatherUpdateService.class.getName())) {
				update = shadowOf(root.get()).getNextStartedService();
			}
			UserSteps.runUpdate(update, () -> UserSteps.pagesFilled(root.get()));
			for (int page = 0; page < root.get().pagerAdapter.getCount(); page++) {
				// Switching without smooth scrolling puts the page in place at once, so its texts
				// can be read right after.
				root.get().viewPager.setCurrentItem(page, false);
				UserSteps.waitFor(() -> true);
				System.out.println("Main screen, page " + (page + 1) + ": "
						+ UserSteps.texts(root.get().getWindow().getDecorView()));
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// A null dialog means the update check showed none.
			if (dialog != null) {
				System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			}
		} finally {
			tls.destroy();
		}
	}
}
