/*
 * Dialog fragment offering two actions for the city that the list click stored on the activity.
 * Item 0 opens its forecast using the "position" argument, and item 1 makes it the home city.
 */
package app.weather;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

@SuppressLint("ValidFragment")
final class CityOptionsDialogFragment extends DialogFragment implements
		DialogInterface.OnClickListener {

	final ActivityListCities activity;
	final String[] choices;

	CityOptionsDialogFragment(final ActivityListCities theActivity) {
		super();
		activity = theActivity;
		// The index in this array is the value of which handled in onClick.
		choices = new String[] { activity.forecastOption, activity.setHomeLabel };
	}

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(activity.selectActionTitle)
				.setItems(choices, this).create();
	}

	/**
	 * Run the action chosen for the clicked city.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if (which == 0) {
			// Requires arguments with "position" set, as CityItemClickListener does.
			final Bundle p = getArguments();
			final int position = p.getInt("position");
			activity.openForecast(position);
		} else if (which == 1) {
			activity.setHomeCity();
		}
	}
}
