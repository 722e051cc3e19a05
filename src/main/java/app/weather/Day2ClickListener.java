/*
 * Shows a centered popup with the forecast at index 2 of the pager page's city, with the same
 * sizing, layout and text as Day1ClickListener. It behaves exactly like Day1ClickListener
 * constructed with entry 2. The city's forecasts are looked up in adapter.weathers when the click
 * happens, and the station for the title comes from entry 0. Any exception while reading or
 * formatting the data switches the popup text to the no-data message.
 */
package app.weather;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import hd.dt.weather.data.WeatherEntry;
import hd.dt.weather.data2.CityWeather;

import java.util.Locale;

final class Day2ClickListener implements View.OnClickListener {
    /**
     * Index of the page's city in adapter.weathers, read on each click.
     */
    private final int position;

    Day2ClickListener(WeatherPagerAdapter adapter, int pos) {

        this.adapter = adapter;
        this.position = pos;
    }

    /**
     * Gives access to the context and the current weathers list.
     */
    final WeatherPagerAdapter adapter;

    @Override
    public final void onClick(View view) {

        int popupHeight;
        int popupWidth;

        DisplayMetrics metrics = adapter.context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        // The popup is square at screen width / 1.44. For example, 1440 px gives 1000 × 1000.
        popupWidth = (int) Math.round(width / 1.44);
        popupHeight = (int) Math.round(width / 1.44);

        // Taller popup on small screens
        if (width < 700) {

            // Screens narrower than 700 px get 50 extra pixels of height. For example, 640 px
            // gives 444 wide (640 / 1.44 = 444.4, rounded) and 494 tall.
            popupHeight = Math.round(popupWidth + 50);
        }


        // Inflate the popup_layout.xml
        LayoutInflater layoutInflater = (LayoutInflater) adapter.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popup_layout, null);

        // Creating the PopupWindow
        final PopupWindow popup = new PopupWindow(layout, popupWidth,
                popupHeight, true);
        popup.setAnimationStyle(R.style.PopupAnimation);
        popup.setOutsideTouchable(true);
        // Without a background drawable, the outside-touch setting does not dismiss the popup on
        // older platform versions.
        popup.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup in the center of the screen
        popup.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);

        // Close button & popup text
        ImageButton btnClose = (ImageButton) layout.findViewById(R.id.btn_hide_popup);
        TextView txtTitle = (TextView) layout.findViewById(R.id.textView1);
        txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);

        // Each popup gets its own dismiss listener holding this popup instance.
        btnClose.setOnClickListener(new PopupDismissListener(adapter, popup));

        try {
            // A forecasts list with fewer than three entries throws here, which leads to the
            // no-data branch below.
            WeatherEntry dayEntry = (WeatherEntry) ((CityWeather) adapter.weathers.get(position)).forecasts.get(2);
            // The station is taken from entry 0, since only observation entries carry a station;
            // forecast entries hold the "-" placeholder.
            String station = ((WeatherEntry) ((CityWeather) adapter.weathers.get(position)).forecasts.get(0)).getStation();

            Spannable txtStation = new SpannableString(station);
            txtStation.setSpan(new RelativeSizeSpan(1.4f), 0, txtStation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // String.valueOf only wraps a concatenation that is already a String. A missing value
            // shows as "-" followed by the unit.
            String minTemp = String.valueOf(dayEntry.getMinTemp()
                    + WeatherUtils.getTemperatureUnit(adapter.context));
            Spannable txtMinTemp = new SpannableString(minTemp);
            txtMinTemp.setSpan(new RelativeSizeSpan(2.5f), 0, minTemp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String maxTemp = String.valueOf(dayEntry.getMaxTemp()
                    + WeatherUtils.getTemperatureUnit(adapter.context));
            Spannable txtMaxTemp = new SpannableString(maxTemp);
            txtMaxTemp.setSpan(new RelativeSizeSpan(2.3f), 0, maxTemp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String description = WeatherUtils.getWeatherDescription(adapter.context, dayEntry.getSymbol());
            Spannable txtDescription = new SpannableString(description);
            txtDescription.setSpan(new RelativeSizeSpan(1.4f), 0, description.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Define Separator
            String separator = "/";
            Spannable txtSeparator = new SpannableString(separator);

            // Both spans cover the single slash character at indices 0 to 1.
            txtSeparator.setSpan(new RelativeSizeSpan(3.0f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtSeparator.setSpan(new TypefaceSpan("sans-serif-thin"), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableStringBuilder popupText = new SpannableStringBuilder();
            popupText.append(txtStation);
            popupText.append(":\n\n");
            // The long date pattern spells out the month and weekday names. Uppercasing uses
            // Locale.ENGLISH rules, regardless of the device locale.
            popupText.append(WeatherUtils.formatDate("d MMMM, EEEE", dayEntry.getDate()).toUpperCase(Locale.ENGLISH));
            popupText.append("\n");
            popupText.append(txtMinTemp);
            popupText.append(txtSeparator);
            popupText.append(txtMaxTemp);
            popupText.append("\n");
            popupText.append(txtDescription);
            popupText.append("\n\n");
            // The popup text is ordered as station, blank line, date, min/max, description, then a
            // trailing ellipsis.
            popupText.append("...");

            txtTitle.setText(popupText);

        } catch (Exception e) {

            // The same no-data text is used whether the list was too short or any other step
            // threw.
            String txt = adapter.context.getResources().getString(R.string.weather_no_conditions_data);

            Spannable txtNoData = new SpannableString(txt);
            txtNoData.setSpan(new RelativeSizeSpan(1.5f), 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtTitle.setText(txtNoData);
        }


    }
}
