/*
 * Turns weather condition codes, wind codes, country codes and date strings from a forecast into
 * Android resources and display text, and decides whether an update or notification may go out
 * now. Icon lookups build a drawable name from the code and a black or white theme and resolve it
 * with Resources.getIdentifier; descriptions, country names and wind labels read string resources.
 * Dates pass through normalizeDate before formatDate parses them again. isNotificationAllowed
 * combines the quiet-hours preferences with isNetworkAvailable, which applies the roaming and
 * WiFi-only preferences to the active connection. Everything is static, and no state is kept
 * between calls.
 */
package app.weather;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import hd.dt.weather.preferences.Preferences;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers only; callers pass a Context for resource and system-service access, and no
 * method keeps anything between calls.
 */
public final class WeatherUtils {
	
	/**
	 * Maps a numeric code to a notification drawable id; a theme of 1 picks the white variant and
	 * any other value picks black. The code must be "-" or a parseable integer, since parseInt
	 * throws on anything else.
	 */
	public static int getNotificationIcon(Context context, String iconCode, int theme){		
	    Resources resources = context.getResources();	    
	    String path = "notify_p0_black";
	    if (theme == 1) {
	    	path = "notify_p0_white";	
	    }
	    // Fallback id for integer codes outside both loop ranges, such as 500 or -61, which fall
	    // through to the return at the end.
	    int defIconId = resources.getIdentifier(path, "drawable", context.getPackageName());	
	    int iconId;
	    // Only the exact string "-" counts as no data and returns 0; "-5" is not equal to it and
	    // goes on to parsing.
	    if (!iconCode.equals("-")) {
	    	int code = Integer.parseInt(iconCode);
	        // Each loop works as a range check: a match inside 0..130 builds
	        // "notify_p<code>_<theme>", so code 42 with theme 1 resolves "notify_p42_white".
	        for (int i = 0; i < 131; i++) {
		    	if (code == i) {
		    		String icon = "notify_p" + String.valueOf(Math.abs(i)) + "_black";
			        if (theme == 1) {
			        	icon = "notify_p" + String.valueOf(Math.abs(i)) + "_white";		            
			        }
		    	    iconId = resources.getIdentifier(icon, "drawable", context.getPackageName());	    		
		    	    return iconId;
		    	}	
		    }
	        // Negative codes from -60 to -1 use the "n" prefix with the absolute value, so -5 with
	        // theme 0 resolves "notify_n5_black".
	        for (int i = -60; i < 0; i++) {
		    	if (code == i) {
		    		String icon = "notify_n" + String.valueOf(Math.abs(i)) + "_black";
			        if (theme == 1) {
			        	icon = "notify_n" + String.valueOf(Math.abs(i)) + "_white";		            
			        }		    		
		    	    // getIdentifier returns 0 when no drawable has that name, so a code inside
		    	    // either range with no matching image yields 0, not the default icon.
		    	    iconId = resources.getIdentifier(icon, "drawable", context.getPackageName());	    		
		    	    return iconId;
		    	}	
		    }	        
        } else {
        	return 0; 
        }
		return defIconId;		
	}
	
