/*
 * Serves the appwidgets, weather and cities tables of the ForecastDatabaseHelper database to
 * content resolvers under the hd.dt.weather authority. Each table answers at a collection path and
 * at that path plus one segment, which is taken as the row _id and combined with any caller
 * selection by AND. delete and update notify observers of the request URI, insert notifies the new
 * row's URI, and query cursors watch their URI, so readers going through the provider see changes.
 * The helper is made in onCreate and opens the database on first use.
 */
package hd.dt.weather.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class WeatherProvider extends ContentProvider {
    private static final String TAG = WeatherProvider.class.getSimpleName();

    /**
     * Match codes: the hundreds digit picks the table, and the last digit picks collection (1) or
     * single row (2).
     */
    private static final int APPWIDGETS = 101;
    private static final int APPWIDGET_ID = 102;
    private static final int WEATHER = 201;
    private static final int WEATHER_ID = 202;
    private static final int CITIES = 301;
    private static final int CITY_ID = 302;
    /**
     * URIs not registered below reach each method's default branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The * wildcard matches any one segment, not only digits. A row URI such as cities/5
        // becomes the condition _id='5', which the integer primary key still compares as 5.
        uriMatcher.addURI("hd.dt.weather", "appwidgets", APPWIDGETS);
        uriMatcher.addURI("hd.dt.weather", "appwidgets/*", APPWIDGET_ID);
        uriMatcher.addURI("hd.dt.weather", "weather", WEATHER);
        uriMatcher.addURI("hd.dt.weather", "weather/*", WEATHER_ID);
        uriMatcher.addURI("hd.dt.weather", "cities", CITIES);
        uriMatcher.addURI("hd.dt.weather", "cities/*", CITY_ID);
    }

    /**
     * Created in onCreate. getReadableDatabase and getWritableDatabase open or upgrade forecast.db
     * on the first request.
     */
    private ForecastDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows;
        String id;
        switch (uriMatcher.match(uri)) {
            case APPWIDGETS:
                rows = db.delete("appwidgets", selection, selectionArgs);
                break;

            case APPWIDGET_ID:
                // Segment 1 is the part after the table name, the row _id.
                id = uri.getPathSegments().get(1);
                // For example, appwidgets/7 with selection location=? becomes _id='7' AND
                // (location=?). The parentheses keep an OR in the caller's selection inside the
                // _id limit, and selectionArgs still bind only the caller's placeholders.
                rows = db.delete("appwidgets", "_id=" + DatabaseUtils.sqlEscapeString(id)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;

            case WEATHER:
                rows = db.delete("weather", selection, selectionArgs);
                break;

            case WEATHER_ID:
                id = uri.getPathSegments().get(1);
                rows = db.delete("weather", "_id=" + DatabaseUtils.sqlEscapeString(id)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;

            case CITIES:
                rows = db.delete("cities", selection, selectionArgs);
                break;

            case CITY_ID:
                id = uri.getPathSegments().get(1);
                rows = db.delete("cities", "_id=" + DatabaseUtils.sqlEscapeString(id)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;

            default:
                // A URI the matcher does not know is rejected before any delete or notification.
                throw new UnsupportedOperationException();
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case APPWIDGETS:
                return "vnd.android.cursor.dir/vnd.dt.weather.appwidget";
            case APPWIDGET_ID:
                return "vnd.android.cursor.item/vnd.dt.weather.appwidget";
            case WEATHER:
                return "vnd.android.cursor.dir/vnd.dt.weather.weather";
            case WEATHER_ID:
                return "vnd.android.cursor.item/vnd.dt.weather.weather";
            case CITIES:
                return "vnd.android.cursor.dir/vnd.dt.weather.city";
            case CITY_ID:
                return "vnd.android.cursor.item/vnd.dt.weather.city";
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri rowUri;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId;
        switch (uriMatcher.match(uri)) {
            case APPWIDGETS:
                rowId = db.insert("appwidgets", null, contentValues);
                if (rowId != -1L) {
                    rowUri = ContentUris.withAppendedId(AppWidgetsTable.CONTENT_URI, rowId);
                    // Observers of the collection URI also hear this, since cursor notification
                    // URIs watch descendants too.
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                break;

            case WEATHER:
                rowId = db.insert("weather", null, contentValues);
                if (rowId != -1L) {
                    rowUri = ContentUris.withAppendedId(WeatherTable.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                break;

            case CITIES:
                rowId = db.insert("cities", null, contentValues);
                if (rowId != -1L) {
                    rowUri = ContentUris.withAppendedId(CitiesTable.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(rowUri, null);
                    return rowUri;
                }
                break;

            default:
                throw new UnsupportedOperationException();
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new ForecastDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String id;

        switch (uriMatcher.match(uri)) {
            // For row URIs, appendWhere restricts to the escaped _id, and the builder ANDs that
            // with the caller's selection.
            case APPWIDGET_ID:
                id = uri.getPathSegments().get(1);
                queryBuilder.setTables("appwidgets");
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhereEscapeString(id);
                break;

            case APPWIDGETS:
                queryBuilder.setTables("appwidgets");
                break;

            case WEATHER_ID:
                id = uri.getPathSegments().get(1);
                queryBuilder.setTables("weather");
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhereEscapeString(id);
                break;

            case WEATHER:
                queryBuilder.setTables("weather");
                break;

            case CITY_ID:
                id = uri.getPathSegments().get(1);
                queryBuilder.setTables("cities");
                queryBuilder.appendWhere("_id=");
                queryBuilder.appendWhereEscapeString(id);
                break;

            case CITIES:
                queryBuilder.setTables("cities");
                break;
            default:
                break;
        }

        // No grouping, having clause or limit is applied; sortOrder is passed through, e.g. _id
        // for insertion order.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
        // Registers the cursor for changes at this URI and below, matching the notifications sent
        // by insert, update and delete.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows;
        String id;

        switch (uriMatcher.match(uri)) {
            case APPWIDGETS:
                rows = db.update("appwidgets", contentValues, selection, selectionArgs);
                break;

            case APPWIDGET_ID:
                id = uri.getPathSegments().get(1);
                rows = db.update("appwidgets", contentValues, "_id=" + DatabaseUtils.sqlEscapeString(id)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;

            case WEATHER:
                rows = db.update("weather", contentValues, selection, selectionArgs);
                break;

            case WEATHER_ID:
                id = uri.getPathSegments().get(1);
                rows = db.update("weather", contentValues, "_id=" + DatabaseUtils.sqlEscapeString(id)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;

            case CITIES:
                rows = db.update("cities", contentValues, selection, selectionArgs);
                break;

            case CITY_ID:
                id = uri.getPathSegments().get(1);
                rows = db.update("cities", contentValues, "_id=" + DatabaseUtils.sqlEscapeString(id)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
                break;

            default:
                throw new UnsupportedOperationException();
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }
}
