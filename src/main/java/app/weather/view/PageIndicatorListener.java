/*
 * Page-change listener type for page indicators, identical to ViewPager.OnPageChangeListener.
 */
package app.weather.view;

import android.support.v4.view.ViewPager;

public interface PageIndicatorListener extends ViewPager.OnPageChangeListener {
	// This interface adds nothing.
}
