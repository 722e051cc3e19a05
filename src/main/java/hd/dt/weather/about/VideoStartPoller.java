/*
 * Runs on its own thread after a video starts. It waits until playback position moves past zero,
 * then sends the activity's current token to AboutHandler, which hides the mask on the UI thread.
 */
package hd.dt.weather.about;

import android.os.Bundle;
import android.os.Message;

import app.weather.WeatherGlobals;

final class VideoStartPoller implements Runnable {
	  
  	final AnimationEndListener listener;

	VideoStartPoller(AnimationEndListener animationListener) {
		listener = animationListener;
	}

	@Override
    public final void run() {
    	        
        while (true) {
        	try {
        		// Wait until playback has actually started before hiding the mask
		        while (0 >= listener.activity.videoView.getCurrentPosition()) { }

        		Message message = listener.activity.handler.obtainMessage(0);
	        	
	        	Bundle messageData = new Bundle();
	        	// The token is read when the message is sent, and AboutHandler compares it with
	        	// the token at handling time.
	        	messageData.putLong(WeatherGlobals.iterationNumberKey, listener.activity.animationToken);
	        	message.setData(messageData);
	        	
		        listener.activity.handler.sendMessage(message);
		        break;
        	} 
        	catch (IllegalStateException e) {
        		try {
        			Thread.sleep(40);
        		}
        		catch (InterruptedException e1) { }
			}
        }
    }
  
}
