/*
 * Gesture listener that TouchInterceptor uses in fling removal mode. A rightward fling faster than
 * 1000 that ends in the right third of the dragged image stops the drag and rebuilds the rows. For
 * example, a 600-pixel-wide image needs an end x above 400.
 */
package app.weather;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class FlingListener extends GestureDetector.SimpleOnGestureListener {

	final TouchInterceptor touchInterceptor;

	FlingListener(final TouchInterceptor interceptor) {
		super();
		touchInterceptor = interceptor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.SimpleOnGestureListener#onFling(android
	 * .view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public final boolean onFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {
		if (touchInterceptor.dragView != null) {
			if (velocityX > 1000) {
				final Rect r = touchInterceptor.tempRect;
				touchInterceptor.dragView.getDrawingRect(r);
				if ((e2.getX() > (r.right * 2) / 3)) {
					touchInterceptor.stopDrag();
					touchInterceptor.resetChildHeights(true);
				}
			}
			// Flings are consumed whenever a drag is active, even when they don't qualify.
			return true;
		}
		return false;
	}

}
