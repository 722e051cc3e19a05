package hd.dt.weather.data2;

import java.util.List;

/**
 * Holds the weather and city data.
 */
public final class CityWeather
{
    //~ Instance fields ----------------------------------------------------------------------------

    /**
     * City for which to obtain the weather information.
     */
    public City city;
    /**
     * The weather forecasts for the city.
     */
    public List forecasts;

    //~ Constructors -----------------------------------------------------------------------------------------------

    /**
     * Creates a new instance of CityWeather class.
     *
     * @param city The city which held weather data.
     * @param forecasts The forecast data.
     */
    public CityWeather(City city, List forecasts)
    {
        // Both arguments are kept by reference, so later changes the caller makes to the list show
        // here.
        this.city = city;
        this.forecasts = forecasts;
    }
}
