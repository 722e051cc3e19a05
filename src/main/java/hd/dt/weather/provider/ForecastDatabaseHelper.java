/*
 * Creates and upgrades the SQLite database forecast.db behind the weather provider, holding three
 * tables: cities, appwidgets and weather. onCreate builds all three with IF NOT EXISTS, so running
 * it again over existing tables changes nothing. onUpgrade adds the missing columns in place for
 * stored versions 4, 5 and 6, keeping their rows. Any other older version loses all three tables
 * and gets them rebuilt empty.
 */
package hd.dt.weather.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class ForecastDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open.
     * The switch there needs a case for the old value, or that database's data is dropped.
     */
    private static final int DATABASE_VERSION = 7;

    public ForecastDatabaseHelper(Context context) {
        super(context, "forecast.db", null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS cities (_id INTEGER PRIMARY KEY,position INTEGER,location TEXT,surname TEXT,lat REAL,lon REAL,countryCode TEXT,isGPS INTEGER,isHome INTEGER);");

        sqLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS appwidgets (_id INTEGER PRIMARY KEY,location TEXT,surname TEXT,lat REAL,lon REAL,lastUpdated INTEGER,countryCode TEXT,isGPS INTEGER,configured INTEGER);");

        sqLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS weather (_id INTEGER PRIMARY KEY AUTOINCREMENT,widgetId INTEGER,alert INTEGER DEFAULT 0,validStart INTEGER,station TEXT,surname TEXT,date TEXT,temp INTEGER,tempHigh INTEGER,tempLow INTEGER,tempFeel INTEGER,weatherType TEXT,windDir TEXT,windSpeed INTEGER,pressure INTEGER,humidity INTEGER,visibility INTEGER,sunrize TEXT,sunset TEXT,rainProb TEXT,url TEXT);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Each case falls through so that all later migrations are applied; other versions are recreated
        switch (oldVersion) {
            case 4:
                sqLiteDatabase.execSQL("ALTER TABLE cities ADD COLUMN surname TEXT");
                sqLiteDatabase.execSQL("ALTER TABLE appwidgets ADD COLUMN surname TEXT");
                sqLiteDatabase.execSQL("ALTER TABLE weather ADD COLUMN surname TEXT");
            case 5:
                sqLiteDatabase.execSQL("ALTER TABLE cities ADD COLUMN isHome INTEGER");
            case 6:
                sqLiteDatabase.execSQL("ALTER TABLE weather ADD COLUMN sunrize TEXT");
                sqLiteDatabase.execSQL("ALTER TABLE weather ADD COLUMN sunset TEXT");
                sqLiteDatabase.execSQL("ALTER TABLE weather ADD COLUMN rainProb TEXT");
                // Marks the stepwise migration as complete, so the drop-and-recreate block below
                // is skipped.
                oldVersion = 7;
                break;
            default:
                break;
        }

        // Reached only by versions without a case. For example, a stored version of 3 hits default
        // and stays 3, so all three tables are rebuilt.
        if (oldVersion != 7) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS appwidgets");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS weather");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS cities");
            onCreate(sqLiteDatabase);
        }
    }
}
