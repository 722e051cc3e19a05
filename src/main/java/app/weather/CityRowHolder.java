/*
 * Holds the four child views of one city row so getView can skip repeated lookups.
 */
package app.weather;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class CityRowHolder {
	TextView nameView;
	TextView countryView;
	CheckBox checkBox;
	ImageView homeIcon;
	final CityListAdapter adapter;

	CityRowHolder(final CityListAdapter cityListAdapter) {
		adapter = cityListAdapter;
	}

}
