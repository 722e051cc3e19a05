/*
 * Runs the main weather screen: a ViewPager with one page per stored city, a page indicator, a
 * background chosen from the weather, and buttons into the search, city list and settings screens.
 * refreshPages rebuilds the pages from WeatherDataStore whenever the window gains focus.
 * READ_WEATHER broadcasts reach ReadWeatherReceiver only between onResume, which registers it, and
 * onPause, which removes it. forceUpdate asks WeatherUpdateService for fresh data, and the city
 * list sends back a page index through onActivityResult. animateBackground hands
 * VideoReadyCallback the refreshCount value it took, together with the chosen drawable.
 */
package app.weather;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;

import hd.dt.weather.data.WeatherEntry;
import hd.dt.weather.data2.City;
import hd.dt.weather.data2.CityWeather;
import hd.dt.weather.preferences.Preferences;
import hd.dt.weather.preferences.PreferencesActivity;
import hd.dt.weather.provider.WeatherDataStore;
import app.weather.service.CentralReceiver;
import app.weather.service.VersionChecker;
import app.weather.service.WeatherUpdateService;
import app.weather.view.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("HandlerLeak")
public class ActivityWeatherRoot extends Activity implements View.OnClickListener {

	ViewPager viewPager;
	ImageView maskView;
	ImageView backgroundView;
	VideoView videoView;
	TextView cycleTitle;
	TextView cycleCountry;
	TextView updateTime;
	TextView updateDate;
	TextView downloadText;
	WeatherDataStore provider;
	Context context;
	Resources resources;
	WeatherPagerAdapter pagerAdapter;
	/**
	 * Static and reassigned in each onCreate, so it refers to the handler of the most recently
	 * created instance.
	 */
	public static ProgressHandler progressHandler;
	ProgressBar progressBar;
	Thread videoThread;
	/**
	 * Static, so one animator is shared by every instance; animateBackground cancels it before
	 * starting the next fade.
	 */
	static com.nineoldandroids.animation.ObjectAnimator animator;
	Handler handler;
	long refreshCount = 0;
	private TextView nextAlarm;
	CirclePageIndicator pageIndicator;
	boolean pendingRefresh = false;
	int pageIndex = 0;

	static {
		// Applies a permit-all StrictMode policy to the thread that loads this class, so the store
		// reads that refreshPages makes on that thread are not reported as violations.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	public ActivityWeatherRoot() {
		// The handler is made at construction, before onCreate, so it exists as soon as the
		// instance does.
		handler = new RootMessageHandler(this);
	}

	/**
	 * Registered in onResume and unregistered in onPause; these calls must stay paired, since
	 * unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private ReadWeatherReceiver weatherReceiver = new ReadWeatherReceiver(this);

	/**
	 * Builds one CityWeather per stored city, in the order getCities returns them, then reselects
	 * index, because setting the adapter again resets the pager. countCities and getCities are
	 * read separately, so the list must hold at least pSize entries.
	 */
	void refreshPages(int index) {
		provider = new WeatherDataStore(context);
		int pSize = provider.countCities();
		List pageList = new ArrayList();

		if (pSize > 0) {
			List<City> everyCity = provider.getCities();

			for (int i = 0; i < pSize; i++) {
				City city = provider.getCity(everyCity.get(i).name);
				List<WeatherEntry> forecastList = provider
						.getForecasts(everyCity.get(i).name);

				// One city without forecasts abandons the whole rebuild: with three cities and
				// null for the second, the adapter keeps its previous pages and index is not
				// applied.
				if (forecastList == null) {
					return;
				}

				pageList.add(new CityWeather(city, forecastList));
			}

			pagerAdapter.setWeathers(pageList);
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(index);
			pageIndicator.setCurrentItem(viewPager.getCurrentItem());
		} else {
			// With no cities an empty list is set, so the pager shows no pages.
			pagerAdapter.setWeathers(new ArrayList());
			viewPager.setAdapter(pagerAdapter);
			pageIndicator.setCurrentItem(viewPager.getCurrentItem());
		}
	}

