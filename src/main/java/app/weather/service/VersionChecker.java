/*
 * Checks for a newer app version in the background. Constructing a checker reads the installed
 * package's name and version, builds a user agent from them and queues the checker on
 * TaskExecutor. run then downloads the version JSON and posts it to a VersionHandler, which shows
 * the dialogs on the thread that built the checker. The download fields are filled by
 * DownloadClickListener and shared with the download receiver through this object.
 */
package app.weather.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;

import app.weather.WeatherApp;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VersionChecker implements Runnable
{
    public static final String TAG = VersionChecker.class.getSimpleName();
    
    protected Context context;
    protected String packageName;
    protected int versionCode;
    protected String versionName;
    protected String userAgent;
    protected boolean showDialog;
    /**
     * Created together with the checker, so the handler is bound to the looper of the constructing
     * thread, which must have one.
     */
    public Handler handler = new VersionHandler(this);
	BroadcastReceiver downloadReceiver = new DownloadReceiver(this);
    DownloadManager downloadManager;
    long downloadId;
    
    public VersionChecker(Context context, boolean showDialog)
    {
        this.context = context;
        this.showDialog = showDialog;
        
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        
            packageName = packageInfo.packageName;
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        }
        catch(Exception e)
        {
        	// Without package info, the check is never started.
        	return;
        }
        
        // Example: package a.b, version name 1.0 and code 3 give a.b/1.0 (3).
        userAgent = String.format("%s/%s (%d)", packageName, versionName, versionCode);
        TaskExecutor.execute(this);
    }
    
    private static String fetchText(String url, String userAgent) throws IOException
    {
        URLConnection connection = (new URL(url)).openConnection();
        // Connecting and reading each give up with an exception after six seconds.
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.connect();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte b[] = new byte[1024];

        while(true)
        {
            int i = in.read(b);

            if(i == -1)
            {
                break;
            }

            out.write(b, 0, i);
        }

        out.flush();
        out.close();
        in.close();
        // The bytes are decoded with the platform default charset.
        return new String(out.toByteArray());
    }
    
    static void unregisterDownloadReceiver(VersionChecker checker)
    {
        try
        {
            // Unregistering a receiver that is not registered throws, and that is ignored, so this
            // may be called whether or not the receiver was registered.
            WeatherApp.getInstance().unregisterReceiver(checker.downloadReceiver);
        }
        catch(Exception e){}
    }
    
    @Override
    public void run()
    {
        // First try without the leading character, then with the full text
        try
        {
        	JSONObject json = new JSONObject(fetchText("https://downloads.example/app/version.md", userAgent).substring(1));
        	// The what value -1 marks the message, but the handler only checks that obj is a
        	// JSONObject.
        	Message.obtain(handler, -1, json).sendToTarget();
        }
        catch(Exception e)
        {
            // If both attempts fail, nothing is posted and no dialog appears.
            try
            {
            	JSONObject json = new JSONObject(fetchText("https://downloads.example/app/version.md", userAgent));
            	Message.obtain(handler, -1, json).sendToTarget();
            }
            catch(Exception e1)
            {
            }
        }
    }
}
