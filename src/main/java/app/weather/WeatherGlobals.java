package app.weather;

import android.os.PowerManager;

/**
 * Some miscellaneous global values for the weather app.
 */
public final class WeatherGlobals {
	/**
	 * These keys are mutable statics, so a change affects every reader.
	 */
	public static PowerManager.WakeLock wakeLock;
	/**
	 * Key value for a position.
	 */
	public static String positionKey = "position";
	/**
	 * Key value for an iteration number.
	 */
	public static String iterationNumberKey = "iteration_number";
	/**
	 * Key value for a widget ID.
	 */
	public static String widgetIdKey = "widget_id";
}
