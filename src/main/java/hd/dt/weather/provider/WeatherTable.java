/*
 * Holds the content URI for weather rows, with the BaseColumns column names.
 */
package hd.dt.weather.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class WeatherTable implements BaseColumns
{
	public static final Uri CONTENT_URI = Uri.parse("content://hd.dt.weather/weather");
}
