package app.weather;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Runs a city search as the user types.
 */
final class SearchTextWatcher implements TextWatcher {

	final ActivitySelectCities activity;
	private final EditText searchBox;

	SearchTextWatcher(final ActivitySelectCities theActivity,
			final EditText searchbox) {
		activity = theActivity;
		searchBox = searchbox;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
	 * int, int)
	 */
	@Override
	public final void onTextChanged(final CharSequence s, final int start,
			final int before, final int count) {

		// A search starts only from two characters. Each change starts a new CitySearchTask and
		// replaces activity.searchTask; earlier tasks are not cancelled here.
		if (searchBox.getText().toString().length() > 1) {

			activity.searchTask = new CitySearchTask(activity, (byte) 0);
			activity.searchTask.execute(new String[] { searchBox.getText().toString() });
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public final void afterTextChanged(final Editable s) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
	 * int, int, int)
	 */
	@Override
	public final void beforeTextChanged(final CharSequence s, final int start,
			final int before, final int count) {
	}
}
