/*
 * Reacts to pager page changes. Each selection triggers showIcon, and the indicator is refreshed
 * once scrolling settles after a selection.
 */
package hd.dt.weather.about;

import android.support.v4.view.ViewPager;

final class ViewPagerListener implements ViewPager.OnPageChangeListener {
	 
 	final ActivityAbout activity;

		ViewPagerListener(ActivityAbout about) {
			activity = about;
		}
	 
		@Override
		public final void onPageSelected(int position) {
		 	activity.showIcon(position);
		 	// Set after showIcon, so the refresh happens only when a selection actually occurred
		 	// during the scroll.
		 	activity.pageChangePending = true;
    	    }
		   
    	    @Override
  		public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  		}

  		@Override
  		public final void onPageScrollStateChanged(int state) {
  			switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					// Refreshing only at idle avoids redrawing the indicator during a swipe.
					if (activity.pageChangePending) {
						activity.pageIndicator.refresh();
			   	    	activity.pageChangePending = false;
					}
					
					break;
				default:
					break;
			}
  		}

}
