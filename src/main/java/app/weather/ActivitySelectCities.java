/*
 * Lets the user search for a city. It loads the country code and name arrays, takes the last known
 * coarse location if there is one, and wires a text watcher and a result click listener that both
 * receive this activity and the search box. ActivityWeatherRoot opens it with request code 1, and
 * its own onActivityResult does not act on that code.
 */
package app.weather;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class ActivitySelectCities extends Activity {

    String[] countryCodes;
    String[] countryNames;
    ArrayList filteredCities = null;
    CitySearchTask searchTask;
    float longitude, latitude;
    boolean hasLocation = false;
    String filterText;
    ListView cityList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_city);
        Resources resources = getResources();

        countryCodes = resources.getStringArray(R.array.country_codes);
        countryNames = resources.getStringArray(R.array.country_names);

        Criteria locationCriteria = new Criteria();
        locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the choice to enabled providers; with none enabled the result is
        // null and hasLocation stays false, as it also does when the provider has no stored fix.
        String bestProvider = locMan.getBestProvider(locationCriteria, true);

        if (bestProvider != null) {
            Location location = locMan.getLastKnownLocation(bestProvider);

            if (location != null) {
                longitude = (float) location.getLongitude();
                latitude = (float) location.getLatitude();
                hasLocation = true;
            }
        }

        // Starts empty, so the search has no filter before the first text change.
        filterText = "";
        final EditText editText = (EditText) findViewById(R.id.editText);
        cityList = (ListView) findViewById(R.id.listView);
        cityList.setOnItemClickListener(new SearchResultClickListener(ActivitySelectCities.this,
                editText));
        editText.addTextChangedListener(new SearchTextWatcher(ActivitySelectCities.this, editText));
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