	/**
	 * A null cityName sends the request without a city_name extra; menu_update always does so, and
	 * the update_time click does when the current page cannot be read.
	 */
	private void forceUpdate(String cityName) {
		Intent intent = new Intent(ActivityWeatherRoot.this,
				WeatherUpdateService.class);
		intent.setAction("hd.dt.weather.ACTION_FORCE_UPDATE");

		if (cityName != null) {
			intent.putExtra("city_name", cityName);
		}

		startService(intent);
	}

	// Picks a background from the page's weather code and fades it in over the mask.
	void animateBackground(int position) {
		// The id is taken before starting this fade, so VideoReadyCallback holds the count
		// from this call.
		refreshCount = 1L + refreshCount;
		long refreshId = refreshCount;

		if (animator != null) {
			animator.cancel();
		}

		// Interrupts a video start poller still running from an earlier call before a new
		// background is chosen.
		if (videoThread != null && videoThread.isAlive()) {
			videoThread.interrupt();
		}

		// Only the first forecast of the page's city decides the background, so position must
		// index pagerAdapter.weathers and that city's forecast list must not be empty.
		String code = ((WeatherEntry) ((CityWeather) pagerAdapter.weathers
				.get(position)).forecasts.get(0)).getSymbol();
		int background;

		// Tests run top to bottom and the first match wins; contains matches anywhere in the
		// symbol, so a symbol holding "d210" selects weather_light_rain, and a null or unmatched
		// symbol falls back to weather_overcast.
		if (code != null) {
			if (code.contains("d000") || code.contains("d100") || code.contains("d110") || code.contains("d111")
					|| code.contains("d112") || code.contains("d120") || code.contains("d121") || code.contains("d122")
					|| code.contains("d130") || code.contains("d131") || code.contains("d132") || code.contains("d140")
					|| code.contains("d141") || code.contains("d142")) {
				background = R.drawable.weather_sunny;
			} else if (code.contains("n000") || code.contains("n100") || code.contains("n110") || code.contains("n111")
					|| code.contains("n112") || code.contains("n120") || code.contains("n121") || code.contains("n122")
					|| code.contains("n130") || code.contains("n131") || code.contains("n132") || code.contains("n140")
					|| code.contains("n141") || code.contains("n142")) {
				background = R.drawable.weather_sunny_night;
			} else if (code.contains("d200") || code.contains("d300")) {
				background = R.drawable.weather_cloudy;
			} else if (code.contains("n200") || code.contains("n300")) {
				background = R.drawable.weather_cloudy_night;
			} else if (code.contains("d400") || code.contains("n400")) {
				background = R.drawable.weather_overcast;
			} else if (code.contains("d210") || code.contains("n210") || code.contains("d310") || code.contains("n310")
					|| code.contains("d410") || code.contains("n410")) {
				background = R.drawable.weather_light_rain;
			} else if (code.contains("d230") || code.contains("n230") || code.contains("d330") || code.contains("n330")
					|| code.contains("d430") || code.contains("n430")) {
				background = R.drawable.weather_rain;
			} else if (code.contains("d220") || code.contains("n220") || code.contains("d320") || code.contains("n320")
					|| code.contains("d420") || code.contains("n420")) {
				background = R.drawable.weather_rain_showers;
			} else if (code.contains("d240") || code.contains("n240")) {
				background = R.drawable.weather_rainstorm;
			} else if (code.contains("d340") || code.contains("n340") || code.contains("d440") || code.contains("n440")) {
				background = R.drawable.weather_t_storms;
			} else if (code.contains("d211") || code.contains("n211") || code.contains("d311") || code.contains("n311")
					|| code.contains("d411") || code.contains("n411") || code.contains("d221") || code.contains("n221")
					|| code.contains("d321") || code.contains("n321") || code.contains("d421") || code.contains("n421")
					|| code.contains("d231") || code.contains("n231") || code.contains("d331") || code.contains("n331")
					|| code.contains("d431") || code.contains("n431") || code.contains("d241") || code.contains("n241")
					|| code.contains("d341") || code.contains("n341") || code.contains("d441") || code.contains("n441")) {
				background = R.drawable.weather_sleet;
			} else if (code.contains("d212") || code.contains("n212") || code.contains("d312") || code.contains("n312")
					|| code.contains("d412") || code.contains("n412") || code.contains("d222") || code.contains("n222")
					|| code.contains("d322") || code.contains("n322") || code.contains("d422") || code.contains("n422")
					|| code.contains("d232") || code.contains("n232") || code.contains("d332") || code.contains("n332")
					|| code.contains("d432") || code.contains("n432") || code.contains("d242") || code.contains("n242")
					|| code.contains("d342") || code.contains("n342") || code.contains("d442") || code.contains("n442")) {
				background = R.drawable.weather_snow;
			} else {
				background = R.drawable.weather_overcast;
			}
		} else {
			background = R.drawable.weather_overcast;
		}

		// The mask gets the new drawable at alpha 0 and is made visible before the animator raises
		// it to 1, so the fade always starts from transparent.
		maskView.setBackgroundResource(background);
		maskView.setAlpha(0f);
		maskView.setVisibility(View.VISIBLE);
		animator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(maskView, "alpha", new float[] { 0.0F, 1.0F });
		animator.setupStartValues();
		animator.addListener(new VideoReadyCallback(this, refreshId, background));
		animator.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Only the city list, launched with 127, changes the page here; it sends item_pos with
			// RESULT_OK, and a missing extra falls back to page 0. Request 1 results and the
			// list's RESULT_CANCELED are ignored. The page set here survives, because the focus
			// rebuild that follows reuses getCurrentItem.
			case 127: {
				int pageNum = data.getIntExtra("item_pos", 0);
				viewPager.setCurrentItem(pageNum);
				break;
			}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_weather_cycle_title: {
			Intent intent = new Intent(ActivityWeatherRoot.this,
					ActivitySelectCities.class);
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.img_location: {
			Intent intent = new Intent(ActivityWeatherRoot.this,
					ActivityListCities.class);
			startActivityForResult(intent, 127);
			break;
		}
		case R.id.update_time: {
			CityWeather curWeather = null;
			String cid = null;

			// Any failure, such as an empty page list, is swallowed and leaves cid null, which
			// turns the click into an update request that names no city.
			try {
				curWeather = (CityWeather) pagerAdapter.weathers
						.get(viewPager.getCurrentItem());
				cid = curWeather.city.name;
			} catch (Exception e) {
			}

			forceUpdate(cid);
			break;
		}
		case R.id.img_settings: {
			Intent intent = new Intent(ActivityWeatherRoot.this,
					PreferencesActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		}
		case R.id.next_alarm: {
			// Opens the clock app through a fixed component; if that component is not installed,
			// the ActivityNotFoundException is ignored and nothing happens.
			ComponentName cn = new ComponentName("com.android.deskclock",
					"com.android.deskclock.DeskClock");
			try {
				startActivity(new Intent(Intent.ACTION_MAIN).setComponent(cn));
			} catch (ActivityNotFoundException e) {
			}
		}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_weather_main);
		context = this;
		resources = getResources();

		// readAgain is true, so each of the five defaults files is read on every launch;
		// setDefaultValues only fills keys not yet set, so values already stored in dt_weather are
		// kept. An exception skips the files after the one that failed.
		try {
			PreferenceManager.setDefaultValues(context,
					"dt_weather", Context.MODE_PRIVATE,
					R.xml.pref_animation, true);
			PreferenceManager.setDefaultValues(context,
					"dt_weather", Context.MODE_PRIVATE,
					R.xml.pref_update, true);
			PreferenceManager.setDefaultValues(context,
					"dt_weather", Context.MODE_PRIVATE,
					R.xml.pref_notification, true);
			PreferenceManager.setDefaultValues(context,
					"dt_weather", Context.MODE_PRIVATE,
					R.xml.pref_show_info, true);
			PreferenceManager.setDefaultValues(context,
					"dt_weather", Context.MODE_PRIVATE,
					R.xml.pref_widgets, true);
		} catch (Exception e) {
		}

		// The pager starts empty; pages are filled by refreshPages when the window first gains
		// focus.
		pagerAdapter = new WeatherPagerAdapter(context, new ArrayList());
		viewPager = (ViewPager) findViewById(R.id.main_viewpager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.page_ind);
		pageIndicator.setCentered(false);
		pageIndicator.setViewPager(viewPager);
		pageIndicator.setCurrentItem(viewPager.getCurrentItem());
		pageIndicator.refresh();

		maskView = (ImageView) findViewById(R.id.mask);
		backgroundView = (ImageView) findViewById(R.id.act_main_bg);
		maskView.setVisibility(View.VISIBLE);
		backgroundView.setVisibility(View.VISIBLE);

		videoView = (VideoView) findViewById(R.id.act_main_video);

		cycleTitle = (TextView) findViewById(R.id.act_weather_cycle_title);
		cycleCountry = (TextView) findViewById(R.id.act_weather_cycle_country);
		updateTime = (TextView) findViewById(R.id.update_time);
		updateDate = (TextView) findViewById(R.id.update_date);
		cycleTitle.setOnClickListener(this);
		updateTime.setOnClickListener(this);

		nextAlarm = (TextView) findViewById(R.id.next_alarm);
		nextAlarm.setOnClickListener(this);

		pageIndicator.setOnPageChangeListener(new PageChangeListener(this));

		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setProgress(0);
		progressBar.setMax(100);
		progressHandler = new ProgressHandler(this);

		provider = new WeatherDataStore(this);

		ImageView btnSettings = (ImageView) findViewById(R.id.img_settings);
		btnSettings.setOnClickListener(this);
		ImageView btnLocations = (ImageView) findViewById(R.id.img_location);
		btnLocations.setOnClickListener(this);

		try {
			btnSettings.setImageDrawable(resources
					.getDrawable(R.drawable.btn_settings));
			btnLocations.setImageDrawable(resources
					.getDrawable(R.drawable.btn_locations));
		} catch (Exception e) {
		}

		videoView.setOnPreparedListener(new PlayerPreparedListener(this));
		videoView.setOnErrorListener(new PlayerErrorListener(this));
		downloadText = (TextView) findViewById(R.id.download_text);
		// The version check runs only when update checks are enabled and WeatherUtils allows
		// notifications; the VersionChecker is created and not stored.
		boolean appUpdate = Preferences.isCheckForUpdatesEnabled(context);

		if (appUpdate && WeatherUtils.isNotificationAllowed(context)) {
			new VersionChecker(context, false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;

		switch (item.getItemId()) {
		case R.id.menu_update:
			forceUpdate(null);
			break;
		case R.id.menu_settings: {
			Intent intent = new Intent(ActivityWeatherRoot.this,
					PreferencesActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		}
		default:
			processed = super.onOptionsItemSelected(item);
			break;
		}

		return processed;
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoView.stopPlayback();
		maskView.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.GONE);
		unregisterReceiver(weatherReceiver);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The next-alarm text shows only when the preference is on and the system value is
		// non-empty; it is upper-cased with the English locale, so the case mapping does not
		// depend on the device language.
		if (Preferences.isShowMainAlarm(context)) {
			String expr = Settings.System.getString(getContentResolver(),
					Settings.System.NEXT_ALARM_FORMATTED);
			if (!TextUtils.isEmpty(expr)) {
				nextAlarm.setVisibility(View.VISIBLE);
				nextAlarm.setText(expr.toUpperCase(Locale.ENGLISH));
			} else {
				nextAlarm.setVisibility(View.GONE);
			}
		} else {
			nextAlarm.setVisibility(View.GONE);
		}

		backgroundView.setVisibility(View.VISIBLE);
		final IntentFilter pushIntentFilter = new IntentFilter();
		pushIntentFilter.addAction("hd.dt.weather.service.READ_WEATHER");
		registerReceiver(weatherReceiver, pushIntentFilter);

		// Each resume reapplies the auto-update preference, scheduling the next update or
		// cancelling the alarms, so a change made in settings takes effect on return.
		if (Preferences.isAutoUpdateEnabled(context)) {
			CentralReceiver.scheduleNextUpdate(context);
		} else {
			CentralReceiver.cancelAlarms(context);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The shared wake lock is released and cleared when the screen stops; if release throws,
		// the field keeps its value and the session still ends below.
		if (WeatherGlobals.wakeLock != null) {
			try {
				WeatherGlobals.wakeLock.release();
				WeatherGlobals.wakeLock = null;
			} catch (Exception e) {
			}

		}

		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Rebuilds on each focus gain, such as a return from a child screen or dialog, and keeps
		// the current page; the first gain after onCreate is what fills the empty pager.
		if (hasFocus) {
			refreshPages(viewPager.getCurrentItem());
		}
	}

}
