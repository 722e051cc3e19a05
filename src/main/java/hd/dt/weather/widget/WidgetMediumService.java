/*
 * Renders the 4x1 weather-and-clock widget once per start and then stops itself. onStartCommand
 * loads every city that has forecasts, takes the first forecast of the home city, and draws either
 * that weather or a no-data view. Both paths add click targets and end in updateClockView, which
 * adds time, date and next alarm, applies colours and column visibility from Preferences, pushes
 * the layout to every widget id read in onCreate and calls stopSelf. The forecast last shown is
 * kept in a static field shared by all instances.
 */
package hd.dt.weather.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RemoteViews;

import app.weather.ActivityWeatherRoot;
import app.weather.R;
import app.weather.WeatherUtils;
import hd.dt.weather.data.WeatherEntry;
import hd.dt.weather.data2.City;
import hd.dt.weather.data2.CityWeather;
import hd.dt.weather.preferences.Preferences;
import hd.dt.weather.provider.WeatherDataStore;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WidgetMediumService extends Service {
	private SharedPreferences preferences;
	/**
	 * Static, so it outlives each service instance; it is replaced on every start that reaches the
	 * weather data.
	 */
	private static WeatherEntry currentWeather = new WeatherEntry();
	private Context context;
	private AppWidgetManager appWidgetManager;
	/**
	 * Read only in onCreate. Every render ends in stopSelf, so a later start that creates a new
	 * instance reads the ids afresh.
	 */
	private int[] widgetIds;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		context = getApplicationContext();
		appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, WidgetMedium.class);
		widgetIds = appWidgetManager.getAppWidgetIds(cn);
		preferences = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no widget of this kind placed there is nothing to draw, so the service stops at
		// once.
		if(widgetIds == null || widgetIds.length == 0){
			stopSelf();
			return START_STICKY;
		}
		
		// loadWeatherList returns null, not an empty list, when no city has forecasts, and each
		// call rebuilds the list from WeatherDataStore.
		if (loadWeatherList(this.context) == null) {
			currentWeather = new WeatherEntry();
			showNoWeather();
		} else {
			new WeatherDataStore(this.context);
			int cityId = WeatherDataStore.getHomeCityIndex();
			// A home index equal to the list size falls back to the first city, e.g. three cities
			// with index 3 gives 0; no other value is remapped.
			if (cityId == loadWeatherList(this.context).size()) {
				cityId = 0;
			}
			// Entry 0 of the chosen city's forecasts is drawn; loadWeatherList keeps only cities
			// whose forecast list is non-empty.
			currentWeather = (WeatherEntry) loadWeatherList(this.context).get(cityId).forecasts.get(0);
			if (!currentWeather.getStation().equals(WeatherEntry.placeholder))
				updateWeatherView(currentWeather);
			else
				showNoWeather();
		}
		if (currentWeather.getStation().equals(WeatherEntry.placeholder))
			showNoWeather();
		else
			updateWeatherView(currentWeather);

		return START_STICKY;
	}

	/**
	 * Starts from the stock desk clock component and tries each row of the table. Every row whose
	 * activity is installed replaces the result, so the last installed row wins. A missing row
	 * only throws NameNotFoundException, which is ignored.
	 */
	private static ComponentName findClockComponent(Context context) {
		ComponentName cn = new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock");
		String[][] packs = { { "HTC Alarm Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl" },
				{ "Standart Alarm Clock", "com.android.deskclock", "com.android.deskclock.AlarmClock" },
				{ "Froyo Nexus Alarm Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock" },
				{ "Moto Blur Alarm Clock", "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock" },
				{ "Samsung Galaxy Clock", "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage" } };
		PackageManager pm = context.getPackageManager();
		for (int i = 0; i < packs.length; i++) {
			// Column 1 is the package and column 2 the activity class; column 0 is a readable name
			// only.
			ComponentName cmp = new ComponentName(packs[i][1], packs[i][2]);
			try {
				pm.getActivityInfo(cmp, PackageManager.GET_META_DATA);
				cn = cmp;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return cn;
	}

	private void updateWeatherView(WeatherEntry temp) {
		boolean white = Preferences.isW41WhiteText(context); // white text
		RemoteViews layout = new RemoteViews(context.getPackageName(), R.layout.widget_4x1);
		int vis = Preferences.isShowW41Temp(context) ? View.VISIBLE : View.GONE; // visibility
		layout.setViewVisibility(R.id.temp_column, vis);
		layout.setTextViewText(R.id.city_name, temp.getStation());
		// The current temperature shows the unit with every "C" removed, while the feels-like
		// value below keeps the unit whole.
		layout.setTextViewText(R.id.current_temp, temp.getTemperature() + WeatherUtils.getTemperatureUnit(context).replace("C", ""));
		layout.setTextViewText(R.id.feels_like_temp, temp.getFeelsLike() + WeatherUtils.getTemperatureUnit(context));
		layout.setImageViewResource(R.id.feels_like_image, white ? R.drawable.icon_feelings_white : R.drawable.icon_feelings_black);
		layout.setImageViewResource(R.id.weather_icon, WeatherUtils.getWeatherIcon(context, temp.getSymbol(), white));

		// updateClockView pushes the layout and stops the service, so click actions must be set
		// before it runs.
		setClickActions(layout);
		updateClockView(layout);
	}

	private void showNoWeather() {
		Resources res = this.getBaseContext().getResources();
		boolean white = Preferences.isW41WhiteText(context); // white text
		RemoteViews layout = new RemoteViews(context.getPackageName(), R.layout.widget_4x1);
		// Uses the same layout as the weather view, with placeholder strings and a not-available
		// icon chosen by the white-text preference; the temperature column's visibility is left to
		// updateClockView.
		layout.setImageViewResource(R.id.weather_icon, white ? R.drawable.weather1_na_white : R.drawable.weather1_na_black);
		layout.setTextViewText(R.id.city_name, res.getString(R.string.weather_no_city));
		layout.setViewVisibility(R.id.city_name, View.VISIBLE);
		layout.setTextViewText(R.id.current_temp, res.getString(R.string.weather_no_temp_data));
		layout.setTextViewText(R.id.feels_like_temp, res.getString(R.string.weather_no_temp_data));
		setClickActions(layout);
		updateClockView(layout);
	}

	private void updateClockView(RemoteViews layout) {
		// Hours and minutes use HH and mm, so the time is always 24-hour, e.g. 09:05, whatever the
		// system setting.
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH", Locale.getDefault());
		SimpleDateFormat minuteFormatter = new SimpleDateFormat("mm", Locale.getDefault());
		SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM, EEE", Locale.getDefault());
		Date now = new Date();
		String hours = timeFormatter.format(now);
		String minutes = minuteFormatter.format(now);
		// Month and day names come from the default locale and are upper-cased by English rules,
		// e.g. 5 MAR, TUE in an English locale.
		String date = dateFormatter.format(now).toUpperCase(Locale.ENGLISH);
		layout.setTextViewText(R.id.current_time, hours + ":" + minutes);
		layout.setTextViewText(R.id.current_date, date);
		Intent launchIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Preferences prefs = Preferences.getInstance(context);
		// The default target is the detected clock app. A non-empty clock_intent preference
		// replaces the whole intent with its parsed URI, and a URI that fails to parse keeps the
		// default.
		launchIntent.setComponent(findClockComponent(context));
		try {
			String clockIntent = (String) prefs.getPreference("clock_intent");
			if (clockIntent.length() > 0)
				launchIntent = Intent.parseUri(clockIntent, 0);
		} catch (URISyntaxException ex) {
		}
		layout.setOnClickPendingIntent(R.id.time_column, PendingIntent.getActivity(context, 0, launchIntent, 0));
		ContentResolver cResolver = context.getContentResolver();
		String alarm = Settings.System.getString(cResolver, Settings.System.NEXT_ALARM_FORMATTED);
		if (TextUtils.isEmpty(alarm)) {
			layout.setViewVisibility(R.id.next_alarm, View.GONE);
		} else {
			final Spannable spRegex = SpannableString.valueOf(alarm.toUpperCase(Locale.ENGLISH));
			if (!DateFormat.is24HourFormat(context)) {
				// In 12-hour mode the last two characters, such as an AM or PM marker, are drawn
				// at half size; the span range is measured on the string before upper-casing.
				spRegex.setSpan(new RelativeSizeSpan(0.5f), alarm.length() - 2, alarm.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			layout.setTextViewText(R.id.next_alarm, spRegex);
			layout.setViewVisibility(R.id.next_alarm, View.VISIBLE);
		}
		Resources res = this.getResources();
		int backgroundColorDefault = res.getColor(R.color.widget_background_dark);
		int textColorLight = res.getColor(R.color.widget_text_light);
		int textColorDark = res.getColor(R.color.widget_text_dark);
		int textColor = Preferences.isW41WhiteText(context) ? textColorLight : textColorDark;
		// Alpha runs from 0 to 255, so 120 is about 47% opaque; the transparent preference makes
		// it 0.
		int alpha = 120; // [0 - 255]
		if (Preferences.isW41Transparent(context))
			alpha = 0;
		// The alpha is shifted into the top byte, e.g. 120 gives 0x78000000, and OR-ed with the
		// colour, so any alpha bits already in the resource colour combine with it.
		int backgroundColor = alpha << 24 | backgroundColorDefault;
		// Every placed widget receives the same RemoteViews, with colours, background and column
		// visibility re-read from Preferences on each pass.
		for (int id : widgetIds) {
			// redraw
			layout.setTextColor(R.id.city_name, textColor);
			layout.setTextColor(R.id.current_temp, textColor);
			layout.setTextColor(R.id.feels_like_temp, textColor);
			layout.setTextColor(R.id.current_time, textColor);
			layout.setTextColor(R.id.current_date, textColor);
			layout.setTextColor(R.id.next_alarm, textColor);
			layout.setInt(R.id.widget_4x1, "setBackgroundColor", backgroundColor);
			layout.setViewVisibility(R.id.temp_column, Preferences.isShowW41Temp(context) ? View.VISIBLE : View.GONE);
			layout.setViewVisibility(R.id.time_column, Preferences.isShowW41Time(context) ? View.VISIBLE : View.GONE);
			layout.setViewVisibility(R.id.weather_icon, Preferences.isShowW41Cond(context) ? View.VISIBLE : View.GONE);
			appWidgetManager.updateAppWidget(id, layout);
		}
		// One render per start; the per-minute alarm set by WidgetMedium starts the service again.
		stopSelf();
	}

	/**
	 * The forecast area and main column open ActivityWeatherRoot with FLAG_ACTIVITY_CLEAR_TASK.
	 * The temperature column opens the detected clock app, unless a non-empty forecast_intent
	 * preference parses to a URI, which then replaces the intent.
	 */
	private void setClickActions(RemoteViews layout) {
		Intent i = new Intent(context, ActivityWeatherRoot.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		layout.setOnClickPendingIntent(R.id.widget_forecast, pendingIntent);
		layout.setOnClickPendingIntent(R.id.main_column, pendingIntent);
		Intent launchIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Preferences prefs = Preferences.getInstance(context);
		launchIntent.setComponent(findClockComponent(context));
		try {
			String forecastIntent = (String) prefs.getPreference("forecast_intent");
			if (forecastIntent.length() > 0)
				launchIntent = Intent.parseUri(forecastIntent, 0);
		} catch (URISyntaxException ex) {
		}
		layout.setOnClickPendingIntent(R.id.temp_column, PendingIntent.getActivity(context, 0, launchIntent, 0));
	}

	/**
	 * Walks cityCount entries of getCities, so that list must hold at least cityCount cities. Each
	 * city is looked up again by name, and only cities with at least one forecast are kept.
	 */
	private static List<CityWeather> loadWeatherList(Context context) {
		new WeatherDataStore(context);
		final int cityCount = WeatherDataStore.countCities();
		List<CityWeather> weatherList = new ArrayList<CityWeather>();
		if (cityCount > 0) {
			List<City> cities = WeatherDataStore.getCities();
			// Load each city's data.
			for (int c = 0; c < cityCount; c++) {
				City city = WeatherDataStore.getCity(cities.get(c).name);
				List<WeatherEntry> entries = WeatherDataStore.getForecasts(cities.get(c).name);
				if (!entries.isEmpty()) {
					weatherList.add(new CityWeather(city, entries));
				}
			}
		}
		// Null rather than an empty list; onStartCommand tests for null to choose the no-data
		// view.
		return weatherList.isEmpty() ? null : weatherList;
	}
}
