/*
 * Lists the stored cities with their country and acts on the chosen one through openForecast,
 * deleteSelectedCity and setHomeCity. refreshCities rebuilds the adapter from WeatherDataStore on
 * create, on resume and after each change. Delete and set-home also broadcast READ_WEATHER, the
 * action ActivityWeatherRoot registers a receiver for. The screen answers its caller by result:
 * openForecast returns RESULT_OK with item_pos, while a city_selected result for request 888
 * starts a forced update for that city and returns RESULT_CANCELED.
 */
package app.weather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import hd.dt.weather.database.WeatherDao;
import hd.dt.weather.provider.WeatherDataStore;
import app.weather.service.WeatherUpdateService;

import java.util.ArrayList;

public class ActivityListCities extends android.support.v4.app.FragmentActivity {
	ArrayList cities;
	CityListAdapter adapter;
	Context context;
	WeatherDataStore cityProvider;
	WeatherDao weatherStore;
	private ListView cityList;
	LayoutInflater inflater;
	String locationKey = "location";
	String countryKey = "country";
	String forecastOption;
	String setHomeLabel;
	String selectActionTitle;
	String selectedCity;
	String pendingCountry;
	/**
	 * onActivityResult handles a city_selected result only when its request code equals this
	 * value, so the launching call must use this same value.
	 */
	int requestCode = 888;

	// Returns to the forecast screen, showing the page of the chosen city.
	void openForecast(int position) {
		Intent intent = new Intent(ActivityListCities.this,
				ActivityWeatherRoot.class);
		intent.putExtra("item_pos", position);
		ActivityListCities.this.setResult(Activity.RESULT_OK, intent);
		ActivityListCities.this.finish();
	}

	/**
	 * A new adapter is made on every call rather than updating the old one, so each call rereads
	 * every city from the store; the empty view shows when the list has no rows.
	 */
	final void refreshCities() {
		cities = cityProvider.listCitiesWithCountry();

		adapter = new CityListAdapter(this, ActivityListCities.this, cities);
		cityList = (ListView) findViewById(android.R.id.list);
		cityList.setAdapter(adapter);
		cityList.setEmptyView(findViewById(android.R.id.empty));
		cityList.setOnItemClickListener(new CityItemClickListener(this));
	}

	// Removes the selected city and tells the weather screens to reload.
	void deleteSelectedCity() {
		// Acts on selectedCity, which onCreate resets to null, so it must hold a city name before
		// this runs; setHomeCity has the same precondition.
		cityProvider.removeCity(selectedCity);
		sendBroadcast(new Intent("hd.dt.weather.service.READ_WEATHER"));
		refreshCities();
	}

	// Makes the selected city the home city; the list, the weather screens and the widgets show it.
	void setHomeCity() {
		cityProvider.setHomeCity(selectedCity);
		sendBroadcast(new Intent("hd.dt.weather.service.READ_WEATHER"));
		refreshCities();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == this.requestCode
					&& data.hasExtra("city_selected")) {
				Intent intent = new Intent(ActivityListCities.this,
						WeatherUpdateService.class);
				intent.setAction("hd.dt.weather.ACTION_FORCE_UPDATE");
				intent.putExtra("city_name", data.getStringExtra("city_selected"));
				startService(intent);

				// Finishing with RESULT_CANCELED keeps ActivityWeatherRoot, which acts only on
				// RESULT_OK, from jumping to a page; the new city's data comes through
				// WeatherUpdateService instead.
				ActivityListCities.this.setResult(Activity.RESULT_CANCELED);
				ActivityListCities.this.finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.act_city_list);

		cityProvider = new WeatherDataStore(context);
		weatherStore = new WeatherDao(context);

		selectedCity = null;
		pendingCountry = null;

		// onResume calls refreshCities again right after this, so the list is read twice when the
		// screen opens.
		refreshCities();
		selectActionTitle = getString(R.string.dlg_select_action);
		forecastOption = getString(R.string.dlg_go_to_forecast);
		setHomeLabel = getString(R.string.dlg_set_as_home);

		((ImageView) findViewById(R.id.button_delete_city))
				.setOnClickListener(new CitiesSaveClickListener(this));

		((ImageView) findViewById(R.id.button_add_city))
				.setOnClickListener(new AddCityClickListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshCities();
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
