/*
 * Looks up cities matching a typed query over HTTP on a background thread and shows them in the
 * owning activity's list. doInBackground reads the query and builds a request carrying the query,
 * the device language and the device id. It then parses each '#'-separated response line into a
 * CityLocation. onPostExecute, on the UI thread, stores the results in activity.filteredCities and
 * fills activity.cityList with one two-line row per result in the same order, so a row position
 * indexes straight into filteredCities.
 */
package app.weather;

import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.SimpleAdapter;

import hd.dt.weather.location.CityLocation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CitySearchTask extends AsyncTask {
    final ActivitySelectCities activity;

    private CitySearchTask(ActivitySelectCities activity) {
        this.activity = activity;
    }

    // Package-visible entry point for the private constructor
    CitySearchTask(ActivitySelectCities activity, byte unused) {
        this(activity);
    }

    /**
     * Only the first query string is used. It returns the parsed cities, or an empty list when
     * nothing matched or the URL could not be built. It returns null when reading failed with an
     * IOException.
     */
    private ArrayList searchCities(String... searchQueryArray) {
        ArrayList fetchedResults;
        InputStream inputStream;
        BufferedReader reader;
        String deviceId;

        String searchQuery = searchQueryArray[0];

        deviceId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
        // A missing device id is replaced so that Uri.encode always gets a value for the aid
        // parameter.
        if (deviceId == null) {
            deviceId = "unknown";
        }

        fetchedResults = new ArrayList();
        inputStream = null;

        try {
            URL url = new URL(new StringBuilder("http://pw.foreca.com/gp/search.php?q=").append(Uri.encode(searchQuery)).append("&lang=").append(Locale.getDefault().getLanguage()).append("&aid=").append(Uri.encode(deviceId)).toString());
            inputStream = url.openStream();

            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    // Fields are positional and the first one is ignored; for
                    // "x#Paris#FR#48.85#2.35#100" this gives name Paris, code FR, latitude 48.85,
                    // longitude 2.35 and score 100. A line with fewer than six fields, or with a
                    // number that does not parse, throws and is skipped below.
                    String[] parts = line.split("#");
                    String name = parts[1];
                    String countryCode = parts[2];
                    float latitude = Float.parseFloat(parts[3]);
                    float longitude = Float.parseFloat(parts[4]);
                    int score = Integer.parseInt(parts[5]);
                    // The CityLocation constructor takes longitude before latitude.
                    fetchedResults.add(new CityLocation(name, countryCode, longitude, latitude, score));
                } catch (RuntimeException e) {
                    // A blank or malformed line is skipped
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Null tells onPostExecute to leave the list that is currently shown untouched.
            fetchedResults = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return fetchedResults;
    }

    @Override
    protected final void onPreExecute() {

    }

    @Override
    protected final Object doInBackground(Object... params) {
        // The caller must pass the query as a String array, because the varargs are cast to one.
        return searchCities((String[]) params);
    }

    @Override
    protected final void onPostExecute(Object result) {

        ArrayList fetchedResults = (ArrayList) result;

        // Stop if there is no result
        if (fetchedResults == null) {
            return;
        }

        // Keep the search results
        activity.filteredCities = fetchedResults;

        // Fill the list view with city and country names
        List<Map<String, String>> entries = new ArrayList<Map<String, String>>();

        for (CityLocation cur : (ArrayList<CityLocation>) fetchedResults) {

            // Country codes are matched without regard to case. The bounds check keeps an index
            // past the end of countryNames from being used, and an unknown code is shown as it is.
            int index = WeatherUtils.indexOfIgnoreCase(cur.getCountryCode(), activity.countryCodes);

            String countryName;
            if (index >= 0 && index < activity.countryNames.length) {
                countryName = activity.countryNames[index];
            } else {
                countryName = cur.getCountryCode();
            }

            Map<String, String> entry = new HashMap<String, String>();
            entry.put("city", cur.getName());
            entry.put("country", countryName);
            entries.add(entry);
        }
        SimpleAdapter adapter = new SimpleAdapter(activity, entries, android.R.layout.simple_list_item_2, new String[]{"city", "country"}, new int[]{android.R.id.text1, android.R.id.text2});
        activity.cityList.setAdapter(adapter);
        activity.cityList.invalidate();

    }
}
