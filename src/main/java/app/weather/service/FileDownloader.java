/*
 * Downloads one URL on its own thread into a temporary file, then renames it to the target name
 * only when the byte count matches the reported length. Progress percentages go out as
 * Message.arg1 to whichever progress handlers of the weather and about screens are set when run
 * starts. A failure reports 100 to them and drops the partial file.
 */
package app.weather.service;

import android.content.Context;
import android.os.Message;

import app.weather.ActivityWeatherRoot;
import app.weather.ProgressHandler;
import hd.dt.weather.about.ActivityAbout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FileDownloader extends Thread
{
    private String url;
    private String directory;
    private String fileName;
    private Context context;
    private ProgressHandler weatherListener;
    private hd.dt.weather.about.ProgressHandler aboutListener;

    public FileDownloader(Context context, String url, String directory, String fileName)
    {
        this.url = url;
        this.directory = directory;
        this.fileName = fileName;
        this.context = context;
        weatherListener = null;
        aboutListener = null;
    }

    @Override
    public final void run()
    {
    	// The handlers are read when the thread starts, not at construction; an exception while
    	// reading leaves that listener null, so it gets no messages.
    	try
        {
        	weatherListener = ActivityWeatherRoot.progressHandler;
        }
        catch(Exception e){}
    	
    	try
        {
        	aboutListener = ActivityAbout.progressHandler;
        }
        catch(Exception e){}
    	
        File dirPath;
        
        // Without a directory, the app's private files directory is used.
        if(directory == null)
            dirPath = context.getFilesDir();
        else 
            dirPath = new File(directory);
 
        if(!dirPath.exists()) 
            dirPath.mkdirs();
               
        // Data goes to name.tmp first, so the target file is only touched by the final rename.
        File temp = new File(dirPath, fileName + ".tmp");
        File file = new File(dirPath, fileName);
        byte buf[] = new byte[65536];
        int bytesRead = 0;
        int fileLength = 0;
        
        try 
        {
            URL downloadUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.connect();

            // getContentLength returns -1 when the server gives no length.
            fileLength = connection.getContentLength();
            
            OutputStream os = new FileOutputStream(temp);
            InputStream is = connection.getInputStream();

            while(true)
            {
                int bufRead = is.read(buf);

                if(-1 == bufRead)
                   	break;

                bytesRead += bufRead;
                os.write(buf, 0, bufRead);
                
                if(weatherListener != null)
                {
                	Message msg = new Message();
                	// Multiplying by a long avoids int overflow for large files; example: 32768 of
                	// 131072 bytes gives 3276800 / 131072 = 25.
                	msg.arg1 = (int) ((bytesRead * 100L) / fileLength);
                	weatherListener.sendMessage(msg);
                }
                
                if(aboutListener != null)
                {
                	Message msg = new Message();
                	msg.arg1 = (int) ((bytesRead * 100L) / fileLength);
                	aboutListener.sendMessage(msg);
                }
            }

            os.close();
            is.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            
            if(weatherListener != null)
            {
	            Message msg = new Message();
	            // The value 100 tells the listeners the transfer is over even though it failed.
	            msg.arg1 = 100;
	            weatherListener.sendMessage(msg);
            }

            if(aboutListener != null)
            {
	            Message msg = new Message();
	            msg.arg1 = 100;
	            aboutListener.sendMessage(msg);
            }
            
            // The partial file is deleted here, so the size check below finds nothing to rename.
            temp.delete();
        }
        
        // Only a complete download replaces the target file; -1 is a length the server did not give
        if(temp.exists() && (fileLength == -1 || temp.length() == fileLength))
            temp.renameTo(file);
        else 
            temp.delete();
    }
}
