/*
 * Runs on the UI thread after a video download ends and resyncs the page indicator with the
 * pager's current page, ignoring any failure.
 */
package app.weather;

final class PageRefreshRunnable implements Runnable {
    final VideoDownloadTask task;

    PageRefreshRunnable(VideoDownloadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            task.activity.pageIndicator.setCurrentItem(task.activity.viewPager.getCurrentItem());
        } catch (Exception ignored) {
        }
    }
}
