/*
 * Lists every launcher activity on the device and lets the user pick one app. The picked app's
 * launch intent is saved as the target for either a clock tap or a forecast tap, chosen by the
 * action of the intent that started this screen. onCreate must run before the list draws, because
 * AppListAdapter reads resolvedApps, packageManager and action straight from this activity.
 * getIntentForAction and sameIntent let the adapter mark the app already stored for that action. A
 * tap saves the choice and finishes with RESULT_OK.
 */
package hd.dt.weather.applist;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.weather.R;
import hd.dt.weather.preferences.Preferences;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class ActivityApplicationList extends ListActivity {

	/**
	 * Filled once in onCreate; a row position indexes into it both here and in the adapter.
	 */
	ArrayList resolvedApps;
	Intent intent = null;
	/**
	 * Action of the starting intent; it picks which preference key is read and written.
	 */
	String action = null;
	private Preferences preferences;
	
	PackageManager packageManager;
	ArrayAdapter adapter;

	private Intent getClockIntent() {
		String clockIntentString = (String) preferences
				.getPreference("clock_intent");
		Intent intent = null;
		// Reads back the string that onListItemClick wrote with toUri(0).
		try {
			intent = Intent.parseUri(clockIntentString, 0);
		} catch (URISyntaxException e) {
			// an unparsable stored value counts as no selection
		}
		return intent;
	}

	/**
	 * Two intents match when filterEquals holds, which ignores extras, and their extras have the
	 * same keys with equal values, checked in both directions. Two intents without extras match,
	 * while one with extras and one without do not.
	 */
	static boolean sameIntent(Intent one, Intent two) {
		if (one.filterEquals(two)) {
			if (one.getExtras() != null && two.getExtras() != null) {
				if (one.getExtras().keySet().size() == two.getExtras().keySet()
						.size()) {
					for (String key : one.getExtras().keySet()) {
						if (!(two.getExtras().containsKey(key) && one
								.getExtras().get(key)
								.equals(two.getExtras().get(key)))) {
							return false;
						}
					}
					for (String key : two.getExtras().keySet()) {
						if (!(one.getExtras().containsKey(key) && two
								.getExtras().get(key)
								.equals(one.getExtras().get(key)))) {
							return false;
						}
					}
				} else {
					return false;
				}
			} else {
				if (one.getExtras() == null && two.getExtras() == null) {
					return true;
				}
				return false;
			}
			return true;
		}
		return false;
	}

	private Intent getForecastIntent() {
		String forecastIntentString = (String) preferences
				.getPreference("forecast_intent");
		Intent intent = null;
		try {
			intent = Intent.parseUri(forecastIntentString, 0);
		} catch (URISyntaxException e) {
			// an unparsable stored value counts as no selection
		}
		return intent;
	}

	/**
	 * Any other action returns null.
	 */
	public final Intent getIntentForAction(String action) {
		if (action.equals("hd.dt.weather.intent.action.CLICK_CLOCK")) {
			return getClockIntent();
		} else if (action.equals("hd.dt.weather.intent.action.CLICK_FORECAST")) {
			return getForecastIntent();
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		if (intent != null) {
			action = intent.getAction();
		}
		packageManager = getPackageManager();
		preferences = Preferences.getInstance(this);

		// This local shadows the field, so the field keeps the starting intent.
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		resolvedApps = (ArrayList) packageManager
				.queryIntentActivities(intent, 0);
		adapter = new AppListAdapter(this, this, resolvedApps);
		setListAdapter(adapter);
		ListView listView = getListView();
		// Typing on the list filters its rows.
		listView.setTextFilterEnabled(true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Only the package is used, so the saved intent is that package's default launch intent,
		// built the same way the adapter builds the intent it compares against.
		Intent detailIntent = packageManager.getLaunchIntentForPackage(((ResolveInfo) resolvedApps.get(position)).activityInfo.applicationInfo.packageName);

		if (action.equals("hd.dt.weather.intent.action.CLICK_CLOCK")) {
			preferences.setPreference("clock_intent",
					detailIntent.toUri(0));
		} else if (action.equals("hd.dt.weather.intent.action.CLICK_FORECAST")) {
			preferences.setPreference("forecast_intent",
					detailIntent.toUri(0));
		}

		TextView label = (TextView) v.findViewById(R.id.label);
		label.setTypeface(null, Typeface.BOLD);
		

		// The previous selection is found through the tag that AppListAdapter puts on the icon of
		// the stored app's row.
		ImageView selected = (ImageView) l.findViewWithTag("selected_item");
		if (selected != null) {
			selected.setVisibility(View.GONE);
		}
		ImageView selectedItem = (ImageView) v
				.findViewById(R.id.icon_app_selected);
		selectedItem.setVisibility(View.VISIBLE);

		setResult(Activity.RESULT_OK, new Intent().setAction("data"));
		finish();
	}

}