	/**
	 * Resolves a condition-code string to a weather drawable id; theme false picks the black set
	 * and true the white set. The code is matched with contains, so it may sit inside a longer
	 * string.
	 */
	public static int getWeatherIcon(Context context, String iconCode, boolean theme){		
	    Resources resources = context.getResources();	    
	    String path;
	    // The "na" image is the result for any code that no check below matches, for example
	    // "d110", "d230" or "d330", which have no branch here.
	    if (!theme) {
	    	path = "weather1_na_black";	
	    } else {
	    	path = "weather1_na_white";		    	
	    }
	    int iconId = resources.getIdentifier(path, "drawable", context.getPackageName());	    		
		
	    // The checks are independent ifs, not else-ifs, so when the string holds several codes the
	    // last matching check in this order sets the path.
	    if (iconCode.contains("d000")) {
    	   	if (!theme) {
	    		// These branches put the whole input string into the name, not just the matched
	    		// code, so "d310" becomes "weather1_d310_black" but "xd310" would look for
	    		// "weather1_xd310_black".
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }

	    if (iconCode.contains("d100")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }

	    if (iconCode.contains("d200")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("d210")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("d211")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("d212")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("d220")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }

	    if (iconCode.contains("d221")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("d222")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("d240")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("d300")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("d310")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("d311")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("d312")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("d320")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }

	    if (iconCode.contains("d321")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("d322")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("d340")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }

	    if (iconCode.contains("n000")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }

	    if (iconCode.contains("n100")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }

	    if (iconCode.contains("n200")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("n210")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("n211")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("n212")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("n220")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }

	    if (iconCode.contains("n221")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("n222")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("n240")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("n300")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("n310")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("n311")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("n312")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("n320")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }

	    if (iconCode.contains("n321")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("n322")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }
	    
	    if (iconCode.contains("n340")) {
    	   	if (!theme) {
	    		path = "weather1_" + iconCode + "_black";	
	    	} else {
	    		path = "weather1_" + iconCode + "_white";		    	
	    	}
	    }

	    // From the 400 group on, day and night share one image, and the name is fixed instead of
	    // copied from the input: "n420" with theme true resolves "weather1_dn420_white".
	    if ((iconCode.contains("d400")) || (iconCode.contains("n400"))) {
    	   	if (!theme) {
	    		path = "weather1_dn400_black";	
	    	} else {
	    		path = "weather1_dn400_white";		    	
	    	}
	    }
	    
	    if ((iconCode.contains("d410")) || (iconCode.contains("n410"))) {
    	   	if (!theme) {
	    		path = "weather1_dn410_black";	
	    	} else {
	    		path = "weather1_dn410_white";		    	
	    	}
	    }
	    
	    if ((iconCode.contains("d411")) || (iconCode.contains("n411"))) {
    	   	if (!theme) {
	    		path = "weather1_dn411_black";	
	    	} else {
	    		path = "weather1_dn411_white";		    	
	    	}
	    }
	    
	    if ((iconCode.contains("d412")) || (iconCode.contains("n412"))) {
    	   	if (!theme) {
	    		path = "weather1_dn412_black";	
	    	} else {
	    		path = "weather1_dn412_white";		    	
	    	}
	    }
	    
	    if ((iconCode.contains("d420")) || (iconCode.contains("n420"))) {
    	   	if (!theme) {
	    		path = "weather1_dn420_black";	
	    	} else {
	    		path = "weather1_dn420_white";		    	
	    	}
	    }
	    
	    if ((iconCode.contains("d421")) || (iconCode.contains("n421"))) {
    	   	if (!theme) {
	    		path = "weather1_dn421_black";	
	    	} else {
	    		path = "weather1_dn421_white";		    	
	    	}
	    }
	    
	    if ((iconCode.contains("d422")) || (iconCode.contains("n422"))) {
    	   	if (!theme) {
	    		path = "weather1_dn422_black";	
	    	} else {
	    		path = "weather1_dn422_white";		    	
	    	}
	    }
	    
	    if ((iconCode.contains("d430")) || (iconCode.contains("n430"))) {
    	   	if (!theme) {
	    		path = "weather1_dn430_black";	
	    	} else {
	    		path = "weather1_dn430_white";		    	
	    	}
	    }
	    
	    if ((iconCode.contains("d431")) || (iconCode.contains("n431"))) {
    	   	if (!theme) {
	    		path = "weather1_dn431_black";	
	    	} else {
	    		path = "weather1_dn431_white";		    	
	    	}
	    }
	    
	    if ((iconCode.contains("d432")) || (iconCode.contains("n432"))) {
    	   	if (!theme) {
	    		path = "weather1_dn432_black";	
	    	} else {
	    		path = "weather1_dn432_white";		    	
	    	}
	    }
	    
	    if ((iconCode.contains("d440")) || (iconCode.contains("n440"))) {
    	   	if (!theme) {
	    		path = "weather1_dn440_black";	
	    	} else {
	    		path = "weather1_dn440_white";		    	
	    	}
	    }

	    // Checked last, so "n999" falls back to the "na" image even if an earlier check also
	    // matched.
	    if (iconCode.contains("n999")) {
    	   	if (!theme) {
	    		path = "weather1_na_black";	
	    	} else {
	    		path = "weather1_na_white";		    	
	    	}
	    }
		
	    // This lookup decides the result; a built name with no drawable behind it returns 0.
	    iconId = resources.getIdentifier(path, "drawable", context.getPackageName());	    		
	    return iconId;
	}
	
	/**
	 * Case-insensitive linear search; when nothing matches, the loop runs out and the result
	 * equals arr.length, not -1. With arr {"de","fr"}, "FR" gives 1 and "it" gives 2.
	 */
	public static int indexOfIgnoreCase(String x, String[] arr) {
		int i;
		for (i = 0; i < arr.length; i++) {
			// A null element compares as false, but a null x throws.
			if (x.equalsIgnoreCase(arr[i])) {
				break;
			}
		}
		return i;
	}

	/**
	 * Builds "<external storage root>/DT/weather/video" from the device's external storage path;
	 * nothing is created or checked here.
	 */
	public static String getVideoDirectory() {
		String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		return sdcard + File.separatorChar + "DT" + File.separatorChar + "weather" + File.separatorChar + "video";
	}

	/**
	 * Returns the full file path of the clip for a weather drawable id, or "" when external
	 * storage is not mounted or the id has no case below.
	 */
	public static String getVideoPath(int resId) {
		String videoPath = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String dirPath = getVideoDirectory() + File.separatorChar;
			// The id to file name pairs match getVideoFileName, so a drawable added to one switch
			// needs the same case in the other for path and name to agree.
			switch (resId) {
			case R.drawable.weather_cloudy:
				videoPath = dirPath + "cloudy.mp4";
				break;
			case R.drawable.weather_cloudy_night:
				videoPath = dirPath + "cloudy_night.mp4";
				break;
			case R.drawable.weather_dust:
				videoPath = dirPath + "dust.mp4";
				break;
			case R.drawable.weather_fog:
				videoPath = dirPath + "fog.mp4";
				break;
			case R.drawable.weather_hailstone:
				videoPath = dirPath + "hailstone.mp4";
				break;
			case R.drawable.weather_light_rain:
				videoPath = dirPath + "light_rain.mp4";
				break;
			case R.drawable.weather_overcast:
				videoPath = dirPath + "overcast.mp4";
				break;
			case R.drawable.weather_rain:
				videoPath = dirPath + "rain.mp4";
				break;
			case R.drawable.weather_rain_showers:
				videoPath = dirPath + "rain_showers.mp4";
				break;
			case R.drawable.weather_rainstorm:
				videoPath = dirPath + "rainstorm.mp4";
				break;
			case R.drawable.weather_sleet:
				videoPath = dirPath + "sleet.mp4";
				break;
			case R.drawable.weather_snow:
				videoPath = dirPath + "snow.mp4";
				break;
			case R.drawable.weather_sunny:
				videoPath = dirPath + "sunny.mp4";
				break;
			case R.drawable.weather_sunny_night:
				videoPath = dirPath + "sunny_night.mp4";
				break;
			case R.drawable.weather_t_storms:
				videoPath = dirPath + "t_storms.mp4";
				break;
			}
		}
		return videoPath;
	}
	
