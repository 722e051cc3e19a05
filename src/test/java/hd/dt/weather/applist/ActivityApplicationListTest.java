/*
 * Checks the app picker that the widget settings screen opens. Setup registers two launcher apps
 * with the shadow package manager so the picker has rows to list. One test shows that sameIntent
 * treats intents as the same choice only when their extras match as well. The other test opens the
 * picker from two settings rows in turn and taps the row with the wanted label. It then reopens
 * the picker to see only that row marked, redraws a 4x2 widget, and taps the zone tied to that row
 * to see the chosen package started.
 */
package hd.dt.weather.applist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.weather.R;
import app.weather.UserSteps;
import hd.dt.weather.preferences.PreferencesActivity;
import hd.dt.weather.widget.WidgetProvider;
import hd.dt.weather.widget.WidgetService;

/** App picker: the widget settings rows list launcher apps; the choice drives the widget taps. */
@RunWith(RobolectricTestRunner.class)
public class ActivityApplicationListTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		UserSteps.standIns();
		app = RuntimeEnvironment.getApplication();
		launcher("com.example.clock", "Clock One");
		launcher("com.example.forecast", "Forecast Two");
	}

	/**
	 * Installs a package with a fixed label and one activity named after the package plus .Main;
	 * the MAIN/LAUNCHER filter is what makes that activity show up in a launcher query.
	 */
	private void launcher(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		ActivityInfo main = new ActivityInfo();
		main.packageName = pkg;
		main.name = pkg + ".Main";
		main.applicationInfo = info.applicationInfo;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).addOrUpdateActivity(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, main.name),
				filter);
	}

	/** Row i of the list, built as the list shows it. */
	private static View row(ActivityApplicationList list, int i) {
		ListView rows = list.getListView();
		// Builds the row from the adapter without a recycled view, so its label and tick reflect
		// the list's current data.
		return rows.getAdapter().getView(i, null, rows);
	}

	private static String label(View row) {
		return ((TextView) row.findViewById(R.id.label)).getText().toString();
	}

	@Test
	public void intentsWithEqualExtrasAreTheSameChoice() {
		Intent chosen = new Intent(Intent.ACTION_MAIN).setPackage("com.example.clock").putExtra("tab", 1);
		// A copy with the same extras is the same choice, while the same intent with tab 2 instead
		// of 1 is a different one.
		assertTrue(ActivityApplicationList.sameIntent(chosen, new Intent(chosen)));
		assertFalse(ActivityApplicationList.sameIntent(chosen, new Intent(chosen).putExtra("tab", 2)));
	}

	@Test
	public void chosenAppsAreMarkedAndOpenedFromTheWidget() throws Exception {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup()
				.get();
		// Header 1 is the Widgets screen; idling lets its fragment attach before it is read.
		settings.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = ((PreferenceFragment) settings.getFragmentManager().getFragments().get(0))
				.getListView();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		// The widget is created through the shadow manager so that WidgetService has a view to
		// update and click.
		int widget = shadowOf(widgets).createWidget(WidgetProvider.class,
				R.layout.appwidget_weather_4x2_new);

		// settings row, app chosen, widget zone it opens from
		Object[][] cases = { { 9, "Clock One", "com.example.clock", R.id.clickable_zone_time },
				{ 10, "Forecast Two", "com.example.forecast", R.id.clickable_zone_forecast } };
		// Each case taps settings row 9 or 10, which starts the picker; that intent is used for
		// both pickers built in the loop.
		for (Object[] c : cases) {
			rows.performItemClick(null, (Integer) c[0], 0);
			Intent open = shadowOf(settings).getNextStartedActivity();
			ActivityApplicationList list = Robolectric
					.buildActivity(ActivityApplicationList.class, open).setup().get();
			int count = list.getListView().getCount();
			for (int i = 0; i < count; i++) {
				// Rows are found by their label rather than by a fixed position.
				if (label(row(list, i)).equals(c[1])) {
					list.getListView().performItemClick(row(list, i), i, i);
				}
			}
			assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

			// opened again, only the chosen app is marked
			list = Robolectric.buildActivity(ActivityApplicationList.class, open).setup().get();
			for (int i = 0; i < count; i++) {
				assertEquals(label(row(list, i)).equals(c[1]) ? View.VISIBLE : View.GONE,
						row(list, i).findViewById(R.id.icon_app_selected).getVisibility());
			}

			// Running WidgetService redraws the widget with the stored choice; tapping the zone
			// for this case must start an activity in the chosen package.
			Robolectric.buildService(WidgetService.class).create().startCommand(0, 1);
			shadowOf(widgets).getViewFor(widget).findViewById((Integer) c[3]).performClick();
			Intent tapped = shadowOf(app).getNextStartedActivity();
			assertEquals(c[2], tapped.getComponent().getPackageName());
		}
	}
}
