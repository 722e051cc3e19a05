/*
 * Starts a download of one icon's video when the download link is tapped. It swaps the link for
 * the progress bar first, or shows a network error toast when offline.
 */
package hd.dt.weather.about;

import android.view.View;
import android.widget.Toast;

import app.weather.R;
import app.weather.WeatherUtils;

final class DownloadClickListener implements View.OnClickListener {
  	
  	final AnimationEndListener listener;
	private final int iconRes;

	DownloadClickListener(AnimationEndListener animationListener, int resId) {
		listener = animationListener;
		iconRes = resId;
	}
  
	@Override
	public final void onClick(View v) {
		if (WeatherUtils.isNetworkAvailable(listener.activity.context)) {
			listener.activity.downloadText.setVisibility(View.INVISIBLE);
			listener.activity.progressBar.setVisibility(View.VISIBLE);
			
			// Any exception from creating or starting the task is dropped. In that case the
			// progress bar stays visible and the link stays hidden.
			try {
				(new DownloadTask(listener.activity, WeatherUtils.getVideoFileName(iconRes))).execute(new String[0]);
			}
			catch (Exception e) { }
		}
		else {
			Toast.makeText(listener.activity.context, R.string.network_error, Toast.LENGTH_LONG).show();
		}				
	}
  
}
