/*
 * List adapter for saved cities that draws each row from the activity's city maps. It keeps a
 * parallel boolean array marking which rows are checked for deletion. The array is sized once from
 * the list passed to the constructor, and getCount returns its length, so a row count change needs
 * a new adapter. Each row reuses a holder stored in its view tag.
 */
package app.weather;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

final class CityListAdapter extends ArrayAdapter {
	final ActivityListCities activity;
	CityRowHolder viewHolder;

	public CityListAdapter(final ActivityListCities theActivity, final Context context,
			final ArrayList cities) {
		super(context, R.layout.act_city_list_item, cities);
		activity = theActivity;
		// Every flag starts false; index i is matched to activity.cities.get(i) in
		// getCheckedCities and getView.
		checked = new boolean[cities.size()];
	}

	boolean[] checked;

	/**
	 * Get the number of cities selected for deletion.
	 *
	 * @return number of cities selected for deletion
	 */
	public final int getCheckedCount() {
		// Counts true flags; for example, {true, false, true} gives 2.
		int i = 0;
		int count = 0;

		while (i < checked.length) {
			if (checked[i]) {
				count++;
			}
			i++;
		}
		return count;
	}

	/**
	 * Get the list of cities selected for deletion.
	 *
	 * @return list of cities selected for deletion
	 */
	public final ArrayList getCheckedCities() {
		// Builds fresh maps holding only the location and country strings of each checked row, in
		// list order.
		int i = 0;
		final ArrayList checkedCities = new ArrayList();

		while (i < checked.length) {
			if (checked[i]) {
				final HashMap map = new HashMap();
				map.put(activity.locationKey, ((HashMap) activity.cities
						.get(i)).get(activity.locationKey).toString());
				map.put(activity.countryKey, ((HashMap) activity.cities.get(i))
						.get(activity.countryKey).toString());
				checkedCities.add(map);
			}
			i++;
		}
		return checkedCities;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public final int getCount() {
		return checked.length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public final View getView(final int position, final View convertView,
			final ViewGroup parent) {
		View viewRow = convertView;
		// A new row is inflated and its child views are looked up once; a recycled row takes its
		// holder from the tag.
		if (viewRow == null) {
			viewRow = activity.inflater.inflate(R.layout.act_city_list_item,
					null);
			viewHolder = new CityRowHolder(this);
			viewHolder.homeIcon = (ImageView) viewRow.findViewById(R.id.photo);
			viewHolder.nameView = (TextView) viewRow.findViewById(R.id.name);
			viewHolder.countryView = (TextView) viewRow.findViewById(R.id.id);
			viewHolder.checkBox = (CheckBox) viewRow
					.findViewById(R.id.checkBox);
			viewRow.setTag(viewHolder);
		} else {
			viewHolder = (CityRowHolder) viewRow.getTag();
		}

		viewHolder.nameView.setText(((HashMap) activity.cities.get(position))
				.get(activity.locationKey).toString());
		viewHolder.countryView.setText(((HashMap) activity.cities.get(position))
				.get(activity.countryKey).toString());

		// The home icon shows only for the city that the provider reports as the home city.
		viewHolder.homeIcon.setVisibility(activity.cityProvider
				.isHomeCity(((HashMap) activity.cities.get(position))
						.get(activity.locationKey).toString()) ? View.VISIBLE
				: View.GONE);

		viewHolder.checkBox.setChecked(checked[position]);
		// New listeners are set on every bind, because a recycled checkbox must report the
		// position it now shows.
		viewHolder.checkBox.setOnClickListener(new CityCheckClickListener(this, position));
		viewHolder.checkBox
				.setOnCheckedChangeListener(new CityCheckChangeListener(this));

		return viewRow;
	}
}
