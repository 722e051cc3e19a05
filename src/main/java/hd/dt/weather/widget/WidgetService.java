/*
 * Draws the 4x2 home-screen widget, either for the first forecast of the home city or as an empty
 * "no city" state, and then stops the service. onCreate caches the widget manager, the ids of
 * every placed widget and the "dt_weather" preferences, which are used on each start.
 * onStartCommand picks the weather entry, and bindWeather or showEmptyWidget fills a fresh
 * RemoteViews. Both of those then call bindClickIntents and finally bindClockAndFonts, which
 * applies the clock, fonts, visibility and per-widget background, pushes the views to every widget
 * and calls stopSelf. The per-widget background key read here is the one written by the widget
 * setup listener.
 */
package hd.dt.weather.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.IBinder;
import android.text.format.DateUtils;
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
import app.weather.service.WeatherUpdateService;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WidgetService extends Service {

    /**
     * Static, so it is shared across service instances; each start replaces it with the entry it
     * is about to draw.
     */
    private static WeatherEntry currentWeather = new WeatherEntry();
    /**
     * Filled only in onCreate, so a widget placed while the service instance is alive is not
     * updated until the service is created again.
     */
    private int[] widgetIds;
    private AppWidgetManager appWidgetManager;
    private Context context;
    private SharedPreferences prefs;

    /**
     * Builds one CityWeather per stored city that has at least one forecast, so cities with no
     * forecasts are skipped and positions in the result can differ from the stored city order.
     * Returns null instead of an empty list, which is the case callers test for.
     */
    private static List<CityWeather> getCityForecasts(Context ctx) {
        new WeatherDataStore(ctx);
        // The loop indexes the getCities() list with this count, so the count must not be larger
        // than that list or get(i) throws.
        int cityCount = WeatherDataStore.countCities();
        List<CityWeather> cityWeathers = new ArrayList<>();

        if (cityCount > 0) {
            List<City> cities = WeatherDataStore.getCities();

            // Collect the forecasts of every stored city
            for (int i = 0; i < cityCount; i++) {
                City city = WeatherDataStore.getCity(cities.get(i).name);
                List forecasts = WeatherDataStore.getForecasts(cities.get(i).name);
                if (!forecasts.isEmpty()) {
                    cityWeathers.add(new CityWeather(city, forecasts));
                }
            }
        }

        return cityWeathers.isEmpty() ? null : cityWeathers;
    }

	@Override
	public void onCreate() {
        // The application context is kept rather than the service itself for the resource,
        // preference and PendingIntent calls below.
        this.context = getApplicationContext();
	    this.appWidgetManager = AppWidgetManager.getInstance(this.context);
        ComponentName widget = new ComponentName(this.context, WidgetProvider.class);
        // Ids of every widget instance of WidgetProvider currently on the home screen; all of them
        // receive the same views apart from the background.
        this.widgetIds = this.appWidgetManager.getAppWidgetIds(widget);
	    this.prefs = this.context.getSharedPreferences("dt_weather", MODE_PRIVATE);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With no placed widgets there is nothing to draw, so the service ends at once.
        if ((widgetIds == null) || (widgetIds.length == 0)) {

            this.stopSelf();
        } else {

            if (getCityForecasts(context) != null) {
                new WeatherDataStore(context);
                // The home index is used against the filtered list; an index equal to its size
                // wraps to 0 (for example, 3 cities with forecasts and home index 3 give city 0),
                // while a larger index throws IndexOutOfBoundsException.
                int i = WeatherDataStore.getHomeCityIndex();
                if (i == getCityForecasts(context).size()) {
                    i = 0;
                }
                // The first forecast of the chosen city is shown; the cast is needed because
                // forecasts is a raw List.
                currentWeather = (WeatherEntry) getCityForecasts(context).get(i).forecasts.get(0);
                // A station equal to WeatherEntry.placeholder marks an entry without real data,
                // which is drawn as the empty state.
                if (currentWeather.getStation().equals(WeatherEntry.placeholder)) {
                    showEmptyWidget();
                } else {
                    bindWeather(currentWeather);
                }
            } else {
                // No city has forecasts, so a new WeatherEntry is stored as the current weather
                // and the empty state is drawn.
                currentWeather = new WeatherEntry();
                showEmptyWidget();
            }

            if (currentWeather.getStation().equals(WeatherEntry.placeholder)) {
                showEmptyWidget();
            } else {
                bindWeather(currentWeather);
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Draws the no-data state: both weather images are cleared with resource 0, the "no city" and
     * "no conditions" texts are shown, and the update label and last line are hidden. The city and
     * description may still be hidden afterwards by bindClockAndFonts, which applies the
     * visibility preferences last.
     */
    private void showEmptyWidget() {
        final Resources r = getBaseContext().getResources();
        final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_weather_4x2_new);
        updateViews.setImageViewResource(R.id.up_image, 0);
        updateViews.setImageViewResource(R.id.down_image, 0);
        updateViews.setTextViewText(R.id.widget_2x4_city, r.getString(R.string.weather_no_city));
        updateViews.setViewVisibility(R.id.widget_2x4_city, View.VISIBLE);
        updateViews.setTextViewText(R.id.widget_2x4_weather, r.getString(R.string.weather_no_conditions_data));
        updateViews.setViewVisibility(R.id.upd, View.GONE);
        updateViews.setViewVisibility(R.id.widget_2x4_last_line, View.GONE);
        bindClickIntents(updateViews);
        bindClockAndFonts(updateViews);
    }

    private void bindClockAndFonts(RemoteViews updateViews) {
        // Hours use the 24-hour "HH" pattern; the date is formatted in the default locale and then
        // upper-cased with US rules, so under an English locale "Mon, 05 Jan" becomes "MON, 05
        // JAN".
        final SimpleDateFormat simpleDateFormatHour = new SimpleDateFormat("HH", Locale.getDefault());
        final SimpleDateFormat simpleDateFormatMinute = new SimpleDateFormat("mm", Locale.getDefault());
        final SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
        final Date currentDate = new Date();

        String hours = simpleDateFormatHour.format(currentDate);
        String minutes = simpleDateFormatMinute.format(currentDate);
        String date = simpleDateFormatDate.format(currentDate).toUpperCase(Locale.US);

        updateViews.setTextViewText(R.id.widget_2x4_time_h, hours);
        updateViews.setTextViewText(R.id.widget_2x4_time_splitter, ":");
        updateViews.setTextViewText(R.id.widget_2x4_time_m, minutes);
        updateViews.setTextViewText(R.id.widget_2x4_date, date);

        // Clock time click

        Intent clockIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The clock tap opens the launcher activity of the detected clock app by default; a
        // non-empty "clock_intent" preference is parsed as an intent URI and replaces the whole
        // intent. If parsing fails, the stack trace is printed and the default intent is kept.
        Preferences pr = Preferences.getInstance(context);

        ComponentName cn = findClockComponent(context);
        clockIntent.setComponent(cn);
        try {
            String clockUri = (String) pr.getPreference("clock_intent");
            if (clockUri.length() > 0)
                clockIntent = Intent.parseUri(clockUri, 0);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        updateViews.setOnClickPendingIntent(R.id.clickable_zone_time,
                PendingIntent.getActivity(context, 0, clockIntent, 0));

        // Fonts
        for (int appWidgetId : this.widgetIds) {
            // Sizes come from integer preferences with defaults of 14 (city), 22 (description), 12
            // (date), 44 (clock), 38 (temperature), 14 (feels-like) and 14 (wind), and are passed
            // to TextView.setTextSize as floats.
            float city = Float.valueOf(this.prefs.getInt("widget_4x2_city_font", 14));
            float desc = Float.valueOf(this.prefs.getInt("widget_4x2_desc_font", 22));
            float date1 = Float.valueOf(this.prefs.getInt("widget_4x2_date_font", 12));
            float clock = Float.valueOf(this.prefs.getInt("widget_4x2_clock_font", 44));
            float temp = Float.valueOf(this.prefs.getInt("widget_4x2_temp_font", 38));
            float feel = Float.valueOf(this.prefs.getInt("widget_4x2_feel_font", 14));
            float wind = Float.valueOf(this.prefs.getInt("widget_4x2_wind_font", 14));

            updateViews.setFloat(R.id.widget_2x4_city, "setTextSize", city);
            updateViews.setFloat(R.id.widget_2x4_weather, "setTextSize", desc);
            updateViews.setFloat(R.id.widget_2x4_date, "setTextSize", date1);
            updateViews.setFloat(R.id.widget_2x4_time_h, "setTextSize", clock);
            // The hour, separator and minute views all use the clock size, so the time reads as
            // one string.
            updateViews.setFloat(R.id.widget_2x4_time_splitter, "setTextSize", clock);
            updateViews.setFloat(R.id.widget_2x4_time_m, "setTextSize", clock);
            updateViews.setFloat(R.id.widget_2x4_temp, "setTextSize", temp);
            // The temp_range view holds the feels-like text (see bindWeather), so it uses the
            // feels-like size.
            updateViews.setFloat(R.id.widget_2x4_temp_range, "setTextSize", feel);
            updateViews.setFloat(R.id.widget_2x4_wind, "setTextSize", wind);

            // Each flag toggles its views between VISIBLE and GONE; GONE also removes the view
            // from the layout.
            boolean showClock = Preferences.isShowW42Clock(context);
            boolean showDate = Preferences.isShowW42Date(context);
            boolean showCity = Preferences.isShowW42City(context);
            boolean showDesc = Preferences.isShowW42Desc(context);
            boolean showFeel = Preferences.isShowW42Feel(context);
            boolean showWind = Preferences.isShowW42Wind(context);

            updateViews.setViewVisibility(R.id.widget_2x4_time_h, showClock ? View.VISIBLE : View.GONE);
            updateViews.setViewVisibility(R.id.widget_2x4_time_splitter, showClock ? View.VISIBLE : View.GONE);
            updateViews.setViewVisibility(R.id.widget_2x4_time_m, showClock ? View.VISIBLE : View.GONE);
            updateViews.setViewVisibility(R.id.widget_2x4_date, showDate ? View.VISIBLE : View.GONE);
            updateViews.setViewVisibility(R.id.widget_2x4_city, showCity ? View.VISIBLE : View.GONE);
            updateViews.setViewVisibility(R.id.widget_2x4_weather, showDesc ? View.VISIBLE : View.GONE);
            updateViews.setViewVisibility(R.id.widget_2x4_temp_range, showFeel ? View.VISIBLE : View.GONE);
            updateViews.setViewVisibility(R.id.widget_2x4_wind, showWind ? View.VISIBLE : View.GONE);

            // The background ConfigWeatherWidget saved for this widget; light when none is saved.
            String background = this.prefs.getString("widget_background_" + appWidgetId, "light");
            // "dark" and "transparent" select their own colours; any other stored value, including
            // "light", uses the light colour.
            int color = background.equals("dark") ? R.color.widget_4x2_background_dark
                    : background.equals("transparent") ? R.color.widget_4x2_background_transparent
                    : R.color.widget_4x2_background_light;
            updateViews.setInt(R.id.clickable_zone, "setBackgroundColor", getResources().getColor(color));

            // Each update replaces the widget's whole view set with the current RemoteViews.
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }

        // The service lives for one render only; it stops once every widget has been pushed.
        stopSelf();
    }

    /**
     * Draws the weather for one entry: the upper and lower images, the city, temperature,
     * description, feels-like and wind texts, and the last-update label, then the click targets
     * and the clock and fonts.
     */
    private void bindWeather(WeatherEntry currentWeather) {
        final Resources r = context.getResources();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_weather_4x2_new);
        remoteViews.setViewVisibility(R.id.widget_2x4_last_line, View.VISIBLE);

        //setImageViewResource
        int upImg;
        // The symbol is matched by substring, and the first branch whose code it contains wins;
        // for example, a symbol containing "d210" reaches the light-rain branch. A null symbol, or
        // one matching no code, gets the overcast image.
        String imageName = currentWeather.getSymbol();
        if (imageName != null) {
            if ((imageName.contains("d000")) || (imageName.contains("d100")) || (imageName.contains("d110")) ||
                    (imageName.contains("d111")) || (imageName.contains("d112")) || (imageName.contains("d120")) ||
                    (imageName.contains("d121")) || (imageName.contains("d122")) || (imageName.contains("d130")) ||
                    (imageName.contains("d131")) || (imageName.contains("d132")) || (imageName.contains("d140")) ||
                    (imageName.contains("d141")) || (imageName.contains("d142"))) {
                upImg = R.drawable.widget_4x2_weather_sunny;
            } else if ((imageName.contains("n000")) || (imageName.contains("n100")) || (imageName.contains("n110")) ||
                    (imageName.contains("n111")) || (imageName.contains("n112")) || (imageName.contains("n120")) ||
                    (imageName.contains("n121")) || (imageName.contains("n122")) || (imageName.contains("n130")) ||
                    (imageName.contains("n131")) || (imageName.contains("n132")) || (imageName.contains("n140")) ||
                    (imageName.contains("n141")) || (imageName.contains("n142"))) {
                upImg = R.drawable.widget_4x2_weather_sunny_night;
            } else if ((imageName.contains("d200")) || (imageName.contains("d300"))) {
                upImg = R.drawable.widget_4x2_weather_cloudy;
            } else if ((imageName.contains("n200")) || (imageName.contains("n300"))) {
                upImg = R.drawable.widget_4x2_weather_cloudy_night;
            } else if ((imageName.contains("d400")) || (imageName.contains("n400"))) {
                upImg = R.drawable.widget_4x2_weather_overcast;
            } else if ((imageName.contains("d210") || (imageName.contains("n210")) ||
                    (imageName.contains("d310")) || (imageName.contains("n310")) ||
                    (imageName.contains("d410")) || (imageName.contains("n410")))) {
                upImg = R.drawable.widget_4x2_weather_light_rain;
            } else if ((imageName.contains("d230") || (imageName.contains("n230")) ||
                    (imageName.contains("d330")) || (imageName.contains("n330")) ||
                    (imageName.contains("d430")) || (imageName.contains("n430")))) {
                upImg = R.drawable.widget_4x2_weather_rain;
            } else if ((imageName.contains("d220") || (imageName.contains("n220")) ||
                    (imageName.contains("d320")) || (imageName.contains("n320")) ||
                    (imageName.contains("d420")) || (imageName.contains("n420")))) {
                upImg = R.drawable.widget_4x2_weather_rain_showers;
            } else if ((imageName.contains("d240") || (imageName.contains("n240")))) {
                upImg = R.drawable.widget_4x2_weather_rainstorm;
            } else if ((imageName.contains("d340") || (imageName.contains("n340")) ||
                    (imageName.contains("d440")) || (imageName.contains("n440")))) {
                upImg = R.drawable.widget_4x2_weather_t_storms;
            } else if ((imageName.contains("d211") || (imageName.contains("n211")) ||
                    (imageName.contains("d311")) || (imageName.contains("n311")) ||
                    (imageName.contains("d411")) || (imageName.contains("n411")) ||
                    (imageName.contains("d221") || (imageName.contains("n221")) ||
                            (imageName.contains("d321")) || (imageName.contains("n321")) ||
                            (imageName.contains("d421")) || (imageName.contains("n421")) )) ||

                    (imageName.contains("d231") || (imageName.contains("n231")) ||
                            (imageName.contains("d331")) || (imageName.contains("n331")) ||
                            (imageName.contains("d431")) || (imageName.contains("n431")) ) ||

                    (imageName.contains("d241") || (imageName.contains("n241")) ||
                            (imageName.contains("d341")) || (imageName.contains("n341")) ||
                            (imageName.contains("d441")) || (imageName.contains("n441")) )
                    ) {
                upImg = R.drawable.widget_4x2_weather_sleet;
            } else if ((imageName.contains("d212") || (imageName.contains("n212")) ||
                    (imageName.contains("d312")) || (imageName.contains("n312")) ||
                    (imageName.contains("d412")) || (imageName.contains("n412")) ||
                    (imageName.contains("d222") || (imageName.contains("n222")) ||
                            (imageName.contains("d322")) || (imageName.contains("n322")) ||
                            (imageName.contains("d422")) || (imageName.contains("n422")) )) ||
                    (imageName.contains("d232") || (imageName.contains("n232")) ||
                            (imageName.contains("d332")) || (imageName.contains("n332")) ||
                            (imageName.contains("d432")) || (imageName.contains("n432")) ) ||
                    (imageName.contains("d242") || (imageName.contains("n242")) ||
                            (imageName.contains("d342")) || (imageName.contains("n342")) ||
                            (imageName.contains("d442")) || (imageName.contains("n442")) )
                    ) {
                upImg = R.drawable.widget_4x2_weather_snow;
            } else if ((imageName.contains("n999"))) {
                upImg = R.drawable.widget_4x2_weather_overcast;
            } else { upImg = R.drawable.widget_4x2_weather_overcast;}

        } else { upImg = R.drawable.widget_4x2_weather_overcast;}

        remoteViews.setImageViewResource(R.id.up_image, upImg);

        // The lower image repeats the same matching on the same symbol and picks the "_1" drawable
        // of the same category, so both images always show the same weather category.
        String imageDownName = currentWeather.getSymbol();
        int downImg;
        if (imageDownName != null) {
            if ((imageDownName.contains("d000")) || (imageDownName.contains("d100")) || (imageDownName.contains("d110")) ||
                    (imageDownName.contains("d111")) || (imageDownName.contains("d112")) || (imageDownName.contains("d120")) ||
                    (imageDownName.contains("d121")) || (imageDownName.contains("d122")) || (imageDownName.contains("d130")) ||
                    (imageDownName.contains("d131")) || (imageDownName.contains("d132")) || (imageDownName.contains("d140")) ||
                    (imageDownName.contains("d141")) || (imageDownName.contains("d142"))) {
                downImg = R.drawable.widget_4x2_weather_sunny_1;
            } else if ((imageDownName.contains("n000")) || (imageDownName.contains("n100")) || (imageDownName.contains("n110")) ||
                    (imageDownName.contains("n111")) || (imageDownName.contains("n112")) || (imageDownName.contains("n120")) ||
                    (imageDownName.contains("n121")) || (imageDownName.contains("n122")) || (imageDownName.contains("n130")) ||
                    (imageDownName.contains("n131")) || (imageDownName.contains("n132")) || (imageDownName.contains("n140")) ||
                    (imageDownName.contains("n141")) || (imageDownName.contains("n142"))) {
                downImg = R.drawable.widget_4x2_weather_sunny_night_1;
            } else if ((imageDownName.contains("d200")) || (imageDownName.contains("d300"))) {
                downImg = R.drawable.widget_4x2_weather_cloudy_1;
            } else if ((imageDownName.contains("n200")) || (imageDownName.contains("n300"))) {
                downImg = R.drawable.widget_4x2_weather_cloudy_night_1;
            } else if ((imageDownName.contains("d400")) || (imageDownName.contains("n400"))) {
                downImg = R.drawable.widget_4x2_weather_overcast_1;
            } else if ((imageDownName.contains("d210") || (imageDownName.contains("n210")) ||
                    (imageDownName.contains("d310")) || (imageDownName.contains("n310")) ||
                    (imageDownName.contains("d410")) || (imageDownName.contains("n410")))) {
                downImg = R.drawable.widget_4x2_weather_light_rain_1;
            } else if ((imageDownName.contains("d230") || (imageDownName.contains("n230")) ||
                    (imageDownName.contains("d330")) || (imageDownName.contains("n330")) ||
                    (imageDownName.contains("d430")) || (imageDownName.contains("n430")))) {
                downImg = R.drawable.widget_4x2_weather_rain_1;
            } else if ((imageDownName.contains("d220") || (imageDownName.contains("n220")) ||
                    (imageDownName.contains("d320")) || (imageDownName.contains("n320")) ||
                    (imageDownName.contains("d420")) || (imageDownName.contains("n420")))) {
                downImg = R.drawable.widget_4x2_weather_rain_showers_1;
            } else if ((imageDownName.contains("d240") || (imageDownName.contains("n240")))) {
                downImg = R.drawable.widget_4x2_weather_rainstorm_1;
            } else if ((imageDownName.contains("d340") || (imageDownName.contains("n340")) ||
                    (imageDownName.contains("d440")) || (imageDownName.contains("n440")))) {
                downImg = R.drawable.widget_4x2_weather_t_storms_1;
            } else if ((imageDownName.contains("d211") || (imageDownName.contains("n211")) ||
                    (imageDownName.contains("d311")) || (imageDownName.contains("n311")) ||
                    (imageDownName.contains("d411")) || (imageDownName.contains("n411")) ||
                    (imageDownName.contains("d221") || (imageDownName.contains("n221")) ||
                            (imageDownName.contains("d321")) || (imageDownName.contains("n321")) ||
                            (imageDownName.contains("d421")) || (imageDownName.contains("n421")) )) ||

                    (imageDownName.contains("d231") || (imageDownName.contains("n231")) ||
                            (imageDownName.contains("d331")) || (imageDownName.contains("n331")) ||
                            (imageDownName.contains("d431")) || (imageDownName.contains("n431")) ) ||

                    (imageDownName.contains("d241") || (imageDownName.contains("n241")) ||
                            (imageDownName.contains("d341")) || (imageDownName.contains("n341")) ||
                            (imageDownName.contains("d441")) || (imageDownName.contains("n441")) )
                    ) {
                downImg = R.drawable.widget_4x2_weather_sleet_1;
            } else if ((imageDownName.contains("d212") || (imageDownName.contains("n212")) ||
                    (imageDownName.contains("d312")) || (imageDownName.contains("n312")) ||
                    (imageDownName.contains("d412")) || (imageDownName.contains("n412")) ||
                    (imageDownName.contains("d222") || (imageDownName.contains("n222")) ||
                            (imageDownName.contains("d322")) || (imageDownName.contains("n322")) ||
                            (imageDownName.contains("d422")) || (imageDownName.contains("n422")) )) ||
                    (imageDownName.contains("d232") || (imageDownName.contains("n232")) ||
                            (imageDownName.contains("d332")) || (imageDownName.contains("n332")) ||
                            (imageDownName.contains("d432")) || (imageDownName.contains("n432")) ) ||
                    (imageDownName.contains("d242") || (imageDownName.contains("n242")) ||
                            (imageDownName.contains("d342")) || (imageDownName.contains("n342")) ||
                            (imageDownName.contains("d442")) || (imageDownName.contains("n442")) )
                    ) {
                downImg = R.drawable.widget_4x2_weather_snow_1;
            } else if ((imageDownName.contains("n999"))) {
                downImg = R.drawable.widget_4x2_weather_overcast_1;
            } else {
                downImg = R.drawable.widget_4x2_weather_overcast_1;
            }

        } else { downImg = R.drawable.widget_4x2_weather_overcast_1;}
        remoteViews.setImageViewResource(R.id.down_image, downImg);

        //setTextViewText
        remoteViews.setTextViewText(R.id.widget_2x4_city, currentWeather.getStation());
        // The temperature value is followed by the unit that WeatherUtils returns for the
        // context's settings.
        remoteViews.setTextViewText(R.id.widget_2x4_temp, currentWeather.getTemperature() + WeatherUtils.getTemperatureUnit(context));
        // With the short-description preference on, the description is run through
        // capitalizeWords; otherwise it is shown as returned.
        remoteViews.setTextViewText(R.id.widget_2x4_weather, Preferences.isShowShortDesc(context) ?
                WeatherUtils.capitalizeWords(WeatherUtils.getWeatherDescription(context, currentWeather.getSymbol())) : WeatherUtils.getWeatherDescription(context, currentWeather.getSymbol()));
        // The feels-like value is prefixed with the weather_feel label and followed by the
        // temperature unit.
        remoteViews.setTextViewText(R.id.widget_2x4_temp_range, r.getString(R.string.weather_feel) + currentWeather.getFeelsLike() + WeatherUtils.getTemperatureUnit(context));
        // Reads as the wind label, the direction text, ", ", the speed and the unit label, in that
        // order.
        remoteViews.setTextViewText(R.id.widget_2x4_wind, r.getString(R.string.weather_wind) + WeatherUtils.getWindDirection(context, currentWeather.getWindDirection()) + ", " + currentWeather.getWindSpeed() + r.getString(R.string.weather_wind_measure));

        // Within one minute of the last update the label reads "just now"; after that it shows the
        // stored time with the "k:mm" pattern.
        if (System.currentTimeMillis() - Preferences.getLastUpdated(context) < DateUtils.MINUTE_IN_MILLIS) {
            remoteViews.setTextViewText(R.id.upd, r.getString(R.string.just_now));
        } else {
            remoteViews.setTextViewText(R.id.upd, Preferences.getFormattedLastUpdated(context, "k:mm"));
        }

        remoteViews.setViewVisibility(R.id.upd, View.VISIBLE);
        // Callbacks
        bindClickIntents(remoteViews);
        // Click intents are set before bindClockAndFonts because that call pushes the views and
        // stops the service.
        bindClockAndFonts(remoteViews);
    }

    /**
     * Picks the clock app whose activity the tap should open. Each entry is checked with
     * getActivityInfo; an entry that is not installed keeps the previous choice, so the last
     * installed clock in the list wins. For example, with both the stock and Samsung clocks
     * installed the Samsung one is returned. If none is found, the com.android.deskclock default
     * is returned without being checked.
     */
    private static ComponentName findClockComponent(Context ctx) {
        ComponentName cn = new ComponentName("com.android.deskclock",
                "com.android.deskclock.AlarmClock");
        PackageManager packageManager = ctx.getPackageManager();

        String alarmclocks[][] = new String[][]
                // Display, package name, intent name
                {

                        {"HTC Alarm Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
                        {"Standart Alarm Clock", "com.android.deskclock", "com.android.deskclock.AlarmClock"},
                        {"Froyo Nexus Alarm Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
                        {"Moto Blur Alarm Clock", "com.motorola.blur.alarmclock",  "com.motorola.blur.alarmclock.AlarmClock"},
                        {"Samsung Galaxy Clock", "com.sec.android.app.clockpackage","com.sec.android.app.clockpackage.ClockPackage"}};

        // The last installed clock in the list wins; otherwise the default stays
        for (String clock[] : alarmclocks) {
            String packageName = clock[1];
            String activityName = clock[2];
            ComponentName found;

            try {
                found = new ComponentName(packageName, activityName);
                // Only the exception matters here; a missing package or activity throws
                // NameNotFoundException and sends control to the fallback.
                packageManager.getActivityInfo(found, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                found = cn;
            }
            cn = found;
        }
        return cn;
    }

    /**
     * Sets three tap targets: the update label starts WeatherUpdateService with the force-update
     * action, the widget body opens ActivityWeatherRoot, and the forecast zone opens an activity
     * chosen like the clock tap.
     */
    private void bindClickIntents(RemoteViews updateViews) {
        // Tapping the update label forces a weather refresh
        final Intent update = new Intent(context, WeatherUpdateService.class);
        update.setAction("hd.dt.weather.ACTION_FORCE_UPDATE");
        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent for this intent and replaces its
        // extras with the new ones.
        updateViews.setOnClickPendingIntent(R.id.upd, PendingIntent.getService(context,
                0 , update, PendingIntent.FLAG_UPDATE_CURRENT));
        // Tapping the widget body opens the app
        final Intent weatherBrief = new Intent(context, ActivityWeatherRoot.class);

        // setFlags replaces every flag on the intent with FLAG_ACTIVITY_CLEAR_TASK alone.
        weatherBrief.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        updateViews.setOnClickPendingIntent(R.id.clickable_zone, PendingIntent.getActivity(context,
                0, weatherBrief, PendingIntent.FLAG_UPDATE_CURRENT));

        // Forecast click
        Intent forecastIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Preferences pr = Preferences.getInstance(context);
        // With no "forecast_intent" preference, the forecast zone opens the same clock component
        // as the clock tap; a non-empty preference is parsed as an intent URI and replaces the
        // intent, and a parse failure keeps the default.
        ComponentName cn = findClockComponent(context);
        forecastIntent.setComponent(cn);

        try {
            String forecastUri = (String) pr.getPreference("forecast_intent");
            if (forecastUri.length() > 0)
                forecastIntent = Intent.parseUri(forecastUri, 0);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        updateViews.setOnClickPendingIntent(R.id.clickable_zone_forecast,
                PendingIntent.getActivity(context, 0, forecastIntent, 0));
    }
}
