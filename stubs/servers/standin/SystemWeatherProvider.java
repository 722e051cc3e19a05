/*
 * Stand-in for the system's weather content provider (another app's, authority "weather") that
 * WeatherDao and CityDao use: content://weather/selected_city and
 * content://weather/daily_weather/<posID>, kept in an in-memory SQLite database. Registered by the
 * tests and the start with Robolectric.setupContentProvider(SystemWeatherProvider.class, "weather").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SystemWeatherProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE selected_city (posID TEXT, name TEXT, flag TEXT, position TEXT)");
		db.execSQL("CREATE TABLE daily_weather (posID TEXT, city_name TEXT, timestamp INTEGER,"
				+ " publish_time TEXT, description TEXT, temperature_range TEXT, wind TEXT,"
				+ " weather_type TEXT, begins INTEGER, ends INTEGER, temperature TEXT,"
				+ " humidity TEXT, data1 TEXT)");
		return true;
	}

	/** selected_city or daily_weather, from the first path segment. */
	private static String table(Uri uri) {
		String t = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		if (!t.equals("selected_city") && !t.equals("daily_weather")) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return t;
	}

	/** A second path segment is a posID that limits the rows. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		return selection == null ? "posID = ?" : "posID = ? AND (" + selection + ")";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		List<String> a = new ArrayList<>();
		a.add(uri.getPathSegments().get(1));
		if (selectionArgs != null) {
			a.addAll(Arrays.asList(selectionArgs));
		}
		return a.toArray(new String[0]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (uri.getPathSegments().size() > 1) {
			row.put("posID", uri.getPathSegments().get(1));
		}
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app does not update these rows");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
