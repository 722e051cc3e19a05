/*
 * ListView subclass that lets rows be dragged by touching near the right edge.
 * onInterceptTouchEvent copies the row into a floating window, and onTouchEvent moves that copy,
 * resizes rows to mark the target slot and auto-scrolls. Releasing the finger ends the drag. All
 * of this runs only while a drag or drop listener is set. removeMode, read from preferences or set
 * to 2 by setTrashcan, selects fling, slide or trashcan behaviour, and stopDrag and
 * resetChildHeights undo the visual changes.
 */
package app.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * TouchInterceptor allows the user to grab items from an
 * adapter and drag them around
 */
public class TouchInterceptor extends ListView {
	/**
	 * The slot the dragged row would drop into; row layout is redone only when it changes.
	 */
	private int targetPosition;
	int dragPosition;
	/**
	 * The finger's offset within the touched row, and the raw-minus-view offsets; together they
	 * keep the floating copy under the finger.
	 */
	private int touchOffsetX;
	private int touchOffsetY;
	private int rawOffsetX;
	private int rawOffsetY;
	ImageView dragView;

	private WindowManager.LayoutParams windowParams;
	// removal style: 0 fling, 1 slide, 2 trashcan
	private int removeMode = -1;
	Rect tempRect = new Rect();
	private Bitmap dragBitmap;
	private final int touchSlop;
	private int itemHeight;
	private int halfItemHeight;
	private int expandedHeight;
	/**
	 * Outside this band the list auto-scrolls. At drag start the band widens to include the touch
	 * point; for example, y 50, slop 8 and height 900 give an upper bound of min(42, 300) = 42.
	 */
	private int lowerScrollBound;
	private int upperScrollBound;
	private WindowManager windowManager;
	private GestureDetector gestureDetector;
	private Drawable trashcan;
	private int listHeight;
	private DragListener dragListener;
	private DropListener dropListener;
	RemoveListener removeListener;

	public TouchInterceptor(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Without the preference, removeMode stays -1, which matches no removal mode.
		removeMode = context.getSharedPreferences("Music",
				Context.MODE_PRIVATE)
				.getInt("deletemode", -1);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		itemHeight = getResources().getDimensionPixelSize(
				R.dimen.normal_height);
		halfItemHeight = itemHeight / 2;
		expandedHeight = itemHeight;
	}

	/**
	 * Scans the visible rows from the bottom up and returns the hit position, or -1. For a
	 * negative y it retries 20 pixels lower and returns the row above that hit; for example, a hit
	 * at 4 gives 3.
	 */
	private int findPositionAt(final int x, int y) {
		if (y < 0) {
			final int pos = findPositionAt(x, y + 20);
			if (pos > 0) {
				return pos - 1;
			}
		}
		final Rect r = tempRect;
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).getHitRect(r);

