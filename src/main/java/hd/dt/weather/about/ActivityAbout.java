/*
 * Drives the about screen: a swipeable pager of weather icon captions over a full-screen
 * background that is either a still image or a looping local video. Each page selection calls
 * showIcon. showIcon raises animationToken, fades a mask image in, and hands off to
 * AnimationEndListener. That listener either shows the still image or starts the video and a
 * VideoStartPoller, whose message to AboutHandler hides the mask. The token is shared state: every
 * listener, poller and handler compares against it, so work started for an earlier page is
 * ignored.
 */
package hd.dt.weather.about;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import app.weather.R;
import app.weather.view.CirclePageIndicator;

@SuppressLint("HandlerLeak")
public class ActivityAbout extends Activity  {
  	/**
  	 * Pager pages map one-to-one to this array, so a page position is used directly as an index.
  	 */
  	private static int[] weatherIcons = { R.drawable.weather_sunny, R.drawable.weather_sunny_night, 
  										  R.drawable.weather_cloudy, R.drawable.weather_cloudy_night, 
  										  R.drawable.weather_overcast, R.drawable.weather_fog, 
  										  R.drawable.weather_light_rain, R.drawable.weather_rain, 
  										  R.drawable.weather_rain_showers, R.drawable.weather_rainstorm,
  										  R.drawable.weather_t_storms, R.drawable.weather_sleet, 
  										  R.drawable.weather_snow };
  	
  	/**
  	 * Static, so download code can post progress without holding the activity; each onCreate
  	 * replaces it with a handler bound to the new instance.
  	 */
  	public static ProgressHandler progressHandler;
  	/**
  	 * Static so the static getIconDescription can read strings; it is null until the first
  	 * onCreate runs.
  	 */
  	static Resources resources;
  	
  	VideoView videoView;
	ImageView maskImage;
	ImageView backgroundImage;
	
	ViewPager viewPager;
	CirclePageIndicator pageIndicator;
	
	ProgressBar progressBar;
	TextView versionText;
	TextView copyrightText;
	TextView progressText;
	TextView downloadText;
	
	Context context;
	private String versionName;
	
	Handler handler = new AboutHandler(this);
	/**
	 * Kept so that a later showIcon can interrupt the poller started for the previous page.
	 */
	Thread videoThread;
	
	private com.nineoldandroids.animation.ObjectAnimator animator;

	/**
	 * Set when a page is selected and cleared once scrolling goes idle, so the indicator is
	 * refreshed once per change.
	 */
	boolean pageChangePending = false;
	
	// Incremented on every page selection so that stale animations and pollers can be ignored
	long animationToken = 0L;
	int currentPosition;
	
	/**
	 * Maps a drawable id to its caption, and returns null for any id not listed. It covers dust
	 * and hailstone even though weatherIcons does not contain them. It must not run before
	 * onCreate has set resources.
	 */
	public static String getIconDescription(int weatherIcon) {
    	String description = null;

    	switch (weatherIcon) {
			case R.drawable.weather_sunny:
				description = resources.getString(R.string.about_sunny);
				break;
			case R.drawable.weather_sunny_night:
				description = resources.getString(R.string.about_sunny_night);
				break;
			case R.drawable.weather_cloudy:
				description = resources.getString(R.string.about_cloudy);
				break;
			case R.drawable.weather_cloudy_night:
				description = resources.getString(R.string.about_cloudy_night);
				break;
			case R.drawable.weather_dust:
				description = resources.getString(R.string.about_dust);
				break;
			case R.drawable.weather_fog:
				description = resources.getString(R.string.about_fog);
				break;
			case R.drawable.weather_hailstone:
				description = resources.getString(R.string.about_hailstone);
				break;
			case R.drawable.weather_light_rain:
				description = resources.getString(R.string.about_light_rain);
				break;
			case R.drawable.weather_overcast:
				description = resources.getString(R.string.about_overcast);
				break;
			case R.drawable.weather_rain:
				description = resources.getString(R.string.about_rain);
				break;
			case R.drawable.weather_rain_showers:
				description = resources.getString(R.string.about_showers);
				break;
			case R.drawable.weather_rainstorm:
				description = resources.getString(R.string.about_rainstorm);
				break;
			case R.drawable.weather_snow:
				description = resources.getString(R.string.about_snow);
				break;
			case R.drawable.weather_sleet:
				description = resources.getString(R.string.about_sleet);
				break;
			case R.drawable.weather_t_storms:
				description = resources.getString(R.string.about_t_storms);
				break;
		}
		
		return description;
    }
	
