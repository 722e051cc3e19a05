/*
 * Drives the about screen the way a user reaches it: with download_animation stored as true, it
 * opens the settings, taps the sixth header and then row 1 of that screen, and builds the about
 * activity from the intent that tap started. It checks that the first page and its background
 * appear once the fade time passes. It also checks that moving to page 2 keeps the old background
 * until the fade ends, and that the page indicator fills the current dot. It then taps the
 * download text, waits for the video file and a new animation token, and checks that the player
 * was given that file and started.
 */
package hd.dt.weather.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

import app.weather.R;
import app.weather.UserSteps;
import hd.dt.weather.preferences.PreferencesActivity;

/** About screen: picture pages with fading background, version, video download and play. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

	@Before
	public void setUp() throws Exception {
		// Shared setup from UserSteps runs before each test; external storage is reported as
		// mounted so the video file checked later can be written under its directory.
		UserSteps.standIns();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static void fade() {
		// Advances the main looper's clock by one second and runs every delayed message due in
		// that span; the test uses it to let a fade finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static int background(View view) {
		// Returns the resource id the background drawable was created from, so backgrounds are
		// compared by id rather than by object.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void pagesFadeInAndTheVideoIsFetchedThenPlayed() throws Exception {
		// The setting is committed to the dt_weather file before any activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("dt_weather", Context.MODE_PRIVATE)
				.edit().putBoolean("download_animation", true).commit();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup()
				.get();
		// Header 5 is the About screen; idling commits the fragment swap before the fragment is
		// looked up.
		settings.getListView().performItemClick(null, 5, 5);
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = ((PreferenceFragment) settings.getFragmentManager().getFragments().get(0))
				.getListView();
		// Row 1 of the About screen starts the about activity, and its intent is reused so the
		// activity gets exactly what the app passed.
		rows.performItemClick(null, 1, 1);
		Intent open = shadowOf(settings).getNextStartedActivity();
		final ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, open).setup().get();
		fade();
		assertEquals("v1.0", about.versionText.getText().toString());
		assertTrue(UserSteps.texts(about.viewPager).contains("Sunny"));
		assertEquals(R.drawable.weather_sunny, background(about.backgroundImage));

		// The page changes without smooth scrolling; after a plain idle the mask is still
		// transparent and the background still shows the first page, so the switch waits for the
		// fade.
		about.viewPager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0f, about.maskImage.getAlpha(), 0f);
		assertEquals(R.drawable.weather_sunny, background(about.backgroundImage));
		fade();
		assertTrue(UserSteps.texts(about.viewPager).contains("Cloudy"));
		assertEquals(R.drawable.weather_cloudy, background(about.backgroundImage));
		// A 200x20 bitmap gives the indicator a canvas to draw on; circle 2, the current page,
		// must be filled and circle 0 only outlined.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888));
		about.pageIndicator.draw(canvas);
		assertEquals(Paint.Style.FILL, shadowOf(canvas).getDrawnCircle(2).paint.getStyle());
		assertEquals(Paint.Style.STROKE, shadowOf(canvas).getDrawnCircle(0).paint.getStyle());

		final File video = new File(Environment.getExternalStorageDirectory(),
				"DT/weather/video/cloudy.mp4");
		assertEquals(View.VISIBLE, about.downloadText.getVisibility());
		about.videoView.seekTo(1); // the shadow's play position, so VideoStartPoller ends
		// The token is read before the tap; a larger value afterwards, together with the file on
		// disk, shows that the download finished and a new animation began.
		final long token = about.animationToken;
		about.downloadText.performClick();
		UserSteps.waitFor(() -> video.exists() && about.animationToken > token);
		assertEquals("100%", about.progressText.getText().toString());
		fade();
		// The mask is hidden only after the fade, so time is advanced first and then the test
		// waits for GONE before checking the player.
		UserSteps.waitFor(() -> about.maskImage.getVisibility() == View.GONE);
		ShadowVideoView player = shadowOf(about.videoView);
		assertEquals(video.getPath(), player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(View.VISIBLE, about.videoView.getVisibility());
	}
}
