/*
 * Click handler that opens the city search screen, ActivitySelectCities, for a result, passing the
 * list activity's requestCode so the reply can be matched.
 */
package app.weather;

import android.content.Intent;
import android.view.View;

final class AddCityClickListener implements View.OnClickListener {
	final ActivityListCities activity;

	AddCityClickListener(final ActivityListCities theActivity) {
		activity = theActivity;
	}

	@Override
	public final void onClick(final View clickedView) {
		final Intent listSearchedCities = new Intent(activity,
				ActivitySelectCities.class);
		activity.startActivityForResult(listSearchedCities, activity.requestCode);
	}
}
