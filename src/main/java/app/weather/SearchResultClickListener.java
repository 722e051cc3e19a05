/*
 * Handles a tap on a search result. The chosen city is saved through a new WeatherDataStore, and
 * its name goes into the search box and into filterText. The activity then finishes with
 * RESULT_OK, carrying the name under "city_selected".
 */
package app.weather;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import hd.dt.weather.data2.City;
import hd.dt.weather.location.CityLocation;
import hd.dt.weather.provider.WeatherDataStore;

final class SearchResultClickListener implements AdapterView.OnItemClickListener {

	final ActivitySelectCities activity;
	private final EditText searchBox;

	SearchResultClickListener(final ActivitySelectCities theActivity,
			final EditText searchbox) {
		activity = theActivity;
		searchBox = searchbox;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 * android.view.View, int, long)
	 */
	@Override
	public final void onItemClick(final AdapterView parent, final View v,
			final int position, final long id) {
		if (activity.filteredCities.size() >= position) {
			final CityLocation cs = (CityLocation) activity.filteredCities
					.get(position);
			// A null entry skips saving, and the result then carries whatever filterText already
			// held.
			if (cs != null) {
				searchBox.setText(cs.getName());
				final String cityName = cs.getName();
				final float longitude = cs.getLongitude();
				final float latitude = cs.getLatitude();
				final String countryCode = cs.getCountryCode();
				final WeatherDataStore cityProvider = new WeatherDataStore(
						activity);
				// addCity receives the current count plus one; for example, 3 saved cities give 4.
				final int maxCities = cityProvider.countCities() + 1;
				final City city = new City(cityName, latitude, longitude, countryCode, 0);
				cityProvider.addCity(city, maxCities);
				activity.filterText = cs.getName();
			}
		}
		// The result is set and the activity finishes even when no city was saved.
		final Intent returnIntent = new Intent();
		returnIntent.putExtra("city_selected", activity.filterText);
		activity.setResult(Activity.RESULT_OK, returnIntent);
		activity.finish();
	}

}