	/**
	 * Looks the code up in the country_codes array and returns the entry at the same index of
	 * country_names; the two arrays are paired by position.
	 */
	public static String getCountryName(Context ctx, String countryCode) {
		Resources res = ctx.getResources();
		String[] codeList = res.getStringArray(R.array.country_codes);
		String[] nameList = res.getStringArray(R.array.country_names);
		// On no match the index equals codeList.length, and the bounds check then keeps the code
		// unchanged as long as nameList is not longer than codeList; "DE" at index 3 returns
		// nameList[3].
		int index = indexOfIgnoreCase(countryCode, codeList);
		if (index >= 0 && index < nameList.length){
			countryCode = nameList[index];
		}
		return countryCode;
	}
	
	public static String capitalizeWords(String str) {
		String[] words = str.split(",");
		for (int i = 0; i < words.length; i++) {
			str = words[i].trim();
			if (str != null && str.length() != 0)
				str = Character.toUpperCase(str.charAt(0))
						+ (str.length() > 1 ? str.substring(1) : "");
		}
		return str;
	}

	/**
	 * Turns a "yyyy-MM-dd" or "yyyy-MM-dd kk:mm:ss" string into text in the given Android
	 * DateFormat pattern by first rewriting it to day-first form and then parsing that back into a
	 * Date.
	 */
	public static String formatDate(String format, String date) {
		String dateStr = normalizeDate(date);
		try{
			SimpleDateFormat dateFormat = null;
			// The length test is made on the original input, the same test normalizeDate uses, so
			// the parse pattern matches the layout normalizeDate produced: "2014-03-07 08:05:09"
			// becomes "07.03.2014 08:05:09" and is read with the time pattern.
			if (date.length() > 10) {
				dateFormat = new SimpleDateFormat("dd.MM.yyyy kk:mm:ss", Locale.getDefault());
			} else {
				dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
			}
			// If parsing fails, for example because normalizeDate could not read the input and
			// returned it as is, the method returns that string without the requested formatting.
			Date d = dateFormat.parse(dateStr);
			dateStr = DateFormat.format(format, d).toString();
		} catch (ParseException e) {
		}
		return dateStr;
	}
	
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		boolean connected = false;
		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo is called three times; the null check on the first call guards
			// the other two.
			connected = (manager.getActiveNetworkInfo() != null
					&& manager.getActiveNetworkInfo().isConnected() && manager
					.getActiveNetworkInfo().isAvailable());
			if (connected) {
				TelephonyManager telephony = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				boolean roaming = telephony.isNetworkRoaming();
				// While roaming, the result follows the roaming-update preference; when not
				// roaming the first result stands.
				if (roaming) {
					if (Preferences.isRoamingUpdate(context)) {
						connected = true;
					} else {
						connected = false;
					}
				}
			}
			// With WiFi-only set, the result is replaced by whether the active network type is
			// WiFi or WiMAX, so a mobile connection gives false here even if the checks above gave
			// true.
			if (Preferences.isOnlyWiFiUpdate(context)) {
				ConnectivityManager connectivity = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
				boolean isWiFi = false;
				if (netInfo != null) {
					if (netInfo.getType() == ConnectivityManager.TYPE_WIFI
							|| netInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
						isWiFi = true;
					}
				}
				connected = isWiFi;
			}
		} catch (Exception e) {
		}
		return connected;
	}

	/**
	 * Gives only the clip's file name for a weather drawable id, with the same pairs as
	 * getVideoPath; an unknown id gives "". Unlike getVideoPath it does not check whether storage
	 * is mounted.
	 */
	public static String getVideoFileName(int resId) {
		String videoFile = "";
		switch (resId) {
		case R.drawable.weather_cloudy:
			videoFile = "cloudy.mp4";
			break;
		case R.drawable.weather_cloudy_night:
			videoFile = "cloudy_night.mp4";
			break;
		case R.drawable.weather_dust:
			videoFile = "dust.mp4";
			break;
		case R.drawable.weather_fog:
			videoFile = "fog.mp4";
			break;
		case R.drawable.weather_hailstone:
			videoFile = "hailstone.mp4";
			break;
		case R.drawable.weather_light_rain:
			videoFile = "light_rain.mp4";
			break;
		case R.drawable.weather_overcast:
			videoFile = "overcast.mp4";
			break;
		case R.drawable.weather_rain:
			videoFile = "rain.mp4";
			break;
		case R.drawable.weather_rain_showers:
			videoFile = "rain_showers.mp4";
			break;
		case R.drawable.weather_rainstorm:
			videoFile = "rainstorm.mp4";
			break;
		case R.drawable.weather_sleet:
			videoFile = "sleet.mp4";
			break;
		case R.drawable.weather_snow:
			videoFile = "snow.mp4";
			break;
		case R.drawable.weather_sunny:
			videoFile = "sunny.mp4";
			break;
		case R.drawable.weather_sunny_night:
			videoFile = "sunny_night.mp4";
			break;
		case R.drawable.weather_t_storms:
			videoFile = "t_storms.mp4";
			break;
		}
		return videoFile;
	}	
	
	/**
	 * Maps a condition code found anywhere in the string to a localized description, treating the
	 * day ("d") and night ("n") forms alike.
	 */
	public static String getWeatherDescription(Context ctx, String conditions) {
		Resources res = ctx.getResources();
		// This default is also returned when no code below is found, for example "d999" or "x",
		// and when conditions is null.
		String description = res.getString(R.string.weather_no_conditions_data);
		if (conditions != null && conditions != "") {
			// The chain is else-if in ascending code order, so when the string holds several codes
			// the lowest one listed wins; "n231 d100" yields mostly clear.
			if (conditions.contains("d000") || conditions.contains("n000")) {
				description = res.getString(R.string.wt_clear);
			} else if (conditions.contains("d100") || conditions.contains("n100")) {
				description = res.getString(R.string.wt_mostly_clear);
			} else if (conditions.contains("d110") || conditions.contains("n110") || conditions.contains("d120") || conditions.contains("n120") ||
					conditions.contains("d130") || conditions.contains("n130")) {
				description = res.getString(R.string.wt_mostly_clear_pos_rain);
			} else if (conditions.contains("d111") || conditions.contains("n111") || conditions.contains("d121") || conditions.contains("n121") ||
					conditions.contains("d131") || conditions.contains("n131")) {
				description = res.getString(R.string.wt_mostly_clear_pos_wet_snow);
			} else if (conditions.contains("d112") || conditions.contains("n112") || conditions.contains("d122") || conditions.contains("n122") ||
					conditions.contains("d132") || conditions.contains("n132")) {
				description = res.getString(R.string.wt_mostly_clear_pos_snow);
			} else if (conditions.contains("d140") || conditions.contains("n140")) {
				description = res.getString(R.string.wt_mostly_clear_pos_ts_rain);
			} else if (conditions.contains("d141") || conditions.contains("n141")) {
				description = res.getString(R.string.wt_mostly_clear_pos_ts_wet_snow);
			} else if (conditions.contains("d142") || conditions.contains("n142")) {
				description = res.getString(R.string.wt_mostly_clear_pos_ts_snow);
			} else if (conditions.contains("d200") || conditions.contains("n200")) {
				description = res.getString(R.string.wt_partly_cloudy);
			} else if (conditions.contains("d210") || conditions.contains("n210")) {
				description = res.getString(R.string.wt_partly_cloudy_l_rain);
			} else if (conditions.contains("d211") || conditions.contains("n211")) {
				description = res.getString(R.string.wt_partly_cloudy_l_wet_snow);
			} else if (conditions.contains("d212") || conditions.contains("n212")) {
				description = res.getString(R.string.wt_partly_cloudy_l_snow);
			} else if (conditions.contains("d220") || conditions.contains("n220")) {
				description = res.getString(R.string.wt_partly_cloudy_showers);
			} else if (conditions.contains("d221") || conditions.contains("n221")) {
				description = res.getString(R.string.wt_partly_cloudy_wet_snow_showers);
			} else if (conditions.contains("d222") || conditions.contains("n222")) {
				description = res.getString(R.string.wt_partly_cloudy_snow_showers);
			} else if (conditions.contains("d230") || conditions.contains("n230")) {
				description = res.getString(R.string.wt_partly_cloudy_rain);
			} else if (conditions.contains("d231") || conditions.contains("n231")) {
				description = res.getString(R.string.wt_partly_cloudy_wet_snow);
			} else if (conditions.contains("d232") || conditions.contains("n232")) {
				description = res.getString(R.string.wt_partly_cloudy_snow);
			} else if (conditions.contains("d240") || conditions.contains("n240")) {
				description = res.getString(R.string.wt_partly_cloudy_pos_ts_rain);
			} else if (conditions.contains("d241") || conditions.contains("n241")) {
				description = res.getString(R.string.wt_partly_cloudy_pos_ts_wet_snow);
			} else if (conditions.contains("d242") || conditions.contains("n242")) {
				description = res.getString(R.string.wt_partly_cloudy_pos_ts_snow);
			} else if (conditions.contains("d300") || conditions.contains("n300")) {
				description = res.getString(R.string.wt_cloudy);
			} else if (conditions.contains("d310") || conditions.contains("n310")) {
				description = res.getString(R.string.wt_cloudy_l_rain);
			} else if (conditions.contains("d311") || conditions.contains("n311")) {
				description = res.getString(R.string.wt_cloudy_l_wet_snow);
			} else if (conditions.contains("d312") || conditions.contains("n312")) {
				description = res.getString(R.string.wt_cloudy_l_snow);
			} else if (conditions.contains("d320") || conditions.contains("n320")) {
				description = res.getString(R.string.wt_cloudy_showers);
			} else if (conditions.contains("d321") || conditions.contains("n321")) {
				description = res.getString(R.string.wt_cloudy_wet_snow_showers);
			} else if (conditions.contains("d322") || conditions.contains("n322")) {
				description = res.getString(R.string.wt_cloudy_snow_showers);
			} else if (conditions.contains("d330") || conditions.contains("n330")) {
				description = res.getString(R.string.wt_cloudy_rain);
			} else if (conditions.contains("d331") || conditions.contains("n331")) {
				description = res.getString(R.string.wt_cloudy_wet_snow);
			} else if (conditions.contains("d332") || conditions.contains("n332")) {
				description = res.getString(R.string.wt_cloudy_snow);
			} else if (conditions.contains("d340") || conditions.contains("n340")) {
				description = res.getString(R.string.wt_cloudy_ts_rain);
			} else if (conditions.contains("d341") || conditions.contains("n341")) {
				description = res.getString(R.string.wt_cloudy_ts_wet_snow);
			} else if (conditions.contains("d342") || conditions.contains("n342")) {
				description = res.getString(R.string.wt_cloudy_ts_snow);
			} else if (conditions.contains("d400") || conditions.contains("n400")) {
				description = res.getString(R.string.wt_overcast);
			} else if (conditions.contains("d410") || conditions.contains("n410")) {
				description = res.getString(R.string.wt_overcast_l_rain);
			} else if (conditions.contains("d411") || conditions.contains("n411")) {
				description = res.getString(R.string.wt_overcast_l_wet_snow);
			} else if (conditions.contains("d412") || conditions.contains("n412")) {
				description = res.getString(R.string.wt_overcast_l_snow);
			} else if (conditions.contains("d420") || conditions.contains("n420")) {
				description = res.getString(R.string.wt_overcast_showers);
			} else if (conditions.contains("d421") || conditions.contains("n421")) {
				description = res.getString(R.string.wt_overcast_wet_snow_showers);
			} else if (conditions.contains("d422") || conditions.contains("n422")) {
				description = res.getString(R.string.wt_overcast_snow_showers);
			} else if (conditions.contains("d430") || conditions.contains("n430")) {
				description = res.getString(R.string.wt_overcast_rain);
			} else if (conditions.contains("d431") || conditions.contains("n431")) {
				description = res.getString(R.string.wt_overcast_wet_snow);
			} else if (conditions.contains("d432") || conditions.contains("n432")) {
				description = res.getString(R.string.wt_overcast_snow);
			} else if (conditions.contains("d440") || conditions.contains("n440")) {
				description = res.getString(R.string.wt_overcast_ts_rain);
			} else if (conditions.contains("d441") || conditions.contains("n441")) {
				description = res.getString(R.string.wt_overcast_ts_wet_snow);
			} else if (conditions.contains("d442") || conditions.contains("n442")) {
				description = res.getString(R.string.wt_overcast_ts_snow);
			}
 		}
		return description;
	}	

	/**
	 * Rewrites "yyyy-MM-dd" to "dd.MM.yyyy", and anything longer than 10 characters from
	 * "yyyy-MM-dd kk:mm:ss" to "dd.MM.yyyy HH:mm:ss", with zero padding on every field. A null
	 * date throws at the length test.
	 */
	public static String normalizeDate(String date) {
		SimpleDateFormat dateFormat = null;
		// The length alone picks the pattern, so a date-only string with trailing text beyond 10
		// characters is parsed with the time pattern and fails.
		if (date.length() > 10){
			dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
		} else {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		}
		try {
			Date d = dateFormat.parse(date);
			Calendar c = Calendar.getInstance();
			c.setTime(d);

			String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
			if (day.length() < 2) {
				day = "0" + day;
			}

			// Calendar.MONTH counts from 0, hence the +1: March parses to 2 and is written "03".
			int monthNumber = c.get(Calendar.MONTH) + 1;
			String month;
			if (monthNumber < 10) {
				month = "0" + String.valueOf(monthNumber);
			} else {
				month = String.valueOf(monthNumber);
			}

			String year = String.valueOf(c.get(Calendar.YEAR));
			String dateStr = day + "." + month + "." + year;
			if (date.length() > 10) {
				// HOUR_OF_DAY gives 0 to 23, so "2014-03-07 08:05:09" yields hour "08" and the
				// result "07.03.2014 08:05:09".
				String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
				if (hour.length() < 2) {
					hour = "0" + hour;
				}
				String minute = String.valueOf(c.get(Calendar.MINUTE));
				if (minute.length() < 2) {
					minute = "0" + minute;
				}
				String seconds = String.valueOf(c.get(Calendar.SECOND));
				if (seconds.length() < 2) {
					seconds = "0" + seconds;
				}
				dateStr = dateStr + " " + hour + ":" + minute + ":" + seconds;
			}
			date = dateStr;

		} catch (ParseException e) {
		}
		return date;
	}	

	/**
	 * Allowed only when quiet hours are off or the current time lies outside them, and the network
	 * check passes; the network is not queried while quiet hours block.
	 */
	public static boolean isNotificationAllowed(Context ctx) {
		boolean allowed = true;
		if (Preferences.isQuietHoursEnabled(ctx)) {
			allowed = !Preferences.isInQuietHours(ctx);
		}
		if (allowed) {
			allowed = isNetworkAvailable(ctx);
		}
		return allowed;
	}
	
	/**
	 * Returns the degree sign alone, or the degree sign followed by "C" when the
	 * temperature-symbol preference is set.
	 */
	public static String getTemperatureUnit(Context ctx) {
		String unit = "\u00b0";
		if (Preferences.isShowTempSymbol(ctx)){
			unit = unit + "C";
		}
		return unit;
	}
	
	/**
	 * Maps the eight compass codes, case-insensitively, to localized strings: "nE" gives the
	 * wind_ne text. Any other value, such as "nne" or "", is returned unchanged, and a null code
	 * throws.
	 */
	public static String getWindDirection(Context ctx, String wd) {
		Resources res = ctx.getResources();
		if (wd.equalsIgnoreCase("n")) {
			wd = res.getString(R.string.wind_n);
		} else if (wd.equalsIgnoreCase("ne")) {
			wd = res.getString(R.string.wind_ne);
		} else if (wd.equalsIgnoreCase("nw")) {
			wd = res.getString(R.string.wind_nw);
		} else if (wd.equalsIgnoreCase("s")) {
			wd = res.getString(R.string.wind_s);
		} else if (wd.equalsIgnoreCase("se")) {
			wd = res.getString(R.string.wind_se);
		} else if (wd.equalsIgnoreCase("sw")) {
			wd = res.getString(R.string.wind_sw);
		} else if (wd.equalsIgnoreCase("e")) {
			wd = res.getString(R.string.wind_e);
		} else if (wd.equalsIgnoreCase("w")) {
			wd = res.getString(R.string.wind_w);
		}
		return wd;
	}

}
