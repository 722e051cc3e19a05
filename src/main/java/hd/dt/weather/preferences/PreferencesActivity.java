/*
 * Shows the app's settings either as a header list with fragments or, when the header methods are
 * not found, as one legacy screen picked by the launching intent's action. onCreate stores the
 * preferences and the activity in static fields that the nested fragments also read. It looks up
 * loadHeadersFromResource and hasHeaders by reflection before super.onCreate, then builds the
 * chosen layout. While resumed, the activity and each listening fragment react to preference
 * changes by refreshing summaries, broadcasting a widget font update, restarting the notification
 * service, or rescheduling or cancelling update alarms.
 */
package hd.dt.weather.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import app.weather.R;
import app.weather.service.CentralReceiver;
import app.weather.service.NotificationService;
import app.weather.service.VersionChecker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@TargetApi(11)
public class PreferencesActivity extends PreferenceActivity
        implements OnSharedPreferenceChangeListener, OnPreferenceClickListener
{
    /**
     * Shared by the activity and every nested fragment. It is set in the activity's onCreate, so
     * the fragments' onResume and summary setup rely on that having run first.
     */
    static SharedPreferences mPreferences;
    static Context mCtx;

    /**
     * Intent actions that choose which single preference resource the legacy branch of onCreate
     * loads. An absent or unknown action falls back to pref_headers_legacy.
     */
    static final String ACTION_PREFS_SHOW_INFO = "hd.dt.weather.PREFS_ONE";
    static final String ACTION_PREFS_WIDGETS = "hd.dt.weather.PREFS_TWO";
    static final String ACTION_PREFS_NOTIFICATION = "hd.dt.weather.PREFS_THREE";
    static final String ACTION_PREFS_UPDATE = "hd.dt.weather.PREFS_FOUR";
    static final String ACTION_PREFS_ANIMATION = "hd.dt.weather.PREFS_FIVE";
    static final String ACTION_PREFS_ABOUT = "hd.dt.weather.PREFS_SIX";

    // reflection object loadHeadersFromResource
    protected Method mLoadHeaders = null;
    // reflection object hasHeaders
    protected Method mHasHeaders = null;

    // get app version
    static String getVersionName( Context ctx ) {
        // Reads versionName from this package's own PackageInfo. If the package lookup fails, it
        // returns "0".
        PackageManager packageManager = ctx.getPackageManager();
        String version = "0";
        try {
            PackageInfo pInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        return version;
    }

    // get preferences
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Ignores the requested name and mode, so every call through this activity opens the
        // private "dt_weather" file.
        return super.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
    }

    // check preferences version
    public boolean isNewV11Prefs() {
        // Both reflected methods must have been found in onCreate, or the legacy path is used. A
        // failure while invoking the method also yields false.
        if (mHasHeaders != null && mLoadHeaders != null) {
            try {
                // hasHeaders returns a boolean, which invoke hands back boxed as a Boolean.
                return (Boolean)mHasHeaders.invoke(this);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) { }
            return false;
        }
        return false;
    }

    /**
     * Fills the header list from R.xml.pref_headers through the reflected loader. If the loader is
     * null or the call fails, the exception is swallowed and no headers are added.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        try {
            mLoadHeaders.invoke(this, R.xml.pref_headers, target);
        } catch (Exception e) { }
    }

    // create prefs
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The name and mode given here are replaced by the getSharedPreferences override, so this
        // always opens "dt_weather".
        mPreferences = getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
        mCtx = this;
        // filter sdk version
        try {
            // Looked up before super.onCreate, because PreferenceActivity.onCreate calls
            // onBuildHeaders, which needs mLoadHeaders. A NoSuchMethodException leaves the field
            // null, which sends onCreate down the legacy branch.
            mLoadHeaders = getClass().getMethod("loadHeadersFromResource",
                    new Class[]{Integer.TYPE, List.class});
            mHasHeaders = getClass().getMethod("hasHeaders");
        } catch (NoSuchMethodException e) { }
        super.onCreate(savedInstanceState);

        // legacy prefs
        if (!isNewV11Prefs()) {
            // Legacy path: the action of the launching intent picks exactly one preference screen.
            String action = getIntent().getAction();

            // show prefs screen for action
            if (action != null && action.equals(ACTION_PREFS_SHOW_INFO)) {
                addPreferencesFromResource(R.xml.pref_show_info);

            } else if (action != null && action.equals(ACTION_PREFS_WIDGETS)) {
                addPreferencesFromResource(R.xml.pref_widgets);

            } else if (action != null && action.equals(ACTION_PREFS_NOTIFICATION))  {
                addPreferencesFromResource(R.xml.pref_notification);

                // set list summary to entries
                ListPreference color = (ListPreference) findPreference("temp_color_notification");
                // Summaries start as the label of the selected entry; onSharedPreferenceChanged
                // keeps them current after each change.
                color.setSummary(color.getEntry());
                ListPreference type = (ListPreference) findPreference("notification_type");
                type.setSummary(type.getEntry());

            } else if (action != null && action.equals(ACTION_PREFS_UPDATE)) {
                addPreferencesFromResource(R.xml.pref_update);

                // set list summary to entries
                ListPreference interval = (ListPreference) findPreference("update_interval");
                interval.setSummary(interval.getEntry());

                // set time interval quiet hour
                TimeRangePreference quietHoursTimeRange = (TimeRangePreference) findPreference("quiet_hours_timerange");
                // Seeds the range widget from the stored quiet_hours_start and quiet_hours_end,
                // each defaulting to 0 when unset.
                quietHoursTimeRange.setStartTime(mPreferences.getInt("quiet_hours_start", 0));
                quietHoursTimeRange.setEndTime(mPreferences.getInt("quiet_hours_end", 0));

            } else if (action != null && action.equals(ACTION_PREFS_ANIMATION)) {
                addPreferencesFromResource(R.xml.pref_animation);

            } else if (action != null && action.equals(ACTION_PREFS_ABOUT)) {
                addPreferencesFromResource(R.xml.pref_about);

                // set version
                Preference version = findPreference("version");
                // Taps on the version entry go to onPreferenceClick, which starts a version check.
                version.setSummary(getVersionName(this));
                version.setOnPreferenceClickListener(this);
            } else
                addPreferencesFromResource(R.xml.pref_headers_legacy);

        } else {
            // set footer
            try {
                // Header path: a version footer goes under the header list. Any exception here
                // leaves the list without a footer.
                if (hasHeaders()) {
                    // add footer view to PreferenceActivity
                    TextView footer = new TextView(this);
                    // For a versionName of "1.2", the footer text starts with "v1.2".
                    String version = getVersionName(getApplicationContext());
                    // version + copyright line
                    String about = "v" + version + "\nCopyright \u00A9 2013 Acme, All Rights Reserved\n";
                    footer.setText(about);
                    footer.setGravity(Gravity.CENTER_HORIZONTAL);

                    setListFooter(footer); // add footer to PreferenceActivity
                }
            } catch (Exception e) {
            }
        }
    }

    // stop listening for preference changes
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so change callbacks arrive only while the
        // activity is in the foreground.
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    // version preference click
    @Override
    public boolean onPreferenceClick(Preference pref) {
        // Wired only to the version entry in the shown code. The true argument is passed unchanged
        // to VersionChecker, and returning true marks the click as handled.
        new VersionChecker(mCtx, true);
        return true;
    }

    // listen for preference changes
    @Override
    protected void onResume() {
        super.onResume();
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Runs for each key written to "dt_weather" while the activity is resumed. findPreference
     * returns null for keys not on the current screen, and such keys then fail every instanceof
     * test below.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // update preferences changed flag
        Editor edit = mPreferences.edit();
        // Sets preferences_changed to true whatever key changed. This commit can itself notify
        // listeners when the flag was previously false.
        edit.putBoolean("preferences_changed", true);
        edit.commit();

        Preference pref = findPreference(key);

        // display options
        if (key.equals("show_temp_symbol") || key.equals("show_weather_icons") ||
                key.equals("show_short_description")) {

            // update widgets
            if (pref instanceof CheckBoxPreference && key.equals("show_temp_symbol")) {
                // Only show_temp_symbol both broadcasts a widget font update and restarts
                // NotificationService. The other two display keys do nothing in this block.
                Intent fontUpdate = new Intent("hd.dt.weather.widget.FONT_UPDATE");
                mCtx.sendBroadcast(fontUpdate);
                // update notification
                Intent notifyIntent = new Intent(mCtx, NotificationService.class);
                mCtx.startService(notifyIntent);
            }
        }

        // widget font
        if (pref instanceof CheckBoxPreference && key.equals("widget_4x2_custom_font")) {
            // Turning custom fonts off resets all seven widget_4x2 font sizes to fixed defaults
            // before the widgets are told to redraw.
            CheckBoxPreference checkBox = (CheckBoxPreference) pref;

            // reset custom font to defaults
            if (!checkBox.isChecked()) {
                // For example, after unchecking, widget_4x2_clock_font reads back 44 whatever
                // value its seek bar had stored.
                Editor fontDefaults = sharedPreferences.edit();
                fontDefaults.putInt("widget_4x2_city_font", 14);
                fontDefaults.putInt("widget_4x2_date_font", 12);

                fontDefaults.putInt("widget_4x2_clock_font", 44);
                fontDefaults.putInt("widget_4x2_desc_font", 22);
                fontDefaults.putInt("widget_4x2_temp_font", 38);
                fontDefaults.putInt("widget_4x2_feel_font", 14);
                fontDefaults.putInt("widget_4x2_wind_font", 14);
                fontDefaults.commit();
            }
            // update widgets
            sendBroadcast(new Intent("hd.dt.weather.widget.FONT_UPDATE"));

            // Relaunches this activity with its own intent and no animation, so every
            // SeekBarPreference is rebuilt and re-reads widget_4x2_custom_font to enable or
            // disable its bar.
            Intent i = getIntent(); // reload activity prefs
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            startActivity(i);

        } else if (pref instanceof ListPreference) {
            // update widgets
            sendBroadcast(new Intent("hd.dt.weather.widget.FONT_UPDATE"));
        }
        // update widgets
        else sendBroadcast(new Intent("hd.dt.weather.widget.FONT_UPDATE"));

        // For notification keys, a list change also refreshes its summary and resets
        // notification_timestamp to 0 through the Preferences singleton before NotificationService
        // is started. A checkbox change only starts the service.
        if (key.equals("weather_notification") || key.equals("notification_type") ||
                key.equals("white_text_notification") || key.equals("temp_color_notification")) {

            // refresh notification service
            if (pref instanceof ListPreference) {
                Preferences prefs = Preferences.getInstance(mCtx);
                pref.setSummary(((ListPreference) pref).getEntry());
                prefs.setPreference("notification_timestamp", 0L);

                // notification
                Intent intent = new Intent(mCtx, NotificationService.class);
                mCtx.startService(intent);

            } else if (pref instanceof CheckBoxPreference) {
                // notification
                Intent intent = new Intent(mCtx, NotificationService.class);
                mCtx.startService(intent);
            }
        }

        // update interval list
        if (pref instanceof ListPreference && key.equals("update_interval")) {
            // Shows the new interval label, then has CentralReceiver schedule the next update with
            // the new setting.
            pref.setSummary(((ListPreference) pref).getEntry()); // set list summary
            CentralReceiver.scheduleNextUpdate(mCtx);
        } else if (pref instanceof CheckBoxPreference) {
            CheckBoxPreference checkBox = (CheckBoxPreference) pref;
            // Only update_autoupdate reaches the alarm logic: checking it schedules the next
            // update, and unchecking it cancels the alarms. Other checkbox keys have no effect
            // here.
            boolean autoupdate = key.equals("update_autoupdate");

            if (autoupdate) // update widget interval
                if (checkBox.isChecked()) CentralReceiver.scheduleNextUpdate(mCtx);
                else CentralReceiver.cancelAlarms(mCtx);
        }
    }

    // start Flurry session
    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session opens in onStart and closes in onStop, so it covers the time the
        // activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    // end Flurry session
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Header-mode about screen. It reads the version through the static mCtx set by the activity,
     * and it handles the version tap itself using its host activity.
     */
    public static class AboutFragment extends PreferenceFragment
            implements OnPreferenceClickListener
    {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_about);

            // set version
            Preference version = findPreference("version");
            version.setSummary(PreferencesActivity.getVersionName(PreferencesActivity.mCtx));
            version.setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference pref)
        {
            new VersionChecker(getActivity(), true);
            return true;
        }
    }

    /**
     * Loads only the animation screen and registers no change listener of its own.
     */
    public static class AnimationFragment extends PreferenceFragment
    {
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_animation);
        }
    }

    /**
     * Header-mode notification screen that mirrors the activity's notification branch. It listens
     * only between onResume and onPause.
     */
    public static class NotificationFragment extends PreferenceFragment
                                        implements OnSharedPreferenceChangeListener
    {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);

            // set list summary to entries
            ListPreference color = (ListPreference) findPreference("temp_color_notification");
            color.setSummary(color.getEntry());
            ListPreference type = (ListPreference) findPreference("notification_type");
            type.setSummary(type.getEntry());
        }

        @Override
        public void onPause()
        {
            super.onPause();
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Any list or checkbox change on this screen restarts NotificationService. A list
            // change also refreshes its summary and zeroes notification_timestamp first.
            Preference pref = findPreference(key);
            // refresh notification service
            if (pref instanceof ListPreference) {
                Preferences prefs = Preferences.getInstance(mCtx);
                pref.setSummary(((ListPreference) pref).getEntry());
                prefs.setPreference("notification_timestamp", 0L);

                // notification
                Intent intent = new Intent(mCtx, NotificationService.class);
                mCtx.startService(intent);

            } else if (pref instanceof CheckBoxPreference) {
                // notification
                Intent intent = new Intent(mCtx, NotificationService.class);
                mCtx.startService(intent);
            }
        }
    }

    /**
     * Header-mode display screen. It refreshes the summary of any list that changes, and for
     * show_temp_symbol it also broadcasts a widget update and restarts the notification service.
     */
    public static class ShowInfoFragment extends PreferenceFragment
                                        implements OnSharedPreferenceChangeListener
    {
        @Override
        public void onCreate( Bundle savedInstanceState )
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_show_info);
        }

        @Override
        public void onPause()
        {
            super.onPause();
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // update fields
            Preference pref = findPreference(key);
            // Only list preferences get their summary refreshed; checkbox summaries are left as
            // they are.
            if (pref instanceof ListPreference)
                pref.setSummary(((ListPreference)pref).getEntry());

            // display options
            if (key.equals("show_temp_symbol") || key.equals("show_weather_icons") ||
                    key.equals("show_short_description")) {

                // update widgets
                if (pref instanceof CheckBoxPreference && key.equals("show_temp_symbol")) {
                    Intent fontUpdate = new Intent( "hd.dt.weather.widget.FONT_UPDATE" );
                    mCtx.sendBroadcast(fontUpdate);
                    // update notification
                    Intent notifyIntent = new Intent(mCtx, NotificationService.class);
                    mCtx.startService(notifyIntent);
                }
            }
        }
    }

    public static class UpdateFragment extends PreferenceFragment
                                implements OnSharedPreferenceChangeListener
    {
        /**
         * Kept as a field once found; it is seeded with the stored quiet-hours start and end, each
         * defaulting to 0.
         */
        private TimeRangePreference mQuietHoursTimeRange;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_update);

            // set list summary to entries
            ListPreference interval = (ListPreference) findPreference("update_interval");
            interval.setSummary(interval.getEntry());

            // set time interval quiet hour
            mQuietHoursTimeRange = (TimeRangePreference) findPreference("quiet_hours_timerange");
            mQuietHoursTimeRange.setStartTime(mPreferences.getInt("quiet_hours_start", 0));
            mQuietHoursTimeRange.setEndTime(mPreferences.getInt("quiet_hours_end", 0));
        }

        @Override
        public void onPause()
        {
            super.onPause();
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            Preference pref = findPreference(key);
            // update interval list
            if (pref instanceof ListPreference) {
                pref.setSummary(((ListPreference) pref).getEntry()); // set list summary
                CentralReceiver.scheduleNextUpdate(mCtx);

            } else if (pref instanceof CheckBoxPreference) {
                CheckBoxPreference checkBox = (CheckBoxPreference) pref;
                boolean autoupdate = key.equals("update_autoupdate");

                // Checking update_autoupdate schedules the next update, and unchecking it cancels
                // the alarms.
                if (autoupdate) // update widget interval
                    if (checkBox.isChecked()) CentralReceiver.scheduleNextUpdate(mCtx);
                    else CentralReceiver.cancelAlarms(mCtx);
            }
        }
    }

    /**
     * Header-mode widget screen with the same font handling as the activity, but it uses its host
     * activity as the context.
     */
    public static class WidgetsFragment extends PreferenceFragment
                                    implements OnSharedPreferenceChangeListener
    {
        @Override
        public void onCreate( Bundle savedInstanceState )
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_widgets);
        }

        @Override
        public void onPause()
        {
            super.onPause();
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume()
        {
            super.onResume();
            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            Preference pref = findPreference(key);
            Context ctx = getActivity();
            // widget font
            if (pref instanceof CheckBoxPreference && key.equals("widget_4x2_custom_font")) {
                CheckBoxPreference checkBox = (CheckBoxPreference) pref;

                // reset custom font to defaults
                if (!checkBox.isChecked()) {
                    Editor fontDefaults = sharedPreferences.edit();
                    fontDefaults.putInt("widget_4x2_city_font", 14);
                    fontDefaults.putInt("widget_4x2_date_font", 12);

                    fontDefaults.putInt("widget_4x2_clock_font", 44);
                    fontDefaults.putInt("widget_4x2_desc_font", 22);
                    fontDefaults.putInt("widget_4x2_temp_font", 38);
                    fontDefaults.putInt("widget_4x2_feel_font", 14);
                    fontDefaults.putInt("widget_4x2_wind_font", 14);
                    fontDefaults.commit();
                }
                // update widgets
                ctx.sendBroadcast(new Intent("hd.dt.weather.widget.FONT_UPDATE"));

                // Relaunches the host activity with its own intent and no animation, so each seek
                // bar is rebuilt and re-reads the custom font flag.
                Intent i = getActivity().getIntent(); // reload activity prefs
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().finish();
                startActivity(i);
            } else if (pref instanceof ListPreference) {
                // update widgets
                ctx.sendBroadcast(new Intent("hd.dt.weather.widget.FONT_UPDATE"));
            }
            // update widgets
            else ctx.sendBroadcast(new Intent("hd.dt.weather.widget.FONT_UPDATE"));
        }
    }
}
