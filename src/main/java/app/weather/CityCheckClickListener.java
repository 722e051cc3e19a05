/*
 * Each tap flips the checked entry of one fixed row in the adapter's shared array, so a second tap
 * clears it again; the row is fixed when the listener is built.
 */
package app.weather;

import android.view.View;

/**
 * Toggles the checked flag of one row, so the delete button removes exactly the checked cities.
 */
final class CityCheckClickListener implements View.OnClickListener {
	final CityListAdapter adapter;
	private final int position;

	CityCheckClickListener(final CityListAdapter parent, final int position) {
		adapter = parent;
		this.position = position;
	}

	@Override
	public final void onClick(final View v) {
		adapter.checked[position] = !adapter.checked[position];
	}
}
