/*
 * Reads and writes cities and their forecasts through the content resolver, using URIs under the
 * hd.dt.weather authority instead of opening the database. Constructing an instance stores the
 * Context in a static field that every static method uses, so one constructor call must come
 * first. A city is identified by its location name: addCity replaces any row with that name,
 * saveForecasts replaces the weather rows whose station is that name, and the home city carries
 * isHome 1. Lists come back in _id order, which is insertion order, and each call runs its own
 * queries.
 */
package hd.dt.weather.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.weather.WeatherUtils;
import hd.dt.weather.data2.City;
import hd.dt.weather.data.WeatherEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class WeatherDataStore {
    /**
     * Collection URIs for the three tables. The provider also accepts one extra path segment as a
     * row _id.
     */
    static Uri weatherUri = Uri.parse("content://hd.dt.weather/weather");
    static Uri appWidgetUri = Uri.parse("content://hd.dt.weather/appwidgets");
    static Uri citiesUri = Uri.parse("content://hd.dt.weather/cities");

    /**
     * Null until the constructor runs; any method called before then fails with a
     * NullPointerException.
     */
    static Context context = null;

    /**
     * Projection for getForecasts. validStart, surname and url are selected but not read into
     * entries, and sunrize, sunset and rainProb are not selected.
     */
    static String[] weatherColumns = new String[]{"validStart", "station", "surname", "date", "temp", "tempHigh",
            "tempLow", "tempFeel", "weatherType", "windDir", "windSpeed", "pressure", "humidity", "visibility", "url"};
    /**
     * Projection for getCity and getCities. position, surname and isHome are fetched but not
     * passed to City.
     */
    static String[] cityColumns = new String[]{"position", "location", "surname", "lat", "lon", "countryCode",
            "isGPS", "isHome"};
    static String[] appWidgetColumns = new String[]{"lastUpdated", "location", "surname", "lat", "lon",
            "countryCode", "isGPS"};

    public WeatherDataStore(Context context) {
        WeatherDataStore.context = context;
    }

    /**
     * Returns one map per stored city, in _id order, with keys location and country. The country
     * name comes from getCountryName, which runs one extra query per city. With no cities the list
     * is empty.
     */
    public static ArrayList listCitiesWithCountry() {
        ArrayList cityNames = getCityNames();
        ArrayList countries = new ArrayList();
        ArrayList<HashMap<String, String>> citiesWithCountry = new ArrayList<>();
        if (cityNames.size() > 0) {
            int i;
            for (i = 0; i < cityNames.size(); ++i) {
                // Inserting at index i keeps countries aligned with cityNames for the pairing loop
                // below.
                countries.add(i, getCountryName((String) cityNames.get(i)));
            }
            for (i = 0; i < cityNames.size(); ++i) {
                HashMap<String, String> row = new HashMap<>();
                row.put("location", (String) cityNames.get(i));
                row.put("country", (String) countries.get(i));
                citiesWithCountry.add(row);
            }

            return citiesWithCountry;
        } else {
            return citiesWithCountry;
        }
    }

    public static void addCity(City city, int position) {
        // Deleting by name first keeps names unique. Re-adding a city also resets isHome to 0 and
        // gives it a new _id, which moves it to the end of _id-ordered lists.
        removeCity(city.name);

        String location = city.name;
        float latitude = city.getLatitude();
        float longitude = city.getLongitude();
        String countryCode = city.region;
        int isGPS = city.isGps;
        ContentValues initialValues = new ContentValues();
        initialValues.put("location", location);
        initialValues.put("lat", latitude);
        initialValues.put("lon", longitude);
        initialValues.put("position", position);
        initialValues.put("countryCode", countryCode);
        initialValues.put("isGPS", isGPS);
        // Stored as the text 0. The INTEGER affinity of isHome turns it into the integer 0, so
        // getInt and the isHome=? match with 1 still work.
        initialValues.put("isHome", "0");
        initialValues.put("surname", "");
        context.getContentResolver().insert(citiesUri, initialValues);
    }

    /**
     * Clears the flag on every stored city by name, then sets it on the given name, leaving at
     * most that one city as home. Does nothing when no city is stored; if the name is not stored,
     * every flag ends at 0.
     */
    public static void setHomeCity(String cityName) {
        int countedCities = countCities();
        if (countedCities > 0) {
            List<City> data = getCities();
            for (int i = 0; i < countedCities; i++) {
                City city = getCity(data.get(i).name);
                updateHomeFlag(city.name, 0);
            }
            updateHomeFlag(cityName, 1);
        }
    }

    private static void updateHomeFlag(String cityName, int value) {
        // Applies to every row with that location; a name with no row updates nothing.
        ContentValues cv = new ContentValues();
        cv.put("isHome", String.valueOf(value));
        context.getContentResolver().update(citiesUri, cv, "location=?", new String[]{cityName});
    }

    /**
     * Replaces a city's forecasts: deletes all weather rows for the name, then inserts one row per
     * entry in list order, so getForecasts returns them in that order. An empty list leaves the
     * city with no forecasts, and columns not put here stay null.
     */
    public static void saveForecasts(String cityName, List<WeatherEntry> forecastsList) {
        deleteForecasts(cityName);
        for (int i = 0; i < forecastsList.size(); i++) {
            ContentValues vals = new ContentValues();
            vals.put("station", cityName);
            vals.put("date", forecastsList.get(i).getDate());
            vals.put("temp", forecastsList.get(i).getTemperature());
            vals.put("tempHigh", forecastsList.get(i).getMaxTemp());
            vals.put("tempLow", forecastsList.get(i).getMinTemp());
            vals.put("tempFeel", forecastsList.get(i).getFeelsLike());
            vals.put("weatherType", forecastsList.get(i).getSymbol());
            vals.put("windDir", forecastsList.get(i).getWindDirection());
            vals.put("windSpeed", forecastsList.get(i).getWindSpeed());
            vals.put("pressure", forecastsList.get(i).getPressure());
            vals.put("humidity", forecastsList.get(i).getHumidity());
            vals.put("visibility", forecastsList.get(i).getVisibility());
            context.getContentResolver().insert(weatherUri, vals);
        }
    }

    /**
     * Returns the first home city's position among the cities that have stored forecasts, in _id
     * order: its index in the lists of the notification and the widgets, which leave out cities
     * without forecasts. 0 when no city is home.
     */
    public static int getHomeCityIndex() {
        int position = 0;
        Cursor c = context.getContentResolver().query(citiesUri, new String[]{"_id", "isHome"},
                "isHome=?", new String[]{"1"}, "_id");
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(0);
            // Counts cities with a smaller _id that have at least one weather row. For example,
            // cities with _id 1, 2 and 3, forecasts for 1 and 3, and home city 3 give an index of
            // 1.
            Cursor before = context.getContentResolver().query(citiesUri, new String[]{"_id"},
                    "_id<? AND location IN (SELECT station FROM weather)", new String[]{String.valueOf(id)}, null);
            position = before.getCount();
            before.close();
        }
        c.close();

        return position;
    }

    /**
     * If exactly one city is stored and it is the named one, it is made home and true is returned,
     * whatever its flag said.
     */
    public static boolean isHomeCity(String cityName) {
        boolean homeCity = false;
        Cursor c = context.getContentResolver().query(citiesUri, new String[]{"location",
                "isHome"}, "location=?", new String[]{cityName}, "_id");
        if (c != null && c.moveToFirst()) {
            // Uses only the first row by _id; any value other than 1 counts as not home.
            int isHome = c.getInt(c.getColumnIndex("isHome"));
            if (isHome == 1) homeCity = true;
        }
        c.close();

        // This check runs even when the flag is already set, and it writes the flag as a side
        // effect of a read.
        if (countCities() == 1 && getCity(cityName) != null) {
            setHomeCity(cityName);
            homeCity = true;
        }
        return homeCity;
    }

    public static List<City> getCities() {
        List<City> citiesList = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(citiesUri, cityColumns, null, null, "_id");
        // Returns an empty list when the cursor is null or the table is empty.
        if (cursor != null && cursor.moveToFirst() && !cursor.isAfterLast()) {
            do {
                String location = cursor.getString(cursor.getColumnIndex("location"));
                float latitude = cursor.getFloat(cursor.getColumnIndex("lat"));
                float longitude = cursor.getFloat(cursor.getColumnIndex("lon"));
                String countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
                int isGPS = cursor.getInt(cursor.getColumnIndex("isGPS"));
                citiesList.add(new City(location, latitude, longitude, countryCode, isGPS));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return citiesList;
    }

    /**
     * Returns the name's forecasts in insertion order. Each numeric column is read as a string,
     * which SQLite converts, and tempHigh and tempLow become the max and min temperatures.
     */
    public static List<WeatherEntry> getForecasts(String cityName) {
        List<WeatherEntry> forecastsList = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(weatherUri, weatherColumns,
                "station = ?", new String[]{cityName}, "_id");
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                WeatherEntry forecast = new WeatherEntry();
                forecast.setStation(cursor.getString(cursor.getColumnIndex("station")));
                forecast.setDate(cursor.getString(cursor.getColumnIndex("date")));
                forecast.setTemperature(cursor.getString(cursor.getColumnIndex("temp")));
                forecast.setFeelsLike(cursor.getString(cursor.getColumnIndex("tempFeel")));
                forecast.setSymbol(cursor.getString(cursor.getColumnIndex("weatherType")));
                forecast.setWindDirection(cursor.getString(cursor.getColumnIndex("windDir")));
                forecast.setWindSpeed(cursor.getString(cursor.getColumnIndex("windSpeed")));
                forecast.setPressure(cursor.getString(cursor.getColumnIndex("pressure")));
                forecast.setHumidity(cursor.getString(cursor.getColumnIndex("humidity")));
                forecast.setVisibility(cursor.getString(cursor.getColumnIndex("visibility")));
                forecast.setMinTemp(cursor.getString(cursor.getColumnIndex("tempLow")));
                forecast.setMaxTemp(cursor.getString(cursor.getColumnIndex("tempHigh")));
                forecastsList.add(forecast);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return forecastsList;
    }

    public static int countCities() {
        int count = 0;
        // The COUNT(*) projection passes straight into the provider's query builder and yields one
        // row; count stays 0 if no row comes back.
        Cursor cursor = context.getContentResolver().query(citiesUri, new String[]{"count(*) AS count"}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the first matching row by _id as a City, or null when the name is not stored.
     */
    public static City getCity(String cityName) {
        City city = null;
        Cursor cursor = context.getContentResolver().query(citiesUri, cityColumns, "location=?", new String[]{cityName}, "_id");
        if (cursor != null && cursor.moveToFirst()) {
            String location = cursor.getString(cursor.getColumnIndex("location"));
            float latitude = cursor.getFloat(cursor.getColumnIndex("lat"));
            float longitude = cursor.getFloat(cursor.getColumnIndex("lon"));
            String countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
            int isGPS = cursor.getInt(cursor.getColumnIndex("isGPS"));
            city = new City(location, latitude, longitude, countryCode, isGPS);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return city;
    }

    /**
     * Returns the number of city rows deleted. Weather rows for the name are left for
     * deleteForecasts.
     */
    public static int removeCity(String cityName) {
        return context.getContentResolver().delete(citiesUri, "location = ?", new String[]{cityName});
    }

    private static ArrayList getCityNames() {
        ArrayList<String> locations = new ArrayList<>();
        // A null projection fetches every column, though only location is read.
        Cursor cursor = context.getContentResolver().query(citiesUri, null, null, null, "_id");
        if (cursor != null && cursor.moveToFirst()) {
            do {
                locations.add(cursor.getString(cursor.getColumnIndex("location")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return locations;
    }

    public static void deleteForecasts(String cityName) {
        context.getContentResolver().delete(weatherUri, "station = ?", new String[]{cityName});
    }

    /**
     * Returns the display name for the named city's stored country code, or null when the name is
     * not stored.
     */
    private static String getCountryName(String cityName) {
        String countryCode = null;
        String countryName = null;
        Cursor cursor = context.getContentResolver().query(citiesUri, new String[]{"location", "countryCode"},
                "location = ?", new String[]{cityName}, "1");
        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
                countryName = WeatherUtils.getCountryName(context, countryCode);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return countryName;
    }
}
