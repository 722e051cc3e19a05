/*
 * Downloads one background video off the UI thread and, once the download has finished, refreshes
 * the page indicator on the UI thread. The URL is the fixed base followed by videoName, and the
 * file is written into the video directory under that same name.
 */
package app.weather;

import android.os.AsyncTask;

import app.weather.service.FileDownloader;

final class VideoDownloadTask extends AsyncTask {
    private static final String URLBASE = "http://videos.example/videos/";
    final ActivityWeatherRoot activity;
    String videoName;

    VideoDownloadTask(ActivityWeatherRoot activity, String videoName) {
        this.activity = activity;
        this.videoName = videoName;
    }

    @Override
    protected final Object doInBackground(Object... params) {

        FileDownloader downloader;

        String url = URLBASE + videoName;
        String targetPath = WeatherUtils.getVideoDirectory();

        if (url != null) {
            downloader = new FileDownloader(activity.context, url, targetPath, videoName);
            downloader.start();
            // FileDownloader runs as its own thread, and this loop spins until that thread ends;
            // the terminated state then triggers the UI refresh.
            while (downloader.isAlive()) {
            }

            if (downloader.getState() == Thread.State.TERMINATED) {
                activity.runOnUiThread(new PageRefreshRunnable(this));
            }
        }
        return null;
    }
}
