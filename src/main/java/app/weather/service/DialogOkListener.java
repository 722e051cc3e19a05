/*
 * Dialog click listener that, whichever button is pressed, unregisters the download receiver of
 * the VersionHandler's checker.
 */
package app.weather.service;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
	final VersionHandler host;

	DialogOkListener(
			final VersionHandler versionHandler) {
		this.host = versionHandler;
	}

	@Override
	public final void onClick(
			final DialogInterface dialog, final int which) {
		VersionChecker.unregisterDownloadReceiver(this.host.checker);
	}
}
