package app.weather.view;

import android.support.v4.view.as;

public interface PageIndicatorListener extends as {
	// This interface adds nothing.
}
