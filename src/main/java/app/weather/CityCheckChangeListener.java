/*
 * Checked-state listener that the adapter attaches to each row checkbox; its callback is empty, so
 * check changes are not recorded here.
 */
package app.weather;

import android.widget.CompoundButton;

final class CityCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
	final CityListAdapter adapter;

	CityCheckChangeListener(final CityListAdapter parent) {
		adapter = parent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#
	 * onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public final void onCheckedChanged(final CompoundButton buttonView,
			final boolean isChecked) {
	}
}
