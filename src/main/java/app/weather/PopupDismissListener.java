/*
 * Closes the one PopupWindow it was built with when its view is clicked; the adapter reference is
 * kept but not used.
 */
package app.weather;

import android.view.View;
import android.widget.PopupWindow;

final class PopupDismissListener implements View.OnClickListener {

    private final PopupWindow popup;

    PopupDismissListener(WeatherPagerAdapter adapter, PopupWindow popupWindow) {

        this.adapter = adapter;
        this.popup = popupWindow;
    }

    final WeatherPagerAdapter adapter;

    @Override
    public final void onClick(View v) {
        popup.dismiss();
    }
}
