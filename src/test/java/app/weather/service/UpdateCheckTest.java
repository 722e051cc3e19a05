/*
 * Tests the new-version check, which the main screen runs at start and the About row of the
 * settings runs on demand. Both talk to a TLS server process that StandInServer.startTls launches
 * and each test destroys in finally. dialogShown polls the looper until an AlertDialog shows. The
 * first test follows the dialog's buttons through Robolectric's shadow DownloadManager and the
 * ACTION_DOWNLOAD_COMPLETE broadcast to the install intent, checking that a download receiver is
 * registered only while a download is pending. The second writes a version file that reports no
 * update and reads the About dialog.
 */
package app.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;

import app.weather.ActivityWeatherRoot;
import app.weather.UserSteps;
import app.weather.WeatherApp;
import hd.dt.weather.preferences.PreferencesActivity;
import standin.StandInServer;

/** The app update check against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	/**
	 * The version file is written into this folder, which is deleted after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		UserSteps.standIns();
	}

	/** Waits for the version dialog the check posts and returns it. */
	private static AlertDialog dialogShown() throws Exception {
		// A missing dialog and a dismissed one both keep the wait going, up to waitFor's limit.
		UserSteps.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static boolean downloadReceiverRegistered() {
		// Asks Robolectric whether any receiver of the application would get
		// ACTION_DOWNLOAD_COMPLETE right now.
		return shadowOf(WeatherApp.getInstance())
				.hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Test
	public void newVersionOnStartIsDownloadedAndInstalledOrPutOff() throws Exception {
		Process tls = StandInServer.startTls("target/stub-tls.p12");
		try {
			Robolectric.buildActivity(ActivityWeatherRoot.class).setup();
			AlertDialog dialog = dialogShown();
			assertEquals("New version: 1.1", shadowOf(dialog).getTitle().toString());
			assertTrue(message(dialog), message(dialog).contains("Faster updates"));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// An always-true condition idles the main looper once, running whatever the click
			// posted.
			UserSteps.waitFor(() -> true);
			assertFalse(dialog.isShowing());
			DownloadManager dm = (DownloadManager) WeatherApp.getInstance()
					.getSystemService(Context.DOWNLOAD_SERVICE);
			ShadowDownloadManager downloads = shadowOf(dm);
			assertEquals("not now downloads nothing", 0, downloads.getRequestCount());
			assertFalse(downloadReceiverRegistered());

			// Drops the dismissed dialog so that dialogShown returns the one the second screen
			// posts.
			ShadowAlertDialog.reset();
			Robolectric.buildActivity(ActivityWeatherRoot.class).setup();
			dialog = dialogShown();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			UserSteps.waitFor(() -> true);
			assertEquals(1, downloads.getRequestCount());
			// The id is read from the download queue, then used both to find the request and in
			// the completion broadcast.
			Cursor queued = dm.query(new DownloadManager.Query());
			assertTrue(queued.moveToFirst());
			long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
			queued.close();
			ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
			assertEquals("https://downloads.example/app/weather.apk", request.getUri().toString());
			assertTrue(downloadReceiverRegistered());

			// The system finishes the download and says so.
			request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			WeatherApp.getInstance().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			UserSteps.waitFor(() -> true);
			// The completion makes the app start a view intent for the downloaded package, after
			// which no download receiver remains.
			Intent install = shadowOf(WeatherApp.getInstance()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue(install.getData().toString(), install.getData().toString().endsWith("WeatherBZ-1.1.apk"));
			assertFalse("check ended", downloadReceiverRegistered());
		} finally {
			tls.destroy();
		}
	}

	@Test
	public void aboutVersionRowSaysNoUpdatesForSameVersion() throws Exception {
		// With versionCode 1 and name 1.0, the check answers "No updates" and shows the features
		// text as its message.
		File json = tmp.newFile("version.json");
		Files.write(json.toPath(), ("{\"versionCode\": 1, \"versionName\": \"1.0\","
				+ " \"features\": \"Nothing new\", \"target\": \"\"}").getBytes("UTF-8"));
		Process tls = StandInServer.startTls("target/stub-tls.p12", json.getPath());
		try {
			PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class)
					.setup().get();
			ListView headers = settings.getListView();
			// The About header is expected at position 5 of the header list; its title is checked
			// before the click.
			assertEquals("About", ((PreferenceActivity.Header) headers.getAdapter().getItem(5))
					.getTitle(settings.getResources()));
			headers.performItemClick(headers.getChildAt(5), 5, 5);
			// Fragment transactions commit through the main looper, so the fragment appears only
			// after waitFor idles it.
			UserSteps.waitFor(() -> !settings.getFragmentManager().getFragments().isEmpty());
			PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
					.getFragments().get(0);
			assertTrue(fragment instanceof PreferencesActivity.AboutFragment);
			ListView rows = (ListView) fragment.getView().findViewById(android.R.id.list);
			// Row 0 of the About screen starts the check.
			rows.performItemClick(rows.getChildAt(0), 0, 0);
			AlertDialog dialog = dialogShown();
			assertEquals("No updates", shadowOf(dialog).getTitle().toString());
			assertEquals("Nothing new", message(dialog));
		} finally {
			tls.destroy();
		}
	}
}
