/*
 * Caches forecasts in the weather content provider. saveForecast turns up to four WeatherEntry
 * objects into parallel per-day string arrays keyed in a map and replaces the city's selected_city
 * row. insertDailyWeather then replaces the city's daily_weather rows with one row per filled day.
 * Weather symbols become labels, and each label is stored as its index in weatherTypes. Every
 * method is static and uses the shared static context, so a WeatherDao must be constructed before
 * any of them is called, and each construction replaces that context for all callers.
 */
package hd.dt.weather.database;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import app.weather.R;
import app.weather.WeatherUtils;
import hd.dt.weather.data.WeatherEntry;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * weather cache database operation
 *
 */
public final class WeatherDao {
	/**
	 * Written as the flag column of the selected_city row that saveForecast stores; it is public
	 * and static, so a change affects every later save.
	 */
	public static String currentFlag = "0";
	/**
	 * Per-city rows live under this address with posId appended as a path segment, for both insert
	 * and delete.
	 */
	static Uri dailyWeatherUri = Uri.parse("content://weather/daily_weather");
	static Context context = null;

	static Uri selectedCityUri = Uri.parse("content://weather/selected_city");

	/**
	 * An entry's position is the code stored in weather_type, so reordering or inserting entries
	 * changes what codes already stored mean.
	 */
	public static final String[] weatherTypes = { "Sunny", "Cloudy", "Overcast",
			"Fog", "Strong Rainstorm", "Heavy Rainstorm", "Rainstorm",
			"T-Storms", "Rain Showers", "Heavy Rain", "Moderate Rain",
			"Light Rain", "Sleet", "Blizzard", "Snow Showers", "Heavy Snow",
			"Moderate Snow", "Light Snow", "Strong Duststorm", "Duststorm",
			"Dust", "Blowing Sand", "Hailstone", "Floating Dust" };

	/**
	 * Overwrites the static context shared by every static method of this class.
	 */
	public WeatherDao(Context context_arg) {
		context = context_arg;
	}

	/**
	 * Removes the selected_city rows whose posID equals posId.
	 */
	public static void deleteSelectedCity(String posId) {
		context.getContentResolver().delete(selectedCityUri, "posID = ?",
				new String[] { posId });
	}