			if (r.contains(x, y)) {
				return i + getFirstVisiblePosition();
			}
		}
		return -1;
	}

	/**
	 * Each step is skipped when its object is already gone, so calling this with no drag active
	 * does nothing.
	 */
	final void stopDrag() {
		if (dragView != null) {
			dragView.setVisibility(GONE);
			final WindowManager wm = (WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragView);
			dragView.setImageDrawable(null);
			dragView = null;
		}
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		if (trashcan != null) {
			trashcan.setLevel(0);
		}
	}

	/**
	 * Restores normal height and visibility to every visible row. When it runs out of children it
	 * lays the list out again; in delete mode it first rebinds the adapter and restores the scroll
	 * offset. It stops only when a child is still missing after that layout.
	 */
	final void resetChildHeights(final boolean deleteMode) {
		int i = 0;
		while (true) {
			View c = getChildAt(i);
			if (c == null) {
				if (deleteMode) {
					final int first = getFirstVisiblePosition();
					final int offset = getChildAt(0).getTop();
					setAdapter(getAdapter());
					setSelectionFromTop(first, offset);
				}
				// force children to be recreated where needed
				try {
					layoutChildren();
					c = getChildAt(i);
				} catch (final IllegalStateException ex) {
					// layoutChildren throws this sometimes. why?
				}
				if (c == null) {
					return;
				}
			}
			final ViewGroup.LayoutParams params = c.getLayoutParams();
			params.height = itemHeight;
			c.setLayoutParams(params);
			c.setVisibility(View.VISIBLE);
			i++;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		// The fling detector is created once, on the first event after a remove listener is set
		// while removeMode is 0.
		if (removeListener != null && gestureDetector == null) {
			if (removeMode == 0) {
				gestureDetector = new GestureDetector(getContext(),
						new FlingListener(this));
			}
		}
		if ((dragListener != null) || (dropListener != null)) {

			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				final int x = (int) ev.getX();
				final int y = (int) ev.getY();
				final int itemnum = pointToPosition(x, y);
				if (itemnum == AdapterView.INVALID_POSITION) {
					break;
				}
				// Rows must be RelativeLayout, or this cast fails.
				final RelativeLayout item = (RelativeLayout) getChildAt(itemnum
						- getFirstVisiblePosition());
				touchOffsetX = x - item.getLeft();
				touchOffsetY = y - item.getTop();
				rawOffsetX = (int) ev.getRawX() - x;
				rawOffsetY = (int) ev.getRawY() - y;
				// Only touches within 128 pixels of the right edge start a drag; any other touch
				// stops an old drag.
				if (x > getWidth() - 128) {
					item.setDrawingCacheEnabled(true);
					// Create a copy of the drawing cache so that it does not
					// get recycled
					// by the framework when the list tries to clean up memory
					final Bitmap bitmap = Bitmap.createBitmap(item
							.getDrawingCache());
					stopDrag();
					windowParams = new WindowManager.LayoutParams();
					windowParams.gravity = Gravity.TOP | Gravity.LEFT;
					// The screen position of the row's top-left corner, so the copy appears
					// exactly over the row.
					windowParams.x = x - touchOffsetX + rawOffsetX;
					windowParams.y = y - touchOffsetY + rawOffsetY;

					windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
					windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
					// The copy is neither focusable nor touchable, so events keep reaching the
					// list.
					windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
					windowParams.format = PixelFormat.TRANSLUCENT;
					windowParams.windowAnimations = 0;
					final Context context = getContext();
					final ImageView v = new ImageView(context);
					v.setPadding(0, 0, 0, 0);
					v.setImageBitmap(bitmap);
					dragBitmap = bitmap;
					windowManager = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);
					windowManager.addView(v, windowParams);
					dragView = v;
					targetPosition = itemnum;
					dragPosition = targetPosition;
					listHeight = getHeight();
					upperScrollBound = Math.min(y - touchSlop, listHeight / 3);
					lowerScrollBound = Math.max(y + touchSlop, listHeight * 2 / 3);
					// Returning false leaves the gesture with the list, whose onTouchEvent then
					// moves the copy.
					return false;
				}
				stopDrag();
				break;
			}
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		if (((dragListener != null) || (dropListener != null))
				&& (dragView != null)) {
			final int action = ev.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The bounds are read before stopDrag clears the view. In slide mode, a release
				// past three quarters of the width rebuilds the list; for example, an x above 600
				// for a width of 800.
				final Rect r = tempRect;
				dragView.getDrawingRect(r);
				stopDrag();

				if (removeMode == 1) {
					if (ev.getX() > (r.right * 3) / 4) {
						resetChildHeights(true);
						break;
					}
				}

				resetChildHeights(false);
				break;

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				final int x = (int) ev.getX();
				final int y = (int) ev.getY();
				// Slide mode fades the copy once it passes half its width; for example, w 800 and
				// x 600 give an alpha of 0.5.
				if (removeMode == 1) {
					final int w = dragView.getWidth();
					float alpha = 1.0f;
					if (x > w / 2) {
						alpha = ((float) (w - x)) / (w / 2);
					}
					windowParams.alpha = alpha;
				}
				// Only the fling and trashcan modes let the copy move sideways.
				if (removeMode == 0 || removeMode == 2) {
					windowParams.x = x - touchOffsetX + rawOffsetX;
				} else {
					windowParams.x = 0;
				}
				windowParams.y = y - touchOffsetY + rawOffsetY;
				windowManager.updateViewLayout(dragView, windowParams);
				// The trashcan level is 2 in the bottom quarter of the list, 1 past a quarter of
				// the copy's width, and 0 otherwise.
				if (trashcan != null) {
					final int width = dragView.getWidth();
					if (y > getHeight() * 3 / 4) {
						trashcan.setLevel(2);
					} else if (width > 0 && x > width / 4) {
						trashcan.setLevel(1);
					} else {
						trashcan.setLevel(0);
					}
				}

				// The target is the row under the copy's centre, shifted one down when it is at or
				// before the start position. It is 0 when the centre is above the list top; when
				// no row is found below, the rest of this step is skipped.
				final int itemnum = findPositionAt(0, y - touchOffsetY
						- halfItemHeight);
				int hitPos;
				if (itemnum >= 0) {
					hitPos = itemnum;
					if (itemnum <= dragPosition) {
						++hitPos;
					}
				} else if (y - touchOffsetY - halfItemHeight < 0) {
					hitPos = 0;
				} else {
					break;
				}

				if ((action == MotionEvent.ACTION_DOWN)
						|| (hitPos != targetPosition)) {
					targetPosition = hitPos;
					// d moves the enlarged row to the one after the target when dragging downward.
					final int last = targetPosition - getFirstVisiblePosition();
					int d = 0;
					if (targetPosition > dragPosition) {
						d = 1;
					}
					final int headerCount = getHeaderViewsCount();
					final int j = dragPosition - getFirstVisiblePosition();
					final View snapElement = getChildAt(j);
					int i = 0;
					while (true) {
						View c = getChildAt(i);
						if (c == null) {
							break;
						}

						int height = itemHeight;
						int visibility = View.VISIBLE;
						// A target among the header rows opens the gap at the first row after the
						// headers.
						if (targetPosition < headerCount && i == headerCount) {
							if (c.equals(snapElement)) {
								visibility = View.INVISIBLE;
							} else {
								height = expandedHeight;
							}
						} else if (c.equals(snapElement)) {
							// collapse the dragged item's slot once it has
							// moved away, unless it is the last item
							if (targetPosition != dragPosition
									&& getPositionForView(c) != getCount() - 1) {
								height = 1;
							} else {
								visibility = View.INVISIBLE;
							}
						} else if (i == last + d && targetPosition >= headerCount
								&& targetPosition < getCount() - 1) {
							height = expandedHeight;
						}
						final ViewGroup.LayoutParams params = c
								.getLayoutParams();
						params.height = height;
						c.setLayoutParams(params);
						c.setVisibility(visibility);
						i++;
					}
				}

				// Once the finger returns to the middle third, the bounds reset to thirds of the
				// list height.
				if (y >= listHeight / 3) {
					upperScrollBound = listHeight / 3;
				}
				if (y <= listHeight * 2 / 3) {
					lowerScrollBound = listHeight * 2 / 3;
				}
				int change = 0;
				// Scrolls down 16 pixels past the midpoint between the bound and the bottom,
				// otherwise 4, or 1 once the last row shows. Scrolling up uses -16 or -4 but stops
				// at the top. For example, with height 900, a y above 750 gives 16.
				if (y > lowerScrollBound) {
					// scroll the list up a bit
					if (getLastVisiblePosition() < getCount() - 1) {
						change = y > (lowerScrollBound + listHeight) / 2 ? 16
								: 4;
					} else {
						change = 1;
						// shouldn't the change be proportional to the
						// over-drag distance?
					}
				} else if (y < upperScrollBound) {
					// scroll the list down a bit
					change = y < upperScrollBound / 2 ? -16 : -4;
					if (getFirstVisiblePosition() == 0
							&& getChildAt(0).getTop() >= getPaddingTop()) {
						change = 0;
					}
				}
				if (change != 0) {
					smoothScrollBy(change, 30);
				}
				break;
			}
			// The event is consumed whenever a drag is active.
			return true;
		}

		return super.onTouchEvent(ev);
	}

	public void setDragListener(final DragListener l) {
		dragListener = l;
	}

	public void setDropListener(final DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(final RemoveListener l) {
		removeListener = l;
	}

	public void setTrashcan(final Drawable trash) {
		trashcan = trash;
		removeMode = 2;
	}
}
