package hd.dt.weather.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for Android Preference APIs. It lets you store values into the application's preference storage using their
 * keys.
 */
public class Preferences
{
    //~ Static fields/initializers -----------------------------------------------------------------------------------------------

    /**
     * Default values for keys used to store preference.
     */
    private static final Map<String, Object> DEFAULT_VALUES = new HashMap<String, Object>();

    /**
     * The typed getters cast these defaults, so the type stored here decides which getter can be
     * used for each key.
     */
    static
    {
        // Timestamps are Long and fonts are Integer, so use getLong and getInt for these keys.
        DEFAULT_VALUES.put("notification_timestamp", 0L);
        DEFAULT_VALUES.put("weather_update_timestamp", 0L);
        DEFAULT_VALUES.put("clock_intent", "");
        DEFAULT_VALUES.put("forecast_intent", "");

        DEFAULT_VALUES.put("widget_4x2_desc_font", 22);
        DEFAULT_VALUES.put("widget_4x2_clock_font", 44);
        DEFAULT_VALUES.put("widget_4x2_date_font", 14);
        DEFAULT_VALUES.put("widget_4x2_city_font", 14);
        DEFAULT_VALUES.put("widget_4x2_temp_font", 38);
        DEFAULT_VALUES.put("widget_4x2_feel_font", 14);
        DEFAULT_VALUES.put("widget_4x2_wind_font", 14);
    }

    /**
     * Shared instance, kept until newInstance replaces it or clearInstance drops it.
     */
    private static Preferences instance;

    //~ Instance fields ----------------------------------------------------------------------------

    /**
     * This instance's enclosing context.
     */
    private Context mContext;
    /**
     * Application preferences.
     */
    private SharedPreferences appPrefs;

    //~ Constructors -----------------------------------------------------------------------------------------------

    /**
     * Constructs a new instance of this class using the context.
     *
     * @param context Enclosing context.
     */
    private Preferences(Context context)
    {
        // Holds the application context so that the shared instance does not keep an activity
        // alive.
        this.mContext = context.getApplicationContext();
        // The static helpers below open the same "dt_weather" file.
        appPrefs = mContext.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        appPrefs.edit().commit();
    }

    //~ Methods ----------------------------------------------------------------------------------------------------------------

    /**
     * Clears the internal instance of the this class by setting it to NULL;
     */
    public static void clearInstance()
    {
        instance = null;
    }

    /**
     * Formats the given date and time by using the given format.
     *
     * @param format The desired date format.
     * @param dateTime The date and time in milliseconds.
     *
     * @return A string of date and time, formatted by using the desired format specifier.
     */
    public static String getFormattedDateTime(String format, long dateTime)
    {
        Date date = new Date(dateTime);

        // Appending "" turns the CharSequence returned by DateFormat into a String.
        return DateFormat.format(format, date) + "";
    }

