/*
 * Fetches one video into the local video directory on an AsyncTask worker thread. It runs a
 * FileDownloader thread and waits until that thread ends. It then asks the UI thread to refresh
 * the page indicator, so the screen reflects the new file.
 */
package hd.dt.weather.about;

import android.os.AsyncTask;

import app.weather.WeatherUtils;
import app.weather.service.FileDownloader;

final class DownloadTask extends AsyncTask {
	
  	final ActivityAbout activity;
  	String videoName;
  	
    DownloadTask(ActivityAbout about, String name) {
    	
    	super();
		
    	activity = about;
		videoName = name;
	}
    
    @Override
    protected final Object doInBackground(Object... params) {
    	String videoName = this.videoName;
    	// The remote URL is the fixed base plus the same file name used locally.
    	String remoteVideoUrl = "http://videos.example/videos/" + videoName;
    	String localVideoDirectory = WeatherUtils.getVideoDirectory();
        if (remoteVideoUrl != null) {
            final FileDownloader downloader = new FileDownloader(activity.context, remoteVideoUrl, localVideoDirectory, videoName);
            downloader.start();
            // Block this background thread until the download thread finishes
            while (downloader.isAlive()) { }
            
            // Once isAlive is false, the thread state is TERMINATED, so the refresh always follows
            // a finished download.
            if (downloader.getState() == Thread.State.TERMINATED) {
            	activity.runOnUiThread(new IndicatorRefresher(this));
            }
        }
        
    	return null;
    }

  }
