/*
 * Handles the upgrade button of the new-version dialog by queueing the APK download with the
 * system DownloadManager. It writes its results into the VersionChecker reached through the
 * handler: the completion receiver is registered there, and the manager and download id are stored
 * there.
 */
package app.weather.service;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import app.weather.WeatherApp;
import hd.dt.weather.preferences.Preferences;

import java.io.File;

final class DownloadClickListener implements DialogInterface.OnClickListener
{
    final VersionHandler handler;

	private final String url;
	private final String versionName;
	
    DownloadClickListener(VersionHandler h, String url, String title)
    {
        handler = h;
        this.url = url;
        this.versionName = title;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    	// The receiver is registered on the application instance before enqueueing, so a listener
    	// exists before the completion broadcast can arrive.
    	WeatherApp.getInstance().registerReceiver(handler.checker.downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    	handler.checker.downloadManager = (DownloadManager) handler.checker.context.getSystemService(Context.DOWNLOAD_SERVICE);
	    
	    File destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		destination.mkdirs();

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		// Wi-Fi only when the preference asks for it, otherwise Wi-Fi or mobile.
		request.setAllowedNetworkTypes(Preferences.isOnlyWiFiUpdate(handler.checker.context) ? DownloadManager.Request.NETWORK_WIFI : DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(Preferences.isRoamingUpdate(handler.checker.context));
		request.setTitle("Weather Updater");
	    request.setDescription("Downloading version :: " + versionName);
	    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	    // Example: version name 2.1 gives WeatherBZ-2.1.apk in the public downloads folder.
	    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "WeatherBZ-" + versionName + ".apk");
	    // The id returned by enqueue is kept on the shared checker next to the manager.
	    handler.checker.downloadId = handler.checker.downloadManager.enqueue(request);
    }
}
