/*
 * Applies messages from the background video poller on the UI thread. A message may carry a
 * drawable id, which is shown in both the mask and background images. Its token hides the mask
 * only when it still matches the activity's current selection.
 */
package hd.dt.weather.about;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.weather.WeatherGlobals;

final class AboutHandler extends Handler {
	
	final ActivityAbout activity;
	
	AboutHandler(ActivityAbout about) {
		super();
		
		activity = about;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
	    
    	// Only some senders include a position; VideoStartPoller sends only a token, so its
    	// messages never change the images.
    	if (msg.getData().containsKey(WeatherGlobals.positionKey)) {
    		int resId = msg.getData().getInt(WeatherGlobals.positionKey);
    	 	activity.maskImage.setBackgroundResource(resId);
    	 	activity.backgroundImage.setBackgroundResource(resId);
    	}
    	
    	// Hide the mask only if the message belongs to the current page selection
    	if (msg.getData().getLong(WeatherGlobals.iterationNumberKey) == activity.animationToken) {
	   	 	activity.maskImage.setVisibility(View.GONE);
    	}
	}
	
}
