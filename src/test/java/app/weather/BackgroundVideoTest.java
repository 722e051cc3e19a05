/*
 * Checks how the main screen plays a video file from external storage behind its page, with the
 * preferences set to show and to download animations. Each test derives the expected file from
 * Helsinki's current weather code. It then either creates that file first or taps the download
 * text and waits for the screen's refresh counter to pass its value from before the tap.
 * assertPlaying holds the state a playing video must leave: its path set and playing, the still
 * background gone and the download text hidden.
 */
package app.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

/** The background video behind the main screen's page. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundVideoTest {
	File video;

	@Before
	public void setUp() throws Exception {
		UserSteps.standIns();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String code = MainScreenTest.attr(MainScreenTest.weatherXml(MainScreenTest.HELSINKI), 0, "s");
		// The file is named after the background drawable without its weather_ prefix, e.g.
		// weather_cloudy gives DT/weather/video/cloudy.mp4.
		String name = RuntimeEnvironment.getApplication().getResources()
				.getResourceEntryName(MainScreenTest.background(code)).substring("weather_".length());
		video = new File(Environment.getExternalStorageDirectory(), "DT/weather/video/" + name + ".mp4");
		RuntimeEnvironment.getApplication().getSharedPreferences("dt_weather", 0).edit()
				.putBoolean("show_animation", true).putBoolean("download_animation", true).commit();
	}

	@Test
	public void presentVideoPlaysBehindThePage() throws Exception {
		video.getParentFile().mkdirs();
		// An empty file is enough for the app to treat the video as present. createNewFile also
		// fails if a file is already there.
		assertTrue(video.createNewFile());
		ActivityWeatherRoot root = helsinki();
		assertPlaying(root);
	}

	@Test
	public void missingVideoIsDownloadedOnTapThenPlayed() throws Exception {
		ActivityWeatherRoot root = helsinki();
		assertEquals(View.VISIBLE, root.downloadText.getVisibility());
		assertEquals(View.VISIBLE, root.backgroundView.getVisibility());
		assertFalse(root.videoView.isPlaying());

		// The counter is read before the tap, so the wait below ends only on a refresh that
		// follows the download.
		long fades = root.refreshCount;
		root.downloadText.performClick();
		// The progress bar shows while the download runs and is hidden again once the video has
		// been written.
		assertEquals(View.VISIBLE, root.progressBar.getVisibility());
		UserSteps.waitFor(() -> root.refreshCount > fades);
		assertTrue(video.length() > 0);
		assertEquals(View.INVISIBLE, root.progressBar.getVisibility());
		assertPlaying(root);
	}

	/** Quiet hours hold back notifications, not a download the user asks for; a server may send no length. */
	@Test
	public void missingVideoIsDownloadedInQuietHoursFromAServerWithoutLength() throws Exception {
		ActivityWeatherRoot root = helsinki();
		Time now = new Time();
		now.setToNow();
		int minutes = now.hour * 60 + now.minute;
		// Quiet hours that run from 23 hours later to one hour later wrap around the day and
		// surround the current minute. At 600 (10:00) they run from 540 to 660, and at 30 they run
		// from 1410 to 90.
		RuntimeEnvironment.getApplication().getSharedPreferences("dt_weather", 0).edit()
				.putBoolean("quiet_hours_enabled", true).putInt("quiet_hours_start", (minutes + 1380) % 1440)
				.putInt("quiet_hours_end", (minutes + 60) % 1440).commit();
		long fades = root.refreshCount;
		try (AutoCloseable server = UserSteps.answer("video bytes", false, () -> null)) {
			root.downloadText.performClick();
			UserSteps.waitFor(() -> root.refreshCount > fades);
		}
		// The file must hold exactly the 11 bytes of the answer body.
		assertEquals("video bytes".length(), video.length());
		assertPlaying(root);
	}

	/** The main screen with Helsinki updated from the stand-in and its background faded in. */
	static ActivityWeatherRoot helsinki() throws Exception {
		ActivityController<ActivityWeatherRoot> c = MainScreenTest.start();
		// A video that has started playing reports a position, which ends the app's wait for it.
		c.get().videoView.seekTo(1);
		UserSteps.addCity(c, "Helsinki");
		MainScreenTest.menuUpdate(c.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return c.get();
	}

	void assertPlaying(ActivityWeatherRoot root) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(video.getPath(), shadowOf(root.videoView).getVideoPath());
		assertTrue(root.videoView.isPlaying());
		assertEquals(View.VISIBLE, root.videoView.getVisibility());
		assertEquals(View.GONE, root.backgroundView.getVisibility());
		assertEquals(View.INVISIBLE, root.downloadText.getVisibility());
		UserSteps.waitFor(() -> root.maskView.getVisibility() == View.GONE);
	}
}
