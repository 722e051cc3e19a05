/*
 * Click handler bound to one pager position that asks the pager adapter to show that position's
 * detailed forecast, passing the square orientation constant.
 */
package app.weather;

import android.content.res.Configuration;
import android.view.View;

final class ItemClickListener implements View.OnClickListener {

	private final int position;
	final WeatherPagerAdapter pagerAdapter;

	ItemClickListener(final WeatherPagerAdapter adapter, final int position) {
		pagerAdapter = adapter;
		this.position = position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(final View v) {
		pagerAdapter.showDetailedForecast(v, position,
				Configuration.ORIENTATION_SQUARE);
	}
}
