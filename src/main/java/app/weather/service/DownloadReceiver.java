/*
 * Receives download-complete broadcasts and checks them against the download id stored in the
 * VersionChecker. When that download succeeded, it starts the system package installer on the
 * downloaded file. The receiver then unregisters itself through VersionChecker whether the
 * download succeeded or not.
 */
package app.weather.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.weather.WeatherApp;

final class DownloadReceiver extends BroadcastReceiver {
	final VersionChecker task;

	DownloadReceiver(
			final VersionChecker versionChecker) {
		this.task = versionChecker;
	}

	@Override
	public final void onReceive(
			final Context context, final Intent intent) {

		final String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// The id falls back to -1 when the extra is missing, so such a broadcast matches only
			// if the checker's id is also -1.
			long downloadId = intent.getLongExtra(
							DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (downloadId == this.task.downloadId) {

				final DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(this.task.downloadId);
				final Cursor cursor = this.task.downloadManager.query(query);
				// An empty cursor means the download manager has no row for this id, and the
				// receiver is still unregistered below.
				if (cursor.moveToFirst()) {
					int status = cursor.getInt(
									cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if (DownloadManager.STATUS_SUCCESSFUL == status) {
						String uriString = cursor.getString(
										cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						// Hand the downloaded package to the installer
						try {
							final Intent installIntent = new Intent(Intent.ACTION_VIEW);
							installIntent.setDataAndType(Uri.parse(uriString),
											"application/vnd.android.package-archive");
							// Needed because the application context is not an activity.
							installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							WeatherApp.getInstance().startActivity(installIntent);
						}
						catch (final Exception ex) {}
						VersionChecker.unregisterDownloadReceiver(this.task);
					}
				}
				cursor.close();
				VersionChecker.unregisterDownloadReceiver(this.task);
			}
		}
	}
}
