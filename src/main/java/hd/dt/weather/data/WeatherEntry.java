/*
 * Holds one weather record as strings, covering observation fields such as station, wind and
 * pressure and forecast fields such as min and max temperature. Fields start as the "-"
 * placeholder. Setters store a null as the placeholder, except wind direction, which stores an
 * empty string. This lets display code concatenate values without null checks. getPressureMmHg is
 * the only derived value, computed from the stored pressure string on each call.
 */
package hd.dt.weather.data;

public final class WeatherEntry {

    /**
     * The default for every string field and the value that setters store in place of null. It is
     * public and not final.
     */
    public static String placeholder = "-";
    /**
     * Sentinel that getPressureMmHg uses to signal that parsing failed.
     */
    public int missingValue = -9999;

    private String station = placeholder;
    private String distance = placeholder;

    private String temperature = placeholder;
    private String feelsLike = placeholder;

    private String symbol = placeholder;
    private String windDirection = placeholder;
    private String windSpeed = placeholder;

    private String pressure = placeholder;
    private String humidity = placeholder;
    private String visibility = placeholder;

    private String date = placeholder;

    private String maxTemp = placeholder;
    private String minTemp = placeholder;

    private String spare1 = placeholder;
    private String spare2 = placeholder;
    private String spare3 = placeholder;

    /**
     * Set by WeatherParser to the time the parse started, shared by every entry from one parse.
     */
    private long timestamp = 0;

    public final String getStation() {
        return station;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setStation(String station) {
        this.station = station == null ? placeholder : station;
    }

    public final String getDate() {
        return date;
    }

    public final void setDistance(String distance) {
        this.distance = distance == null ? placeholder : distance;
    }

    public final String getTemperature() {
        return temperature;
    }

    public final void setTemperature(String temperature) {
        this.temperature = temperature == null ? placeholder : temperature;
    }

    public final String getFeelsLike() {
        return feelsLike;
    }

    public final void setFeelsLike(String feelsLike) {
        this.feelsLike = feelsLike == null ? placeholder : feelsLike;
    }

    public final String getSymbol() {
        return symbol;
    }

    public final void setSymbol(String symbol) {
        this.symbol = symbol == null ? placeholder : symbol;
    }

    public final String getWindDirection() {
        return windDirection;
    }

    public final void setWindDirection(String windDirection) {
        // A null wind direction is stored as an empty string rather than "-", unlike the other
        // fields.
        this.windDirection = windDirection == null ? "" : windDirection;
    }

    public final String getWindSpeed() {
        return windSpeed;
    }

    public final void setWindSpeed(String windSpeed) {
        this.windSpeed = windSpeed == null ? placeholder : windSpeed;
    }

    public final String getPressure() {
        return pressure;
    }

    public final void setPressure(String pressure) {
        this.pressure = pressure == null ? placeholder : pressure;
    }

    public final String getPressureMmHg() {

        // Stays at the sentinel when parsing throws, for example with the "-" placeholder.
        int mmHg = missingValue;

        try {
            // Scales the parsed pressure by 0.75 and rounds. For example, "1013" gives 759.75,
            // which rounds to 760.
            mmHg = (int)Math.round((Float.parseFloat(pressure)) * 0.75);
        }
        catch(Exception e) {
        }

        // The sentinel is turned into an empty string, so callers append the result directly.
        return mmHg == missingValue ? "" : Integer.toString(mmHg);
    }

    public final void setHumidity(String humidity) {
        this.humidity = humidity == null ? placeholder : humidity;
    }

    public final String getHumidity() {
        return humidity;
    }

    public final void setVisibility(String visibility) {
        this.visibility = visibility == null ? placeholder : visibility;
    }

    public final String getVisibility() {
        return visibility;
    }

    public final void setDate(String date) {
        this.date = date == null ? placeholder : date;
    }

    public final String getMaxTemp() {
        return maxTemp;
    }

    public final void setMaxTemp(String maxTemp) {
        this.maxTemp = maxTemp == null ? placeholder : maxTemp;
    }

    public final String getMinTemp() {
        return minTemp;
    }

    public final void setMinTemp(String minTemp) {
        this.minTemp = minTemp == null ? placeholder : minTemp;
    }
}
