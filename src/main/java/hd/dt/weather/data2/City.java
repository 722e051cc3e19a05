package hd.dt.weather.data2;

/**
 * Represents a city, with it's geographical location.
 */
public final class City
{
    /**
     * City name.
     */
    public String name;
    /**
     * Additional information; empty by default.
     */
    private String extra;
    /**
     * City latitude.
     */
    private float latitude;
    /**
     * City longitude.
     */
    private float longitude;
    /**
     * To which region this city belongs.
     */
    public String region;
    /**
     * The isGPS flag stored with the city; 0 for a city picked in the search.
     */
    public int isGps;

    /**
     * Coordinates are stored as given, with no range check, and cannot be changed after
     * construction.
     */
    public City(String name, float latitude, float longitude, String region, int isGps)
    {
        this.name = name;
        // extra always starts empty rather than null.
        this.extra = "";
        this.latitude = latitude;
        this.longitude = longitude;
        this.region = region;
        this.isGps = isGps;
    }

    /**
     * Gets the city latitude.
     *
     * @return A value representing latitude.
     */
    public final float getLatitude()
    {
        return latitude;
    }

    /**
     * Gets the city longitude.
     *
     * @return A value representing longitude.
     */
    public final float getLongitude()
    {
        return longitude;
    }

    /**
     * Gets the string representing this instance, which is the city name.
     *
     * @return A string representing this instance.
     */
    @Override
    public final String toString()
    {
        // Returns name unchanged, so it is null when the city was built with a null name.
        return name;
    }
}
