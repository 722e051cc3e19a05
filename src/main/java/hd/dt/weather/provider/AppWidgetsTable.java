/*
 * Holds the content URI for app widget rows, with the BaseColumns column names.
 */
package hd.dt.weather.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AppWidgetsTable implements BaseColumns
{
	public static final Uri CONTENT_URI = Uri.parse("content://hd.dt.weather/appwidgets");
}
