/*
 * Looks up a city's posID by its name in the selected_city table of the weather content provider.
 */
package hd.dt.weather.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class CityDao {
	Uri selectedCityUri;
	Uri dailyWeatherUri;
	Uri cityUri;

	private Context context = null;

	public CityDao(Context context) {
		selectedCityUri = Uri.parse("content://weather/selected_city");
		dailyWeatherUri = Uri.parse("content://weather/daily_weather");
		// Holds the same selected_city address as selectedCityUri.
		cityUri = Uri.parse("content://weather/selected_city");
		this.context = context;
	}

	public final String getPosIdByName(String name) {
		String posID = null;
		String[] projection = { "name", "posID" };
		String selection = "name = ?";
		String[] selectionArgs = new String[] { name };
		String sortOrder = "1";
		Cursor cursor = context.getContentResolver().query(selectedCityUri,
				projection, selection, selectionArgs, sortOrder);
		// When several rows match, the last one's posID wins; when none match, null is returned.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			posID = cursor.getString(cursor.getColumnIndex("posID"));
		}
		cursor.close();
		return posID;
	}
}
