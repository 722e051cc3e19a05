package app.weather;

import android.support.v4.view.as;

import hd.dt.weather.data.WeatherEntry;
import hd.dt.weather.data2.CityWeather;

import java.util.Locale;

final class PageChangeListener implements as {
    final ActivityWeatherRoot activity;

    PageChangeListener(ActivityWeatherRoot activity) {
        this.activity = activity;
    }

    @Override
    public final void a(int newPosition) {
        // Update the corresponding top-level fields
        String cityName;
        String dateTime;
        String forecastDate;
        boolean hasWeatherData;

        activity.pendingRefresh = true;
        activity.pageIndex = newPosition;
        hasWeatherData = !activity.pagerAdapter.cityWeathers.isEmpty()
                && !((CityWeather) activity.pagerAdapter.cityWeathers.get(newPosition)).forecasts.isEmpty();


        if (hasWeatherData) {

            cityName = ((CityWeather) activity.pagerAdapter.cityWeathers.get(newPosition)).location.id;
        } else {
            cityName = activity.resources.getString(R.string.weather_no_city);
        }

        activity.cycleTitle.setText(cityName);

        if (hasWeatherData) {
            activity.cycleTitle.setCompoundDrawablesWithIntrinsicBounds(
                    activity.provider.isHomeCity(((CityWeather) activity.pagerAdapter.cityWeathers.get(newPosition)).location.id)
                            ? activity.resources.getDrawable(R.drawable.icon_home) : null,
                    null, null, null);
        }

        String countryName;
        countryName = (hasWeatherData) ? WeatherUtils.getCountryName(activity.context, ((CityWeather) activity.pagerAdapter.cityWeathers.get(newPosition)).location.latitude) : "";
        activity.cycleCountry.setText(countryName);

        if (hasWeatherData) {
            forecastDate = ((WeatherEntry) ((CityWeather) activity.pagerAdapter.cityWeathers.get(newPosition)).forecasts.get(0)).getDate();
        } else {
            forecastDate = "";
        }

        dateTime = WeatherUtils.formatDate("kk:mm", forecastDate);
        activity.updateTime.setText(dateTime);
        activity.updateDate.setText(WeatherUtils.formatDate("d MMM, EEE", forecastDate).toUpperCase(Locale.ENGLISH));

        if (hasWeatherData) {
            activity.refreshPages(newPosition);

        } else {
            // Fall back to the default background
            activity.backgroundView.setBackgroundResource(R.drawable.app_main_bg);
            activity.maskView.setBackgroundResource(R.drawable.app_main_bg);
        }
    }

    @Override
    public final void a(int position, float offset, int offsetPixels) {

    }

    @Override
    public final void b(int state) {
        switch (state) {
            case 0: // scrolling has stopped
                if (activity.pendingRefresh) {
                    activity.pageIndicator.a();
                    activity.pendingRefresh = false;
                }
                break;
        }
    }
}
