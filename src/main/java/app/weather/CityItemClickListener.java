/*
 * Item-click handler for the city list. It stores the clicked row's city and country on the
 * activity, then shows the options dialog with the row position as its "position" argument.
 */
package app.weather;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

/**
 * When a city is clicked, a <code>CityOptionsDialogFragment</code> is
 * displayed.
 */
final class CityItemClickListener implements AdapterView.OnItemClickListener {

	final ActivityListCities activity;

	CityItemClickListener(final ActivityListCities theActivity) {
		activity = theActivity;
	}

	/**
	 * Create and launch the City Options dialog fragment.
	 */
	@Override
	public final void onItemClick(final AdapterView parent, final View v,
			final int position, final long id) {
		final HashMap entry = (HashMap) parent.getItemAtPosition(position);
		activity.selectedCity = (String) entry.get(activity.locationKey);
		activity.pendingCountry = (String) entry.get(activity.countryKey);
		final android.support.v4.app.DialogFragment mNewFragment = new CityOptionsDialogFragment(
				activity);
		final Bundle args = new Bundle();
		args.putInt("position", position);
		mNewFragment.setArguments(args);
		// The activity's context must be a support FragmentActivity, or this cast fails.
		final android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) activity.context)
				.getSupportFragmentManager();
		final android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
		// Any dialog already shown under the tag "choice" is removed in the same transaction, so
		// repeated clicks leave only one options dialog.
		final android.support.v4.app.DialogFragment prev = (android.support.v4.app.DialogFragment) fm
				.findFragmentByTag("choice");
		if (prev != null) {
			ft.remove(prev);
		}
		mNewFragment.show(ft, "choice");
	}
}
