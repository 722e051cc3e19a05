/*
 * Runs weather updates on the IntentService worker thread, one intent at a time. Each intent first
 * checks the network, and a forced update marks every WidgetProvider widget as updating before
 * fetching. fetchWeather starts an UpdateThread for one named city or for every stored city. It
 * then waits for the last thread started and releases the wake lock held in WeatherGlobals.
 */
package app.weather.service;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import app.weather.R;
import app.weather.WeatherGlobals;
import app.weather.WeatherUtils;
import hd.dt.weather.data2.City;
import hd.dt.weather.database.WeatherDao;
import hd.dt.weather.provider.WeatherDataStore;
import hd.dt.weather.widget.WidgetProvider;

import java.util.List;

public class WeatherUpdateService extends IntentService
{
	private final String TAG = WeatherUpdateService.class.getSimpleName();
	
	private int[] widgetIds;
	private AppWidgetManager appWidgetManager;
	private UpdateThread updateThread;
	
	Context context;
	WeatherDataStore cityProvider;
	WeatherDao weatherRepository;
	
	public WeatherUpdateService()
	{
		super(WeatherUpdateService.class.getSimpleName());
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		context = this;
	}
	
	private void fetchWeather(Intent intent)
	{
		cityProvider = new WeatherDataStore(context);
		weatherRepository = new WeatherDao(context);
		
		if(intent != null && intent.hasExtra("city_name")) 
		{
		    String name = intent.getStringExtra("city_name");
		    
		    // With a null or empty name, no thread is started and the method returns at once.
		    if(name == null || name.isEmpty())
		        return;

		    City city = WeatherDataStore.getCity(name);
		    updateThread = new UpdateThread(this, context, city, (byte) 0);
		    updateThread.start();
	    	pause();
		}
		else
	    {
            int count = WeatherDataStore.countCities();
            
    		if(count > 0)
    		{
    	        List cities = WeatherDataStore.getCities();
    			
    			for(int i = 0; i < count; i++)
    			{
    		        City city = WeatherDataStore.getCity(((City) cities.get(i)).name);
    		        // updateThread is overwritten each round, so in the end it refers only to the
    		        // last city's thread.
    		        updateThread = new UpdateThread(this, context, city, (byte) 0);
    		        updateThread.start();
    	    		pause();
    			}
    		}
	    }
		
		// The running update thread holds the shared lock until it ends
		try
		{
			// Only that last thread is joined; an interrupt ends the wait, and the lock is
			// released anyway.
			if(updateThread != null)
				updateThread.join();
		}
		catch(InterruptedException e){}
		releaseWakeLock();
	}
	
	private static void pause()
	{
		try  
		{
		    Thread.sleep(10);
		} 
		catch(InterruptedException e){}
	}
	
	@Override
	public void onDestroy()
	{
		if(updateThread != null && (updateThread.getState() != Thread.State.TERMINATED))
		{
			updateThread.interrupt();
			updateThread = null;
		}
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
	    return null;
	}

	@Override
    protected void onHandleIntent(Intent intent)
	{
		if(context == null)
			context = getApplicationContext();
		
        boolean active = false;
        
        try
        {
            // An exception from the network check counts as offline.
            active = WeatherUtils.isNetworkAvailable(context);
        }
        catch(Exception e){}
        
        // Only the exact action string hd.dt.weather.ACTION_FORCE_UPDATE counts as forced.
        boolean updateForce = intent != null && intent.getAction() != null && intent.getAction().equals("hd.dt.weather.ACTION_FORCE_UPDATE");
        
		if(active && updateForce) 
		{
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_weather_4x2_new);

			appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName widget = new ComponentName(context, WidgetProvider.class);
			widgetIds = appWidgetManager.getAppWidgetIds(widget);
			
			for(int id : widgetIds)
			{
				remoteViews.setTextViewText(R.id.upd, getString(R.string.updating));
				appWidgetManager.updateAppWidget(id, remoteViews);
			}
			
			fetchWeather(intent);
		}
		else
		{
			// When the request is not both forced and online, the fetch still runs if
			// notifications are allowed; otherwise a network-error toast is shown.
			if(WeatherUtils.isNotificationAllowed(context))
    		    fetchWeather(intent);
    		else
    			Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
		}
    }

    static void releaseWakeLock()
    {
		// The lock is global, so any caller may release it; if release throws, the field keeps its
		// old value.
		if(WeatherGlobals.wakeLock != null)
		{
			try
			{
				WeatherGlobals.wakeLock.release();
				WeatherGlobals.wakeLock = null;
	        }
			catch(Exception e){}
		}
	}
}