	/**
	 * Old rows for posId are deleted first so repeated saves don't pile up. One row is written per
	 * filled slot of the temperature array, which saveForecast always makes four long; slots left
	 * "" (no such day) are skipped.
	 */
	private static void insertDailyWeather(String cityName, String posId,
			long timestamp, HashMap map) {
		deleteDailyWeather(posId);
		for (int i = 0; i < ((String[]) map.get("temperature")).length; i++) {
			String temperature;
			ContentValues values = new ContentValues();
			String dayTemperature = ((String[]) map.get("temperature"))[i];
			if (dayTemperature.isEmpty()) {
				continue;
			}

			// "-" means there is no single temperature, so the low~high pair is used instead.
			// Otherwise the range is the value ±1: "20" becomes 19~21, with the unit after each
			// number. Any other non-integer text makes parseInt throw NumberFormatException.
			if (!dayTemperature.equals("-")) {
				temperature = String.valueOf(Integer
						.parseInt(((String[]) map.get("temperature"))[i]) - 1)
						+ WeatherUtils.getTemperatureUnit(context)
						+ "~"
						+ String.valueOf(Integer
								.parseInt(((String[]) map.get("temperature"))[i]) + 1)
						+ WeatherUtils.getTemperatureUnit(context);
			} else {
				// The low and high come from the lowTemps and highTemps arrays, which saveForecast
				// fills from getMinTemp and getMaxTemp; for example "12" and "18" give 12~18, with
				// the unit after each number.
				temperature = ((String[]) map.get("lowTemps"))[i]
						+ WeatherUtils.getTemperatureUnit(context) + "~"
						+ ((String[]) map.get("highTemps"))[i]
						+ WeatherUtils.getTemperatureUnit(context);
			}

			values.put("city_name", cityName);
			values.put("timestamp", Long.valueOf(timestamp));
			// Derived from the save time, not from the forecast day, so every row of one save
			// carries the same publish_time and timestamp.
			values.put("publish_time", DateFormat.format("dd-MM-yyyy",
					timestamp).toString());
			values.put("description", ((String[]) map.get("description"))[i]);
			values.put("temperature_range", temperature);
			values.put("wind", ((String[]) map.get("wind"))[i]);
			// Stored as the decimal index string from getWeatherTypeCode; for example "Light Rain"
			// becomes "11".
			values.put("weather_type",
					getWeatherTypeCode(((String[]) map.get("weather_type"))[i]));
			// Slot i starts i whole days after the save time, not at midnight: for i = 2 that is 2
			// × 86,400,000 = 172,800,000 ms later. The product is computed in int before the cast,
			// and it fits for the four slots (at most 259,200,000 ms for i = 3).
			long dayStart = (long) (i * 24 * 60 * 60 * 1000) + timestamp;
			values.put("begins", Long.valueOf(dayStart));
			// Ends one millisecond before the next slot begins, so consecutive slots do not
			// overlap.
			values.put("ends", Long.valueOf(DateUtils.DAY_IN_MILLIS + dayStart - 1L));
			// The raw value from the entry with the unit added, unlike temperature_range, which is
			// derived above.
			values.put("temperature", dayTemperature
					+ WeatherUtils.getTemperatureUnit(context));
			values.put(
					"humidity",
					((String[]) map.get("humidity"))[i] + "%"
							);

			// Wraps the slot's fl and fx strings in a weatherinfo JSON object; the fl value gets a
			// leading space inside its quotes.
			String data1 = "{\"weatherinfo\":{\"fl\":\" "
					+ ((String[]) map.get("fl"))[i] + "\", \"fx\":\""
					+ ((String[]) map.get("fx"))[i] + "\"}}";
			values.put("data1", data1);
			// Each row is inserted under this city's posId path, the same path that
			// deleteDailyWeather clears.
			context.getContentResolver().insert(
					Uri.withAppendedPath(dailyWeatherUri, posId), values);
		}
	}