    /**
     * Gets the date and time when the weather update last occurred as a formatted-date format string.
     *
     * @param context The application context.
     * @param format The date format to use; This string may contain format specifiers as specified by <code>DateFormat.format()</code>
     *
     * @return A string of date and time, formatted by using the desired format specifier.
     */
    public static String getFormattedLastUpdated(Context context, String format)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        // When no update has been recorded, 0 is formatted as the start of the epoch.
        return Preferences.getFormattedDateTime(format, prefs.getLong("weather_update_timestamp", 0L));
    }

    /**
     * Gets the instance of this class using the given context.
     *
     * @param context Enclosing context.
     *
     * @return A valid instance of this class.
     */
    public static Preferences getInstance(Context context)
    {
        // Only the first caller's context is used; later contexts are ignored while an instance
        // exists.
        if (instance == null)
        {
            instance = new Preferences(context);
        }

        return (instance);
    }

    /**
     * Gets the date and time when the weather update last occurred.
     *
     * @param context The application context.
     *
     * @return A date time as milliseconds from January 1/1970, representing the latest update time.
     */
    public static long getLastUpdated(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        // 0 means no update has been recorded.
        return prefs.getLong("weather_update_timestamp", 0L);
    }

    /**
     * Gets the notification type to use.
     *
     * @param context Enclosing context.
     *
     * @return The notification type; 'temperature_symbol' by default.
     */
    public static String getNotificationType(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getString("notification_type", "temperature_symbol");
    }

    /**
     * Gets the number of minutes between weather updates.
     *
     * @param context The application context.
     *
     * @return The number of minutes between weather updates.
     */
    public static int getUpdateInterval(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        // The interval is stored as a string, as list preferences store it; a value that is not a
        // number throws NumberFormatException.
        return Integer.valueOf(prefs.getString("update_interval", "60"));
    }

    /**
     * Calculates the number of milliseconds between weather updates.
     *
     * @param context The application context.
     *
     * @return The number of milliseconds between weather updates.
     */
    public static long getUpdateIntervalInMillis(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        long minutes = Long.valueOf(prefs.getString("update_interval", "60"));

        // The product is computed as a long. For example, the default "60" gives 60 * 60 * 1000 =
        // 3,600,000 ms.
        return (minutes * 60 * 1000);
    }

    /**
     * arrIndex must lie within the string array named by arrKey; the chosen element is stored as a
     * String.
     */
    private void initializePreference(String key, int arrKey, int arrIndex)
    {
        Resources r = mContext.getResources();
        String[] defaults = r.getStringArray(arrKey);

        setPreference(key, defaults[arrIndex]);
    }

    /**
     * Checks to see whether automatic update of weather information after a desired interval is enabled.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if automatic updates have be enabled; otherwise, <code>false</code>.
     */
    public static boolean isAutoUpdateEnabled(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("update_autoupdate", true);
    }

    /**
     * Gets a value indicating whether the application should check if there's an update.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if the application should check if there's an update; otherwise, <code>false</code>.
     */
    public static boolean isCheckForUpdatesEnabled(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("check_app_updates", true);
    }

    /**
     * Checks if the download animation should be displayed.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if animation should be displayed; otherwise, <code>false</code>.
     */
    public static boolean isDownloadAnimationEnabled(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("download_animation", false);
    }

    /**
     * Checks to see if funny forecasts should be synchronized.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if funny forecasts should be sync'd; otherwise, <code>false</code>.
     */
    public static boolean isFunnyForecastsEnabled(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("update_fun", true);
    }

    /**
     * Checks whether the current time, in minutes of the day, lies within the stored quiet hours range.
     *
     * @param ctx The application context.
     *
     * @return <code>true</code> if the current time is within quiet hours; otherwise, <code>false</code>.
     */
    public static boolean isInQuietHours(Context ctx)
    {
        int start;
        int end;
        int now;
        SharedPreferences prefs = ctx.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);

        // Start and end are minutes since midnight; with both at the default 0, the last branch
        // reports no quiet hours.
        start = prefs.getInt("quiet_hours_start", 0);
        end = prefs.getInt("quiet_hours_end", 0);

        Time t = new Time();
        // Uses the current time in the device's default time zone.
        t.setToNow();
        // Ranges from 0 to 1439, e.g. 22:30 gives 22 * 60 + 30 = 1350.
        now = (t.hour * 60) + t.minute;

        // When start is greater than end, the range wraps past midnight. For example, start 1320
        // (22:00) and end 420 (07:00): 23:00 (1380) and 06:00 (360) are quiet, 12:00 (720) is not.
        if (start > end)
        {
            // now is at most 1439, so only the start bound matters on this side of midnight.
            if ( (now > start) && (now < (24 * 60)))
            {
                return (true);
            }
            else
            {
                // Covers the part after midnight, up to end.
                if ( (now < start) && (now < end))
                {
                    return (true);
                }
                else
                {
                    return (false);
                }
            }
        }
        else
        {
            // Both bounds are exclusive, so exactly start or exactly end counts as outside.
            if (start < end)
            {
                if ( (now > start) && (now < end))
                {
                    return (true);
                }
                else
                {
                    return (false);
                }
            }
            else
            {
                // start equal to end never counts as quiet hours.
                return (false);
            }
        }
    }

    /**
     * Checks to see if a notification view should be shown when the application is running.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if a notification view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isNotificationEnabled(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("weather_notification", true);
    }

    /**
     * Checks to see if the text in the notification view should be white.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if text should be white; otherwise, <code>false</code>.
     */
    public static boolean isNotificationWhiteText(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("white_text_notification", false);
    }

    /**
     * Gets a value indicating whether the application should only use the Wi-Fi network to retrieve updates.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if updates should only be downloaded via Wi-Fi network; otherwise, <code>false</code>.
     */
    public static boolean isOnlyWiFiUpdate(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("update_wifi_only", false);
    }

    /**
     * Gets a value indicating whether the current weather condition animation should be played or not.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if the current weather condition animation should be played; otherwise, <code>false</code>.
     */
    public static boolean isPlayAnimationEnabled(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("show_animation", false);
    }

    /**
     * Gets a value indicating whether quiet hours are enabled or not.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if quiet hours are enabled; otherwise, <code>false</code>.
     */
    public static boolean isQuietHoursEnabled(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("quiet_hours_enabled", false);
    }

    /**
     * Checks if weather should be downloaded while roaming.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if updates should be downloaded while roaming; otherwise, <code>false</code>.
     */
    public static boolean isRoamingUpdate(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("update_roaming", false);
    }

    /**
     * Gets a value indicating whether the 'Next Alarm' view should be shown in the main app.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Next Alarm' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowMainAlarm(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        // The stored value is a joined multi-select string, so this is a substring test. The
        // default equals the token, so an unset key shows the view. A token that is part of a
        // longer stored token would also match.
        return prefs.getString("main_custom_view", "main_next_alarm").contains("main_next_alarm");
    }

    /**
     * Gets a value indicating whether the 'Feel' view should be shown in the main app.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Feel' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowMainFeel(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        // Same substring rule as isShowMainAlarm: unset means shown.
        return prefs.getString("main_custom_view", "main_feel").contains("main_feel");
    }

    /**
     * Gets a value indicating whether the 'Humidity' view should be shown in the main app.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Humidity' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowMainHumid(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getString("main_custom_view", "main_humid").contains("main_humid");
    }

    /**
     * Gets a value indicating whether the 'Pressure' view should be shown in the main app.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Pressure' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowMainPress(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getString("main_custom_view", "main_press").contains("main_press");
    }

    /**
     * Gets a value indicating whether the 'Visibility' view should be shown in the main app.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Visibility' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowMainVisib(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getString("main_custom_view", "main_visib").contains("main_visib");
    }

    /**
     * Gets a value indicating whether the 'Wind' view should be shown in the main app.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Wind' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowMainWind(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getString("main_custom_view", "main_wind").contains("main_wind");
    }

    /**
     * Gets a value indicating whether short weather description should be shown.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if short weather description should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowShortDesc(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("show_short_description", true);
    }

    /**
     * Gets a value indicating whether a temperature symbol should be shown or not.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if temperature symbol should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowTempSymbol(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("show_temp_symbol", false);
    }

    /**
     * Gets a value indicating whether the 'Weather Condition' (cond) view should be shown in the 4x1 widget.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Weather Condition' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowW41Cond(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        // Same substring rule for the 4x1 widget's selection; unset means shown.
        return prefs.getString("widget_4x1_custom_view", "w41_cond").contains("w41_cond");
    }

    /**
     * Gets a value indicating whether the 'Temperature' view should be shown in the 4x1 widget.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Temperature' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowW41Temp(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getString("widget_4x1_custom_view", "w41_temp").contains("w41_temp");
    }

    /**
     * Gets a value indicating whether the 'Time' view should be shown in the 4x1 widget.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Time' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowW41Time(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getString("widget_4x1_custom_view", "w41_time").contains("w41_time");
    }

    /**
     * Gets a value indicating whether the 'City' view should be shown in the 4x2 widget.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'City' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowW42City(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        // Same substring rule for the 4x2 widget's selection; unset means shown.
        return prefs.getString("widget_4x2_custom_view", "w42_city").contains("w42_city");
    }

    /**
     * Gets a value indicating whether the 'Clock' view should be shown in the 4x2 widget.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Clock' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowW42Clock(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getString("widget_4x2_custom_view", "w42_clock").contains("w42_clock");
    }

    /**
     * Gets a value indicating whether the 'Date' view should be shown in the 4x2 widget.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Date' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowW42Date(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getString("widget_4x2_custom_view", "w42_date").contains("w42_date");
    }

    /**
     * Gets a value indicating whether the 'Description' view should be shown in the 4x2 widget.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Description' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowW42Desc(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getString("widget_4x2_custom_view", "w42_desc").contains("w42_desc");
    }

    /**
     * Gets a value indicating whether the 'Feel' view should be shown in the 4x2 widget.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Feel' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowW42Feel(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getString("widget_4x2_custom_view", "w42_feel").contains("w42_feel");
    }

    /**
     * Gets a value indicating whether the 'Wind' view should be shown in the 4x2 widget.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if 'Wind' view should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowW42Wind(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getString("widget_4x2_custom_view", "w42_wind").contains("w42_wind");
    }

    /**
     * Gets a value indicating the current weather icons should be shown or not.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if current weather icons should be shown; otherwise, <code>false</code>.
     */
    public static boolean isShowWeatherIcons(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("show_weather_icons", true);
    }

    /**
     * Checks if the device's own location should be used or not.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if the device's own location should be used; otherwise, <code>false</code>.
     */
    public static boolean isUseMyLocation(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("use_my_location", false);
    }

    /**
     * Checks if the background of the 4x1 Widget is transparent or not.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if the background of the widget should be transparent; otherwise, <code>false</code>.
     */
    public static boolean isW41Transparent(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("widget_4x1_transparent", false);
    }

    /**
     * Checks to see if the designated text color in the 4x1 widget should be white.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if the color of text, where applicable should be white; otherwise, <code>false</code>.
     */
    public static boolean isW41WhiteText(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        return prefs.getBoolean("widget_4x1_white_text", true);
    }

    /**
     * Gets value specifying whether to show short summary of 3-day forecast or not.
     *
     * @param context The application context.
     *
     * @return <code>true</code> if short summary should be shown in widget; otherwise, <code>false</code>.
     */
    public static boolean isW41_3Day(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        // Exact match, unlike the view checks above; unset gives "" and so false.
        return prefs.getString("widget_4x1_data", "").equals("w41_3day_forecast");
    }

    /**
     * Creates a new instance of this class using the given context.
     *
     * @param context Enclosing context.
     *
     * @return A valid instance of this class.
     */
    public static Preferences newInstance(Context context)
    {
        // Always replaces the shared instance, unlike getInstance.
        instance = new Preferences(context);
        return (instance);
    }

    /**
     * Clears the preferences associated with the given identifier.
     *
     * @param preferencesName The name of the preference storage to clear.
     */
    private void wipePrefs(String preferencesName)
    {
        // Clears every key in the named file, not only those in DEFAULT_VALUES.
        SharedPreferences preferences = mContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = preferences.edit();
        prefs.clear();

        // commit writes synchronously before returning.
        prefs.commit();
    }

    /**
     * Gets the value stored as boolean for the given key name.
     *
     * @param key Key name to associate the required value with.
     *
     * @return A bool value for the given key; otherwise, <code>false</code> if preferences are unavailable.
     */
    public boolean getBoolean(String key)
    {
        Object obj = DEFAULT_VALUES.get(key);
        // The key needs a Boolean default: a missing entry unboxes null and throws
        // NullPointerException, and an entry of another type throws ClassCastException.
        return (appPrefs != null) ? appPrefs.getBoolean(key, (Boolean)obj) : false;
    }

    /**
     * Gets the value stored as float for the given key name.
     *
     * @param key Key name to associate the required value with.
     *
     * @return A float value for the given key; otherwise, -1 if preferences are unavailable.
     */
    public float getFloat(String key)
    {
        Object obj = DEFAULT_VALUES.get(key);
        // The key needs a Float default; the same casting rule as getBoolean applies.
        return (appPrefs != null) ? appPrefs.getFloat(key, (Float)obj) : -1f;
    }

    /**
     * Gets the value stored as int for the given key name.
     *
     * @param key Key name to associate the required value with.
     *
     * @return An int value for the given key; otherwise, -1 if preferences are unavailable.
     */
    public int getInt(String key)
    {
        Object obj = DEFAULT_VALUES.get(key);
        // The key needs an Integer default. For example, "widget_4x2_clock_font" returns 44 until
        // a value is stored.
        return (appPrefs != null) ? appPrefs.getInt(key, (Integer)obj) : -1;
    }

    /**
     * Gets the value stored as long for the given key name.
     *
     * @param key Key name to associate the required value with.
     *
     * @return A long value for the given key; otherwise, 0 if preferences are unavailable.
     */
    public long getLong(String key)
    {
        Object obj = DEFAULT_VALUES.get(key);
        // The key needs a Long default; the timestamps return 0 until a value is stored.
        return (appPrefs != null) ? appPrefs.getLong(key, (Long)obj) : 0;
    }

    /**
     * Gets the preference stored under the key made of the given identifier, an underscore and the given key.
     *
     * @param id The identifier used as key prefix.
     * @param key The key to use in the application`s preference storage.
     *
     * @return The stored value, or the key's default value, or <code>null</code> if the key has no default value.
     */
    public Object getPreference(int id, String key)
    {
        // The stored key is the id, an underscore and the key, e.g. 5 and "widget_4x2_date_font"
        // give "5_widget_4x2_date_font". The default comes from the plain key, here 14.
        Object value = null;

        if (appPrefs != null)
        {
            Object obj = DEFAULT_VALUES.get(key);

            // The default's type chooses which getter reads the stored value; a key with no
            // default gives null without being read.
            if (obj instanceof String)
            {
                value = appPrefs.getString(id + "_" + key, (String)obj);
            }
            else
            {
                if (obj instanceof Boolean)
                {
                    value = appPrefs.getBoolean(id + "_" + key, (Boolean)obj);
                }
                else
                {
                    if (obj instanceof Integer)
                    {
                        value = appPrefs.getInt(id + "_" + key, (Integer)obj);
                    }
                    else
                    {
                        if (obj instanceof Long)
                        {
                            value = appPrefs.getLong(id + "_" + key, (Long)obj);
                        }
                        else
                        {
                            if (obj instanceof Float)
                            {
                                value = appPrefs.getFloat(id + "_" + key, (Float)obj);
                            }
                        }
                    }
                }
            }
        }

        return (value);
    }

    /**
     * Gets the preference value.
     *
     * @param key The key name used to associate the preference.
     *
     * @return The stored value, or the key's default value, or <code>null</code> if the key has no default value.
     */
    public Object getPreference(String key)
    {
        Object value = null;

        if (appPrefs != null)
        {
            // The default's type chooses the getter; a key with no default gives null even when a
            // value is stored.
            Object obj = DEFAULT_VALUES.get(key);

            if (obj instanceof String)
            {
                value = appPrefs.getString(key, (String)obj);
            }
            else
            {
                if (obj instanceof Boolean)
                {
                    value = appPrefs.getBoolean(key, (Boolean)obj);
                }
                else
                {
                    if (obj instanceof Integer)
                    {
                        value = appPrefs.getInt(key, (Integer)obj);
                    }
                    else
                    {
                        if (obj instanceof Long)
                        {
                            value = appPrefs.getLong(key, (Long)obj);
                        }
                        else
                        {
                            if (obj instanceof Float)
                            {
                                value = appPrefs.getFloat(key, (Float)obj);
                            }
                        }
                    }
                }
            }
        }
        return (value);
    }

    /**
     * Gets the value stored as string for the given key name.
     *
     * @param key Key name to associate the required value with.
     *
     * @return A string value for the given key; otherwise, empty string if preferences are unavailable.
     */
    public String getString(String key)
    {
        Object obj = DEFAULT_VALUES.get(key);
        // For a key with no default, the cast gives null, which is returned when nothing is
        // stored.
        return (appPrefs != null) ? appPrefs.getString(key, (String)obj) : "";
    }

    /**
     * Returns a value indicating whether a preference value exists or not.
     *
     * @param key Key to test if exist in current preferences.
     *
     * @return <code>true</code> if the key exists; otherwise, <code>false</code>.
     */
    public boolean isKeyExists(String key)
    {
        // Only stored values count; a key that exists only in DEFAULT_VALUES gives false.
        return (appPrefs != null) ? appPrefs.contains(key) : false;
    }

    /**
     * Iterates over the keys of the default values.
     */
    public void logPreferences()
    {
        for (Object object : DEFAULT_VALUES.keySet())
        {

        }
    }

    /**
     * Removes the preference associated with the given key.
     *
     * @param key Key name to associate the required value with.
     */
    public void removePreference(String key)
    {
        if (appPrefs != null)
        {
            SharedPreferences.Editor prefs = appPrefs.edit();
            prefs.remove(key);

            // commit writes synchronously before returning.
            prefs.commit();
        }
    }

    /**
     * Sets preference for the specified key.
     *
     * @param key Preference key.
     * @param value Value to associate with the key.
     */
    public void setPreference(String key, Object value)
    {
        if (appPrefs != null)
        {
            SharedPreferences.Editor prefs = appPrefs.edit();

            // Only String, Boolean, Integer, Long and Float are stored; null or any other type
            // stores nothing and does not remove an existing value.
            if (value instanceof String)
            {
                prefs.putString(key, (String)value);
            }
            else
            {
                if (value instanceof Boolean)
                {
                    prefs.putBoolean(key, (Boolean)value);
                }
                else
                {
                    if (value instanceof Integer)
                    {
                        prefs.putInt(key, (Integer)value);
                    }
                    else
                    {
                        if (value instanceof Long)
                        {
                            prefs.putLong(key, (Long)value);
                        }
                        else
                        {
                            if (value instanceof Float)
                            {
                                prefs.putFloat(key, (Float)value);
                            }
                        }
                    }
                }
            }

            // Commits even when nothing was put, and the result of commit is not checked.
            prefs.commit();
        }
    }
}
