/*
 * UI-thread task that resyncs the page indicator with the pager's current page after a download.
 * Any failure is swallowed.
 */
package hd.dt.weather.about;

final class IndicatorRefresher implements Runnable {
	
  	final DownloadTask task;

	IndicatorRefresher(DownloadTask downloadTask) {
		task = downloadTask;
	}

	@Override
    public final void run() {
		try {
			task.activity.pageIndicator.setCurrentItem(task.activity.viewPager.getCurrentItem());
		} catch (Exception e) {}				
	}
  	
  }