	/**
	 * Falls back to "0" when the package lookup fails. The visible text would then read "v0".
	 */
	private static String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		String versionName = "0";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) { }
		
		return versionName;
	}

	final void showIcon(int position) {
		// The token is raised before anything else. Any callback still pending from the cancelled
		// animation or poller then carries a smaller value and is ignored.
		long token = ++animationToken;
		if (animator != null) { 
			animator.cancel(); 
		}
      	
      	if (videoThread != null && videoThread.isAlive()) { 
      		videoThread.interrupt(); 
      	}
      	
      	// position must be in 0..12; any other value throws ArrayIndexOutOfBoundsException.
      	int resId = weatherIcons[position];
      	maskImage.setBackgroundResource(resId);
      	// Alpha is zeroed before the mask is made visible, so the new icon fades in rather than
      	// flashing at full opacity.
      	maskImage.setAlpha(0f);
      	maskImage.setVisibility(View.VISIBLE);
      	
      	// Fade the mask in, then swap the background or start the video
      	animator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(maskImage, "alpha", new float[] {0, 1});
        // Records the start values from the target, which is the alpha of 0 just set.
        animator.setupStartValues();
        animator.addListener(new AnimationEndListener(this, token, resId));
        animator.start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about_animation);		
		context = this;
		resources = getResources();
		
		versionName = getVersionName(context);
		
		videoView = (VideoView) findViewById(R.id.act_about_video);
		maskImage = (ImageView) findViewById(R.id.act_about_mask);
		backgroundImage = (ImageView) findViewById(R.id.act_about_bg);
	  	// Both images start on the first icon, so the screen is not blank before the first fade
	  	// completes.
	  	maskImage.setBackgroundResource(weatherIcons[0]);
	  	backgroundImage.setBackgroundResource(weatherIcons[0]);
	  	maskImage.setVisibility(View.VISIBLE);
	  	
	  	versionText = (TextView)findViewById(R.id.app_about_1);
	  	versionText.setText ("v" + versionName);
	  	
	  	copyrightText = (TextView)findViewById(R.id.app_about_2);
	  	copyrightText.setText("Copyright \u00A9 2013 Example Studio, All Rights Reserved");
	  	
	  	ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(weatherIcons);

		viewPager = (ViewPager)findViewById(R.id.about_viewpager);
		viewPager.setAdapter(pagerAdapter);
		// Page 0 is shown explicitly because selecting the first page fires no page-change
		// callback. At this point the listener is not yet attached either.
		viewPager.setCurrentItem(0);
		currentPosition = 0;
		showIcon(currentPosition);

		pageIndicator = (CirclePageIndicator)findViewById(R.id.page_indicator);
		pageIndicator.setViewPager(viewPager);
 	    pageIndicator.refresh();
	  	
	  	// Page changes are observed through the indicator, which is bound to the pager just above.
	  	pageIndicator.setOnPageChangeListener(new ViewPagerListener(this));
	  	
	  	progressBar = (ProgressBar)findViewById(R.id.progress_about);
	 	progressBar.setProgress(0);
	 	progressBar.setMax(100);
	 	
	 	// Assigned after the progress views are looked up except the two texts below. A message
	 	// arriving before then would hit null views, which ProgressHandler's catch absorbs.
	 	progressHandler = new ProgressHandler(this);
	 	
	 	progressText = (TextView)findViewById(R.id.progress_text);
	 	
	 	downloadText = (TextView)findViewById(R.id.download_text);
		
		videoView.setOnPreparedListener(new PreparedListener(this));
		videoView.setOnErrorListener(new ErrorListener(this));
	  	
	}
	  
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the video and covers its area with the mask, so nothing stale shows while paused.
		videoView.stopPlayback();
		maskImage.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the still background is restored here. Video starts again only through a later
		// animation end.
		backgroundImage.setVisibility(View.VISIBLE);
	}

}
