/*
 * Parcelable creator that rebuilds CirclePageIndicator.SavedState from a parcel, passing a zero
 * byte to its constructor, and allocates arrays of that type.
 */
package app.weather.view;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(
			final Parcel source) {
		return new CirclePageIndicator.SavedState(
						source, (byte) 0);
	}

	@Override
	public final Object[] newArray(
			final int size) {
		return new CirclePageIndicator.SavedState[size];
	}
}
