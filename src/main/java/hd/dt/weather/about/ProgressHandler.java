/*
 * Turns download progress messages into on-screen text and bar visibility. msg.arg1 is a
 * percentage.
 */
package hd.dt.weather.about;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

public final class ProgressHandler extends Handler {
	  	
  	/**
  	 * Held weakly, so queued messages do not keep a finished activity alive.
  	 */
  	private final WeakReference activityRef;

	ProgressHandler(ActivityAbout about) {
		activityRef = new WeakReference(about);
	}
  	
	  @Override
    public final void handleMessage(Message msg) {
  	  try {
	          // If the activity has been collected, get() returns null. The resulting
	          // NullPointerException is caught and the message is dropped.
	          ActivityAbout activity = (ActivityAbout) activityRef.get();
	    	  int progress = msg.arg1;
	           
	    	  activity.progressText.setText(progress + "%");
	    	  // For example, arg1 = 42 shows "42%" with the bar visible. Any value of 100 or more
	    	  // hides both the bar and the text.
	    	  if (progress < 100) {
	    		  activity.progressBar.setVisibility(View.VISIBLE);
	    		  activity.progressText.setVisibility(View.VISIBLE);
	    	  }
	    	  else {
	    		  activity.progressBar.setVisibility(View.INVISIBLE);
	    		  activity.progressText.setVisibility(View.INVISIBLE);
	    	  }
	    	  
	    	  activity.downloadText.setVisibility(View.INVISIBLE);
  	  } catch (Exception e) {}
    }
}