	/**
	 * Expects at most four entries, because each per-day array has four slots; a fifth entry
	 * throws ArrayIndexOutOfBoundsException. Slots beyond list.size() keep "" and are not written
	 * as rows. Nothing is stored when cityName is empty.
	 */
	public static void saveForecast(String cityName, String posId,
			String currentLocationTag, List list) {
		// Each array holds one value per day slot; insertDailyWeather reads them back by the same
		// index through weatherMap.
		String[] descriptions = { "", "", "", "" };
		String[] lowTemps = { "", "", "", "" };
		String[] highTemps = { "", "", "", "" };
		String[] temperatures = { "", "", "", "" };
		String[] wind = { "", "", "", "" };
		String[] weatherTypes = { "", "", "", "" };
		String[] humidity = { "", "", "", "" };
		String[] datetimes = { "", "", "", "" };
		String[] feel = { "", "", "", "" };

		HashMap<String, String[]> weatherMap = new HashMap();

		for (int i = 0; i < list.size(); i++) {
			// The description is taken from the raw symbol, before the symbol is turned into a
			// label below.
			descriptions[i] = WeatherUtils.getWeatherDescription(context,
					((WeatherEntry) list.get(i)).getSymbol());
			lowTemps[i] = ((WeatherEntry) list.get(i)).getMinTemp();
			highTemps[i] = ((WeatherEntry) list.get(i)).getMaxTemp();
			temperatures[i] = String.valueOf(((WeatherEntry) list.get(i))
					.getTemperature());
			wind[i] = ((WeatherEntry) list.get(i)).getWindSpeed();
			String temp_weatherTypes = ((WeatherEntry) list.get(i)).getSymbol();
			// Labels are chosen by substring tests in the order written, and the first match wins,
			// so a symbol reaches a later test only if no earlier code occurs in it. Each d code
			// listed and its n twin give the same label, and a null symbol or one that matches
			// nothing gives "Overcast". Example: "d240" gives "Rainstorm", which
			// insertDailyWeather later stores as code "6".
			if (temp_weatherTypes != null) {
				if (temp_weatherTypes.contains("n999")) {
					temp_weatherTypes = "Strong Duststorm";
				} else if (temp_weatherTypes.contains("d000")
						|| temp_weatherTypes.contains("n000")) {
					temp_weatherTypes = "Clear";
				} else if (temp_weatherTypes.contains("d100")
						|| temp_weatherTypes.contains("n100")) {
					temp_weatherTypes = "Clear";
				} else if (temp_weatherTypes.contains("d110")
						|| temp_weatherTypes.contains("n110")
						|| temp_weatherTypes.contains("d120")
						|| temp_weatherTypes.contains("n120")
						|| temp_weatherTypes.contains("d130")
						|| temp_weatherTypes.contains("n130")) {
					temp_weatherTypes = "Light Rain";
				} else if (temp_weatherTypes.contains("d111")
						|| temp_weatherTypes.contains("n111")
						|| temp_weatherTypes.contains("d121")
						|| temp_weatherTypes.contains("n121")
						|| temp_weatherTypes.contains("d131")
						|| temp_weatherTypes.contains("n131")) {
					temp_weatherTypes = "Sleet";
				} else if (temp_weatherTypes.contains("d112")
						|| temp_weatherTypes.contains("n112")
						|| temp_weatherTypes.contains("d122")
						|| temp_weatherTypes.contains("n122")
						|| temp_weatherTypes.contains("d132")
						|| temp_weatherTypes.contains("n132")) {
					temp_weatherTypes = "Light Snow";
				} else if (temp_weatherTypes.contains("d140")
						|| temp_weatherTypes.contains("n140")) {
					temp_weatherTypes = "Moderate Rain";
				} else if (temp_weatherTypes.contains("d141")
						|| temp_weatherTypes.contains("n141")) {
					temp_weatherTypes = "Sleet";
				} else if (temp_weatherTypes.contains("d142")
						|| temp_weatherTypes.contains("n142")) {
					temp_weatherTypes = "Moderate Snow";
				} else if (temp_weatherTypes.contains("d200")
						|| temp_weatherTypes.contains("n200")) {
					temp_weatherTypes = "Cloudy";
				} else if (temp_weatherTypes.contains("d210")
						|| temp_weatherTypes.contains("n210")) {
					temp_weatherTypes = "Light Rain";
				} else if (temp_weatherTypes.contains("d211")
						|| temp_weatherTypes.contains("n211")) {
					temp_weatherTypes = "Sleet";
				} else if (temp_weatherTypes.contains("d212")
						|| temp_weatherTypes.contains("n212")) {
					temp_weatherTypes = "Light Snow";
				} else if (temp_weatherTypes.contains("d220")
						|| temp_weatherTypes.contains("n220")) {
					temp_weatherTypes = "Rain Showers";
				} else if (temp_weatherTypes.contains("d221")
						|| temp_weatherTypes.contains("n221")) {
					temp_weatherTypes = "Snow Showers";
				} else if (temp_weatherTypes.contains("d222")
						|| temp_weatherTypes.contains("n222")) {
					temp_weatherTypes = "Snow Showers";
				} else if (temp_weatherTypes.contains("d230")
						|| temp_weatherTypes.contains("n230")) {
					temp_weatherTypes = "Moderate Rain";
				} else if (temp_weatherTypes.contains("d231")
						|| temp_weatherTypes.contains("n231")) {
					temp_weatherTypes = "Sleet";
				} else if (temp_weatherTypes.contains("d232")
						|| temp_weatherTypes.contains("n232")) {
					temp_weatherTypes = "Moderate Snow";
				} else if (temp_weatherTypes.contains("d240")
						|| temp_weatherTypes.contains("n240")) {
					temp_weatherTypes = "Rainstorm";
				} else if (temp_weatherTypes.contains("d241")
						|| temp_weatherTypes.contains("n241")) {
					temp_weatherTypes = "Heavy Snow";
				} else if (temp_weatherTypes.contains("d242")
						|| temp_weatherTypes.contains("n242")) {
					temp_weatherTypes = "Heavy Snow";
				} else if (temp_weatherTypes.contains("d300")
						|| temp_weatherTypes.contains("n300")) {
					temp_weatherTypes = "Cloudy";
				} else if (temp_weatherTypes.contains("d310")
						|| temp_weatherTypes.contains("n310")) {
					temp_weatherTypes = "Light Rain";
				} else if (temp_weatherTypes.contains("d311")
						|| temp_weatherTypes.contains("n311")) {
					temp_weatherTypes = "Sleet";
				} else if (temp_weatherTypes.contains("d312")
						|| temp_weatherTypes.contains("n312")) {
					temp_weatherTypes = "Light Snow";
				} else if (temp_weatherTypes.contains("d320")
						|| temp_weatherTypes.contains("n320")) {
					temp_weatherTypes = "Rain Showers";
				} else if (temp_weatherTypes.contains("d321")
						|| temp_weatherTypes.contains("n321")) {
					temp_weatherTypes = "Snow Showers";
				} else if (temp_weatherTypes.contains("d322")
						|| temp_weatherTypes.contains("n322")) {
					temp_weatherTypes = "Snow Showers";
				} else if (temp_weatherTypes.contains("d330")
						|| temp_weatherTypes.contains("n330")) {
					temp_weatherTypes = "Moderate Rain";
				} else if (temp_weatherTypes.contains("d331")
						|| temp_weatherTypes.contains("n331")) {
					temp_weatherTypes = "Sleet";
				} else if (temp_weatherTypes.contains("d332")
						|| temp_weatherTypes.contains("n332")) {
					temp_weatherTypes = "Moderate Snow";
				} else if (temp_weatherTypes.contains("d340")
						|| temp_weatherTypes.contains("n340")) {
					temp_weatherTypes = "T-Storms";
				} else if (temp_weatherTypes.contains("d341")
						|| temp_weatherTypes.contains("n341")) {
					temp_weatherTypes = "Moderate Snow";
				} else if (temp_weatherTypes.contains("d342")
						|| temp_weatherTypes.contains("n342")) {
					temp_weatherTypes = "Heavy Snow";
				} else if (temp_weatherTypes.contains("d400")
						|| temp_weatherTypes.contains("n400")) {
					temp_weatherTypes = "Overcast";
				} else if (temp_weatherTypes.contains("d410")
						|| temp_weatherTypes.contains("n410")) {
					temp_weatherTypes = "Light Rain";
				} else if (temp_weatherTypes.contains("d411")
						|| temp_weatherTypes.contains("n411")) {
					temp_weatherTypes = "Sleet";
				} else if (temp_weatherTypes.contains("d412")
						|| temp_weatherTypes.contains("n412")) {
					temp_weatherTypes = "Heavy Snow";
				} else if (temp_weatherTypes.contains("d420")
						|| temp_weatherTypes.contains("n420")) {
					temp_weatherTypes = "Rain Showers";
				} else if (temp_weatherTypes.contains("d421")
						|| temp_weatherTypes.contains("n421")) {
					temp_weatherTypes = "Snow Showers";
				} else if (temp_weatherTypes.contains("d422")
						|| temp_weatherTypes.contains("n422")) {
					temp_weatherTypes = "Snow Showers";
				} else if (temp_weatherTypes.contains("d430")
						|| temp_weatherTypes.contains("n430")) {
					temp_weatherTypes = "Rainstorm";
				} else if (temp_weatherTypes.contains("d431")
						|| temp_weatherTypes.contains("n431")) {
					temp_weatherTypes = "Moderate Snow";
				} else if (temp_weatherTypes.contains("d432")
						|| temp_weatherTypes.contains("n432")) {
					temp_weatherTypes = "Heavy Snow";
				} else if (temp_weatherTypes.contains("d440")
						|| temp_weatherTypes.contains("n440")) {
					temp_weatherTypes = "T-Storms";
				} else if (temp_weatherTypes.contains("d441")
						|| temp_weatherTypes.contains("n441")) {
					temp_weatherTypes = "Heavy Snow";
				} else if (temp_weatherTypes.contains("d442")
						|| temp_weatherTypes.contains("n442")) {
					temp_weatherTypes = "Heavy Snow";
				} else {
					temp_weatherTypes = "Overcast";
				}
			} else {
				temp_weatherTypes = "Overcast";
			}
			weatherTypes[i] = temp_weatherTypes;

			humidity[i] = ((WeatherEntry) list.get(i)).getHumidity();
			// The text is the weather_feel string resource followed by the entry's feels-like
			// value.
			feel[i] = context.getResources().getString(R.string.weather_feel)
					+ ((WeatherEntry) list.get(i)).getFeelsLike();
			datetimes[i] = WeatherUtils.normalizeDate(((WeatherEntry) list.get(i))
					.getDate());
		}

		weatherMap.put("description", descriptions);
		weatherMap.put("lowTemps", lowTemps);
		weatherMap.put("highTemps", highTemps);
		weatherMap.put("temperature", temperatures);
		weatherMap.put("wind", wind);
		weatherMap.put("weather_type", weatherTypes);
		weatherMap.put("humidity", humidity);
		weatherMap.put("feel", feel);

		// One timestamp serves the whole save, and insertDailyWeather offsets each day from it.
		long currentTimestamp = Calendar.getInstance().getTimeInMillis();
		// Built for all four slots, so slots past list.size() hold only the unit text; those rows
		// are never written, because their temperature is "".
		weatherMap.put("fl", new String[] {
				wind[0] + context.getResources().getString(R.string.weather_wind_measure),
				wind[1] + context.getResources().getString(R.string.weather_wind_measure),
				wind[2] + context.getResources().getString(R.string.weather_wind_measure),
				wind[3] + context.getResources().getString(R.string.weather_wind_measure) });
		// The same weather_wind string goes in every slot.
		weatherMap
				.put("fx",
						new String[] {
								context.getResources().getString(
										R.string.weather_wind),
								context.getResources().getString(
										R.string.weather_wind),
								context.getResources().getString(
										R.string.weather_wind),
								context.getResources().getString(
										R.string.weather_wind) });
		if (!cityName.isEmpty()) {
			// Deleting first keeps one selected_city row per posId across repeated saves.
			deleteSelectedCity(posId);

			ContentValues values = new ContentValues();

			values.put("posID", posId);
			values.put("name", cityName);
			values.put("flag", currentFlag);
			values.put("position", currentLocationTag);

			context.getContentResolver().insert(selectedCityUri, values);
			// The city row is inserted before its daily rows.
			insertDailyWeather(cityName, posId, currentTimestamp, weatherMap);
		}
	}

	/**
	 * No selection is given, so every row under that city's path is removed.
	 */
	public static void deleteDailyWeather(String posId) {
		Uri cityDailyWeatherUri = Uri.withAppendedPath(dailyWeatherUri, posId);
		context.getContentResolver().delete(cityDailyWeatherUri, null, null);
	}

	/**
	 * Returns the label's index in weatherTypes as a string: "Overcast" gives "2" and "T-Storms"
	 * gives "7". Labels not in the table, such as "Clear", return "0", which is also the code for
	 * "Sunny".
	 */
	private static String getWeatherTypeCode(String weatherType) {
		Integer i = 0;
		// The comparison is exact and case-sensitive, so "light rain" falls through to "0".
		while (i < weatherTypes.length) {
			if (weatherTypes[i].equals(weatherType)) {
				return i.toString();
			}
			i = i + 1;
		}
		return "0";
	}

}
