/*
 * Provides an integer preference edited with a seek bar whose maximum, minimum, step and unit
 * labels come from XML attributes. One SeekBar is built per preference and moved into whichever
 * view the framework binds; its progress is offset so that progress 0 means the minimum. Dragging
 * snaps the value to the step, asks the change listener, then persists it, and releasing the bar
 * redraws the preference and broadcasts a widget font update. The bar is enabled only if
 * widget_4x2_custom_font was set in "dt_weather" when the preference was built.
 */
package hd.dt.weather.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import app.weather.R;

public class SeekBarPreference extends Preference implements
		OnSeekBarChangeListener {
	private final String TAG = getClass().getName();

	private static final String ANDROIDNS = "http://schemas.android.com/apk/res/android";
	private static final String DTNS = "http://prefs.example";
	/**
	 * Used by onGetDefaultValue when the XML default value has no integer.
	 */
	private static final int DEFAULT_VALUE = 50;

	private int mMaxValue = 100;
	private int mMinValue = 0;
	/**
	 * Step size. Values round to the nearest multiple; for example, interval 5 turns 23 into 25.
	 */
	private int mInterval = 1;
	/**
	 * The real value, not the bar position: progress equals mCurrentValue minus mMinValue.
	 */
	private int mCurrentValue;

	private String mUnitsLeft = "";
	private String mUnitsRight = "";
	private SeekBar mSeekBar;
	private TextView mStatusText;
	private Context mContext;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPreference(context, attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPreference(context, attrs);
	}

	private String getAttributeStringValue(AttributeSet attrs, String namespace,
			String name, String defaultValue) {
		String value = attrs.getAttributeValue(namespace, name);
		if (value == null)
			value = defaultValue;

		return value;
	}

	private void initPreference(Context context, AttributeSet attrs) {
		setValuesFromXml(attrs);
		// The bar's maximum progress is the span; for example, min 8 and max 40 give a maximum
		// progress of 32.
		mSeekBar = new SeekBar(context, attrs);
		mSeekBar.setMax(mMaxValue - mMinValue);
		mSeekBar.setOnSeekBarChangeListener(this);

		mContext = context;
		SharedPreferences prefs = mContext.getSharedPreferences("dt_weather", Context.MODE_PRIVATE);
		boolean customFont = prefs.getBoolean("widget_4x2_custom_font", false);
		// Read only once, at construction, so a change to the flag takes effect only when the
		// preference is rebuilt.
		mSeekBar.setEnabled(customFont);
	}

	private void setValuesFromXml(AttributeSet attrs) {
		// max comes from the android namespace, while min, interval and the unit labels come from
		// the custom one.
		mMaxValue = attrs.getAttributeIntValue(ANDROIDNS, "max", 100);
		mMinValue = attrs.getAttributeIntValue("prefs.example", "min", 0);

		mUnitsLeft = getAttributeStringValue(attrs, "prefs.example", "unitsLeft", "");
		String units = getAttributeStringValue(attrs, "prefs.example", "units", "");
		// unitsRight falls back to units, so a single units attribute labels the right side.
		mUnitsRight = getAttributeStringValue(attrs, "prefs.example", "unitsRight", units);

		try {
			// Set increment value
			String newInterval = attrs.getAttributeValue("prefs.example", "interval");
			// A non-numeric interval throws inside the try and is ignored, which keeps the step at
			// 1.
			if (newInterval != null)
				mInterval = Integer.parseInt(newInterval);
		} catch (Exception e) {
		}
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		try {
			// move our seekbar to the new view we've been given
			ViewParent oldContainer = mSeekBar.getParent();
			ViewGroup newContainer = (ViewGroup) view
					.findViewById(R.id.seekBarPrefBarContainer);

			// If the bar already sits in this container, nothing moves. Otherwise it is detached
			// from its old parent and added to the emptied new container.
			if (oldContainer != newContainer) {
				// remove the seekbar from the old view
				if (oldContainer != null) {
					((ViewGroup) oldContainer).removeView(mSeekBar);
				}
				// remove the existing seekbar (there may not be one) and add
				// ours
				newContainer.removeAllViews();
				newContainer.addView(mSeekBar, ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		} catch (Exception ex) {
		}

		updateView(view);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		RelativeLayout layout = null;

		try {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			layout = (RelativeLayout) inflater.inflate(
					R.layout.seek_bar_preference, parent, false);
		} catch (Exception e) {
		}

		// Returns null if inflation or the cast fails.
		return layout;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray attr, int index) {
		int defaultValue = attr.getInt(index, DEFAULT_VALUE);
		return defaultValue;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		int newValue = value + mMinValue;

		// Example with min 8 and interval 5: progress 15 gives 23, which is not a multiple of 5
		// and rounds to 25.
		if (newValue > mMaxValue)
			newValue = mMaxValue;
		else if (newValue < mMinValue)
			newValue = mMinValue;
		else if (mInterval != 1 && newValue % mInterval != 0)
			newValue = Math.round(((float) newValue) / mInterval) * mInterval;

		// change rejected, revert to the previous value
		if (!callChangeListener(newValue)) {
			// A rejected value moves the bar back to the last accepted value and stores nothing.
			seek.setProgress(mCurrentValue - mMinValue);
			return;
		}

		// change accepted, store it
		mCurrentValue = newValue;
		// mStatusText is assigned in updateView, so this relies on the view having been bound
		// first.
		mStatusText.setText(String.valueOf(newValue));
		persistInt(newValue);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if (restore)
			mCurrentValue = getPersistedInt(mCurrentValue);
		else {
			int temp = 0;
			try {
				// A default that is not an Integer leaves 0, and 0 is then persisted.
				temp = (Integer) defaultValue;
			} catch (Exception ex) {
			}

			persistInt(temp);
			mCurrentValue = temp;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
        // notifyChanged asks the framework to rebind the view, which refreshes the labels. The
        // broadcast lets the widgets pick up the new size.
        notifyChanged();
        // update widgets
        Intent intent = new Intent("hd.dt.weather.widget.FONT_UPDATE");
        mContext.sendBroadcast(intent);
	}

	protected void updateView(View view) {
		try {
			RelativeLayout layout = (RelativeLayout) view;
			mStatusText = (TextView) layout.findViewById(R.id.seekBarPrefValue);
			mStatusText.setText(String.valueOf(mCurrentValue));
			mStatusText.setMinimumWidth(30);
			// Uses the same minimum offset as onProgressChanged, so the bar and the stored value
			// stay in step.
			mSeekBar.setProgress(mCurrentValue - mMinValue);

			TextView unitsRight = (TextView) layout.findViewById(R.id.seekBarPrefUnitsRight);
			unitsRight.setText(mUnitsRight);

			TextView unitsLeft = (TextView) layout.findViewById(R.id.seekBarPrefUnitsLeft);
			unitsLeft.setText(mUnitsLeft);
		} catch (Exception e) {
		}
	}

}
