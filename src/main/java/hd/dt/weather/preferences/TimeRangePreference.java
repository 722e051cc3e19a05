/*
 * A dialog preference holding two times of day as minutes since midnight. Opening the dialog
 * builds two 24-hour pickers from the held values. A positive close converts the picked hours and
 * minutes back to minutes, refreshes the summary and commits both values. The setters alone change
 * only the held values and the summary.
 */
package hd.dt.weather.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * Lets the user pick the start and end of the quiet hours, in minutes of the day, and stores them
 * as quiet_hours_start and quiet_hours_end in "dt_weather", where Preferences.isInQuietHours reads
 * them.
 */
public class TimeRangePreference extends DialogPreference {
	private int mStartTime;
	private int mEndTime;
	private TimePicker mStartPicker;
	private TimePicker mEndPicker;

	public TimeRangePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStartTime(int minutes) {
		mStartTime = minutes;
		updateSummary();
	}

	public void setEndTime(int minutes) {
		mEndTime = minutes;
		updateSummary();
	}

	private void updateSummary() {
		// Integer division and remainder split the minutes, e.g. a start of 1350 and an end of 420
		// read "22:30 - 07:00". No order between start and end is enforced.
		setSummary(String.format("%02d:%02d - %02d:%02d", mStartTime / 60, mStartTime % 60,
				mEndTime / 60, mEndTime % 60));
	}

	private TimePicker createPicker(int minutes) {
		TimePicker picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		picker.setCurrentHour(minutes / 60);
		picker.setCurrentMinute(minutes % 60);
		return picker;
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Fresh pickers are built on every opening, so a cancelled dialog leaves no edited values
		// behind.
		mStartPicker = createPicker(mStartTime);
		mEndPicker = createPicker(mEndTime);
		layout.addView(mStartPicker);
		layout.addView(mEndPicker);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Reading the pickers relies on onCreateDialogView having run for this dialog.
			setStartTime(mStartPicker.getCurrentHour() * 60 + mStartPicker.getCurrentMinute());
			setEndTime(mEndPicker.getCurrentHour() * 60 + mEndPicker.getCurrentMinute());
			SharedPreferences.Editor edit = getContext()
					.getSharedPreferences("dt_weather", Context.MODE_PRIVATE).edit();
			edit.putInt("quiet_hours_start", mStartTime);
			edit.putInt("quiet_hours_end", mEndTime);
			edit.commit();
		}
	}
}
