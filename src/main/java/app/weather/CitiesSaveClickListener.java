/*
 * Click handler that deletes every city checked in the list adapter. It first copies each checked
 * city's name and country into two index-aligned lists. It then removes each city from the city
 * provider and the weather store. Finally it broadcasts a weather-read intent and refreshes the
 * list.
 */
package app.weather;

import android.content.Intent;
import android.view.View;

import hd.dt.weather.database.CityDao;

import java.util.ArrayList;
import java.util.HashMap;

final class CitiesSaveClickListener implements View.OnClickListener {

	final ActivityListCities activity;

	CitiesSaveClickListener(final ActivityListCities theActivity) {
		activity = theActivity;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(final View v) {
		int i = 0;
		final ArrayList locations = new ArrayList();
		final ArrayList countries = new ArrayList();

		// getCheckedCities builds a new list on each call, here twice per checked city, so
		// locations[i] and countries[i] always describe the same row.
		for (i = 0; i < activity.adapter.getCheckedCount(); i++) {
			locations.add(((HashMap) activity.adapter
					.getCheckedCities().get(i)).get(activity.locationKey));
			countries.add(((HashMap) activity.adapter
					.getCheckedCities().get(i)).get(activity.countryKey));
		}

		for (i = 0; i < locations.size(); i++) {
			activity.selectedCity = locations.get(i).toString();
			activity.pendingCountry = countries.get(i).toString();
			activity.cityProvider.removeCity(activity.selectedCity);
			activity.cityProvider.deleteForecasts(activity.selectedCity);
			// Any failure while looking up the position id or deleting stored weather is
			// swallowed, so the remaining cities are still processed.
			try {
				final CityDao cityDao = new CityDao(activity.context);
				final String posId = cityDao
						.getPosIdByName(activity.selectedCity);
				activity.weatherStore.deleteSelectedCity(posId);
				activity.weatherStore.deleteDailyWeather(posId);
			} catch (final Exception e) {
			}
			// Cleared after each city so no stale selection remains.
			activity.selectedCity = null;
			activity.pendingCountry = null;
		}

		final Intent readWeather = new Intent(
				"hd.dt.weather.service.READ_WEATHER");
		activity.context.sendBroadcast(readWeather);
		activity.refreshCities();
	}
}
