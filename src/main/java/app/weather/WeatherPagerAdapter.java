/*
 * Supplies one ViewPager page per city in the weathers list, each filled from that city's
 * forecasts. Entry 0 supplies the current conditions, and entries 1 to 3 fill three next-day texts
 * and their icons. Tapping a next-day text opens a popup through the click listeners, which read
 * weathers and context from this adapter at click time. getItemPosition returns POSITION_NONE, so
 * setWeathers followed by notifyDataSetChanged rebuilds every page from the new list. User
 * preferences decide which detail rows and whether icons are shown.
 */
package app.weather;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hd.dt.weather.data.WeatherEntry;
import hd.dt.weather.data2.CityWeather;
import hd.dt.weather.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class WeatherPagerAdapter extends PagerAdapter {
    /**
     * Package-private, so the click listeners can read the list by page position. Elements are
     * cast to CityWeather.
     */
    List weathers;
    /**
     * Shared with the listeners for string resources, preferences and system services.
     */
    Context context;

    private LayoutInflater inflater;

    public WeatherPagerAdapter(Context context, List weathers) {
        this.context = context;
        this.weathers = weathers;
    }

    /**
     * Overwritten by every instantiateItem call, so it holds only the most recently built page's
     * forecasts. The listeners do not use it.
     */
    private List<WeatherEntry> forecasts = null;

    @Override
    public final int getCount() {
        return weathers.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public final Object instantiateItem(View container, int position) {
        inflater = (LayoutInflater)container.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; the view is attached by the addView call at the end of this
        // method.
        View v = inflater.inflate(R.layout.listitem_weather_main, null);

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.linear_layout);
        layout.setBackgroundColor(android.graphics.Color.TRANSPARENT);

        // TextViews-Setup
        TextView txtCond = (TextView) v.findViewById(R.id.listitem_weather_cycle_now_txt_1);
        TextView txtTemp = (TextView) v.findViewById(R.id.listitem_weather_cycle_now_txt_2);
        TextView txtFeel = (TextView) v.findViewById(R.id.listitem_weather_cycle_now_txt_3);
        TextView txtWind = (TextView) v.findViewById(R.id.listitem_weather_cycle_now_txt_4);
        TextView txtHumi = (TextView) v.findViewById(R.id.listitem_weather_cycle_now_txt_5);
        TextView txtPres = (TextView) v.findViewById(R.id.listitem_weather_cycle_now_txt_6);
        TextView txtVisi = (TextView) v.findViewById(R.id.listitem_weather_cycle_now_txt_7);

        TextView txtDay1 = (TextView) v.findViewById(R.id.listitem_weather_cycle_next_txt_1);
        TextView txtDay2 = (TextView) v.findViewById(R.id.listitem_weather_cycle_next_txt_2);
        TextView txtDay3 = (TextView) v.findViewById(R.id.listitem_weather_cycle_next_txt_3);

        // Dashboard-Info Popups
        txtDay1.setOnClickListener(new Day1ClickListener(this, position));
        txtDay2.setOnClickListener(new Day2ClickListener(this, position));
        txtDay3.setOnClickListener(new ItemClickListener(this, position));

        // Weather-Icons
        final ImageView img_0 = (ImageView)v.findViewById(R.id.weather_img_0);
        final ImageView img_1 = (ImageView)v.findViewById(R.id.weather_img_1);
        final ImageView img_2 = (ImageView)v.findViewById(R.id.weather_img_2);
        final ImageView img_3 = (ImageView)v.findViewById(R.id.weather_img_3);

        // Apply Preferences
        txtFeel.setVisibility(Preferences.isShowMainFeel(context) ? View.VISIBLE : View.GONE);
        txtWind.setVisibility(Preferences.isShowMainWind(context) ? View.VISIBLE : View.GONE);
        txtHumi.setVisibility(Preferences.isShowMainHumid(context) ? View.VISIBLE : View.GONE);
        txtPres.setVisibility(Preferences.isShowMainPress(context) ? View.VISIBLE : View.GONE);
        txtVisi.setVisibility(Preferences.isShowMainVisib(context) ? View.VISIBLE : View.GONE);

        // When there are no cities or no forecasts, the texts keep their layout defaults and the
        // icons are left untouched.
        if (weathers.size() > 0) {

            // Weather Forecasts
            forecasts = ((CityWeather) weathers.get(position)).forecasts;

            if (forecasts.size() > 0) {

                // Get info from current forecast
                txtCond.setText(WeatherUtils.getWeatherDescription(context, forecasts.get(0).getSymbol()));
                txtTemp.setText(forecasts.get(0).getTemperature()
                        + WeatherUtils.getTemperatureUnit(context));
                txtFeel.setText(context.getResources().getString(R.string.weather_feel)
                        + forecasts.get(0).getFeelsLike()
                        + WeatherUtils.getTemperatureUnit(context));

                txtWind.setText(context.getResources().getString(R.string.weather_wind)
                        + WeatherUtils.getWindDirection(context, forecasts.get(0).getWindDirection())
                        + ", " + forecasts.get(0).getWindSpeed()
                        + context.getResources().getString(R.string.weather_wind_measure));
                txtHumi.setText(context.getResources().getString(R.string.weather_humidity)
                        + forecasts.get(0).getHumidity() + "%");
                // getPressureMmHg returns an empty string for an unparsable pressure, so the row
                // then shows only the label and unit.
                txtPres.setText(context.getResources().getString(R.string.weather_pressure)
                        + forecasts.get(0).getPressureMmHg()
                        + context.getResources().getString(R.string.weather_pressure_measure));
                txtVisi.setText(context.getResources().getString(R.string.weather_visibility)
                        + forecasts.get(0).getVisibility()
                        + context.getResources().getString(R.string.weather_visibility_measure));

                // Description of each forecast
                List<String> descriptions = new ArrayList<String>();
                // A description is built for every forecast, but only indices 1 to 3 are read
                // below.
                for (int i = 0; i < forecasts.size(); i++) {
                    if (Preferences.isShowShortDesc(context)) {
                        // When the short-description preference is on, the description is passed
                        // through capitalizeWords.
                        descriptions.add(WeatherUtils.capitalizeWords(WeatherUtils.getWeatherDescription(context, forecasts.get(i).getSymbol())));
                    } else {
                        descriptions.add(WeatherUtils.getWeatherDescription(context, forecasts.get(i).getSymbol()));
                    }
                }

                try {
                    // Each day text holds an uppercased short date, a description line only when
                    // icons are off (the icon stands in for it), and "min/max" with units.
                    txtDay1.setText(WeatherUtils.formatDate("d MMM, EEE", forecasts.get(1).getDate()).toUpperCase(Locale.ENGLISH)
                            + "\n"
                            + (Preferences.isShowWeatherIcons(context) ? "" : descriptions.get(1) + "\n")
                            + forecasts.get(1).getMinTemp() + WeatherUtils.getTemperatureUnit(context)
                            + "/" + forecasts.get(1).getMaxTemp() + WeatherUtils.getTemperatureUnit(context));
                    txtDay2.setText(WeatherUtils.formatDate("d MMM, EEE", forecasts.get(2).getDate()).toUpperCase(Locale.ENGLISH)
                            + "\n"
                            + (Preferences.isShowWeatherIcons(context) ? "" : descriptions.get(2) + "\n")
                            + forecasts.get(2).getMinTemp() + WeatherUtils.getTemperatureUnit(context)
                            + "/" + forecasts.get(2).getMaxTemp() + WeatherUtils.getTemperatureUnit(context));
                    txtDay3.setText(WeatherUtils.formatDate("d MMM, EEE", forecasts.get(3).getDate()).toUpperCase(Locale.ENGLISH)
                            + "\n"
                            + (Preferences.isShowWeatherIcons(context) ? "" : descriptions.get(3) + "\n")
                            + forecasts.get(3).getMinTemp() + WeatherUtils.getTemperatureUnit(context)
                            + "/" + forecasts.get(3).getMaxTemp() + WeatherUtils.getTemperatureUnit(context));
                } catch (Exception e) {
                } // fewer forecast days than shown

                // Weather Icon
                if (Preferences.isShowWeatherIcons(context)) {
                    img_0.setVisibility(View.VISIBLE);
                    img_1.setVisibility(View.VISIBLE);
                    img_2.setVisibility(View.VISIBLE);
                    img_3.setVisibility(View.VISIBLE);


                    try {
                        img_0.setImageResource(WeatherUtils.getWeatherIcon(context, forecasts.get(0).getSymbol(), true));
                        img_1.setImageResource(WeatherUtils.getWeatherIcon(context, forecasts.get(1).getSymbol(), true));
                        img_2.setImageResource(WeatherUtils.getWeatherIcon(context, forecasts.get(2).getSymbol(), true));
                        // As with the texts, a short list stops at the first missing index.
                        // Earlier icons stay set, and later ones stay visible with their layout
                        // image.
                        img_3.setImageResource(WeatherUtils.getWeatherIcon(context, forecasts.get(3).getSymbol(), true));
                    }
                    catch (Exception e) {
                    }  // fewer forecast days than shown

                } else {
                    img_0.setVisibility(View.GONE);
                    img_1.setVisibility(View.GONE);
                    img_2.setVisibility(View.GONE);
                    img_3.setVisibility(View.GONE);
                }

            }

        }

        ((ViewPager)container).addView(v,0);

        return v;
    }

    /**
     * Shows the popup of forecast entry for the page at position, as the day 1 and day 2 texts do.
     */
    public final void showDetailedForecast(View view, int position, int entry) {
        // Reuses the popup code of the day texts for any entry index. The passed view only anchors
        // the popup through its root view.
        new Day1ClickListener(this, position, entry).onClick(view);
    }

    @Override
    public final void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    public final void setWeathers(List weathers) {
        this.weathers = weathers;
        // Combined with POSITION_NONE, this drops every existing page and rebuilds each one from
        // the new list.
        notifyDataSetChanged();
    }

    @Override
    public final int getItemPosition(Object object) {
        // Reporting every page as gone forces a full rebuild on each data change, instead of
        // keeping pages built from the old list.
        return POSITION_NONE;
    }
}
