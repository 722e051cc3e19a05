/*
 * A view that acts as its ViewPager's page listener: setViewPager registers it, onPageSelected
 * records the current page and redraws, and every pager event is passed on to at most one listener
 * set from outside. onDraw lays the dots out in a row from the adapter's page count and fills the
 * dot of the recorded page. The recorded page survives a save of the view's state through
 * SavedState, written as one int after the superclass state.
 */
package app.weather.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per page of its ViewPager, the current page's dot filled, and passes every pager
 * event on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicatorListener {
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private boolean centered;

	public CirclePageIndicator(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// The radius is three density-independent pixels, e.g. 6 px at density 2. The spacing in
		// onDraw is three radii, which leaves a gap of one radius between dots.
		radius = 3 * context.getResources().getDisplayMetrics().density;
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);
	}

	public void setCentered(final boolean centered) {
		this.centered = centered;
		invalidate();
	}

	public void setViewPager(final ViewPager pager) {
		viewPager = pager;
		// This replaces any listener already on the pager, so other code must register through
		// setOnPageChangeListener to keep getting events.
		viewPager.setOnPageChangeListener(this);
		invalidate();
	}

	public void setOnPageChangeListener(final ViewPager.OnPageChangeListener pageListener) {
		listener = pageListener;
	}

	/**
	 * Moves the pager to item and reports that page as selected, also when the pager shows it
	 * already, as on the first load of the pages.
	 */
	public void setCurrentItem(final int item) {
		viewPager.setCurrentItem(item);
		onPageSelected(item);
	}

	public void refresh() {
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		final int count = viewPager.getAdapter().getCount();
		final float spacing = 3 * radius;
		float x = getPaddingLeft() + radius;
		if (centered) {
			// Centering ignores the padding. With spacing 18, width 100 and three pages, x = (100
			// - 36) / 2 = 32, so the dots sit at 32, 50 and 68 around the middle at 50.
			x = (getWidth() - (count - 1) * spacing) / 2;
		}
		final float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(x + i * spacing, y, radius, i == currentPage ? fillPaint : strokePaint);
		}
	}

	@Override
	public void onPageSelected(final int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrolled(final int position, final float offset, final int offsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, offset, offsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final SavedState state = new SavedState(super.onSaveInstanceState());
		state.currentPage = currentPage;
		return state;
	}

	@Override
	public void onRestoreInstanceState(final Parcelable state) {
		// The cast expects the state that onSaveInstanceState produced.
		final SavedState saved = (SavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		currentPage = saved.currentPage;
		invalidate();
	}

	/**
	 * Keeps the current page across a save of the view's state.
	 */
	static class SavedState extends BaseSavedState {
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();
		int currentPage;

		SavedState(final Parcelable superState) {
			super(superState);
		}

		/**
		 * Reads in the same order that writeToParcel writes: the superclass state first, then
		 * currentPage.
		 */
		SavedState(final Parcel source, final byte marker) {
			super(source);
			currentPage = source.readInt();
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(currentPage);
		}
	}
}
