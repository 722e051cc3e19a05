/*
 * Keeps the header of the weather screen in step with the pager. On each page selection it shows
 * that page's city name, home icon, country, forecast time and date, and background. It also sets
 * pendingRefresh, which onPageScrollStateChanged clears once scrolling comes to rest, so the page
 * indicator is refreshed a single time per change rather than during the scroll.
 */
package app.weather;

import android.support.v4.view.ViewPager;

import hd.dt.weather.data.WeatherEntry;
import hd.dt.weather.data2.CityWeather;

import java.util.Locale;

final class PageChangeListener implements ViewPager.OnPageChangeListener {
    final ActivityWeatherRoot activity;

    PageChangeListener(ActivityWeatherRoot activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageSelected(int newPosition) {
        // Update the corresponding top-level fields
        String cityName;
        String dateTime;
        String forecastDate;
        boolean hasWeatherData;

        activity.pendingRefresh = true;
        activity.pageIndex = newPosition;
        // A page has data only when the pager holds weathers and that page's forecast list is not
        // empty; newPosition must then be a valid index into weathers.
        hasWeatherData = !activity.pagerAdapter.weathers.isEmpty()
                && !((CityWeather) activity.pagerAdapter.weathers.get(newPosition)).forecasts.isEmpty();


        if (hasWeatherData) {

            cityName = ((CityWeather) activity.pagerAdapter.weathers.get(newPosition)).city.name;
        } else {
            cityName = activity.resources.getString(R.string.weather_no_city);
        }

        activity.cycleTitle.setText(cityName);

        // The icon is only touched when there is data, so on an empty page the previous drawable
        // stays in place.
        if (hasWeatherData) {
            activity.cycleTitle.setCompoundDrawablesWithIntrinsicBounds(
                    activity.provider.isHomeCity(((CityWeather) activity.pagerAdapter.weathers.get(newPosition)).city.name)
                            ? activity.resources.getDrawable(R.drawable.icon_home) : null,
                    null, null, null);
        }

        String countryName;
        countryName = (hasWeatherData) ? WeatherUtils.getCountryName(activity.context, ((CityWeather) activity.pagerAdapter.weathers.get(newPosition)).city.region) : "";
        activity.cycleCountry.setText(countryName);

        if (hasWeatherData) {
            // The first forecast's date supplies both the time line and the date line; with no
            // data an empty string is formatted instead.
            forecastDate = ((WeatherEntry) ((CityWeather) activity.pagerAdapter.weathers.get(newPosition)).forecasts.get(0)).getDate();
        } else {
            forecastDate = "";
        }

        dateTime = WeatherUtils.formatDate("kk:mm", forecastDate);
        activity.updateTime.setText(dateTime);
        // A fixed English locale keeps upper-casing the same on every device, whatever its
        // language.
        activity.updateDate.setText(WeatherUtils.formatDate("d MMM, EEE", forecastDate).toUpperCase(Locale.ENGLISH));

        if (hasWeatherData) {
            activity.animateBackground(newPosition);

        } else {
            // Fall back to the default background
            activity.backgroundView.setBackgroundResource(R.drawable.app_main_bg);
            activity.maskView.setBackgroundResource(R.drawable.app_main_bg);
        }
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {

    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                if (activity.pendingRefresh) {
                    activity.pageIndicator.refresh();
                    activity.pendingRefresh = false;
                }
                break;
        }
    }
}
