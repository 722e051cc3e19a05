/*
 * Builds and shows a centered, focusable popup describing one forecast entry of the pager page's
 * city. On a click it sizes the popup from the screen width, inflates popup_layout and shows it
 * over the root view. It then fills the text from adapter.weathers at the stored position. The
 * weather data is read at click time, not when the listener is built, so it reflects the adapter's
 * current list. Any failure while reading or formatting the entry replaces the text with the
 * no-data message.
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

/**
 * Shows a centered popup for entry 1 (or the entry given) of the page's city. The title uses entry
 * 0's station.
 */
final class Day1ClickListener implements View.OnClickListener {
    /**
     * Page index into adapter.weathers; it selects which city's forecasts the popup reads.
     */
    private final int position;
    /**
     * Index into that city's forecasts list. The two-argument constructor fixes it at 1, while
     * showDetailedForecast passes any index.
     */
    private final int entry;

    Day1ClickListener(WeatherPagerAdapter adapter, int pos) {
        this(adapter, pos, 1);
    }

    Day1ClickListener(WeatherPagerAdapter adapter, int pos, int entry) {

        this.adapter = adapter;
        this.position = pos;
        this.entry = entry;
    }

    /**
     * Supplies the context for resources and system services, and the weathers list read on each
     * click.
     */
    final WeatherPagerAdapter adapter;

    @Override
    public final void onClick(View view) {

        DisplayMetrics metrics = adapter.context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        // Both sides start at the screen width divided by 1.44. For example, a 1080 px wide screen
        // gives 750 × 750.
        int popupWidth = (int) Math.round(width / 1.44);
        int popupHeight = (int) Math.round(width / 1.44);

        // Taller popup on small screens
        if (width < 700) {

            // Below 700 px the popup is 50 px taller than it is wide. For example, a 600 px screen
            // gives width 417 (600 / 1.44 = 416.67, rounded) and height 467.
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
        // A non-null background is what lets the outside-touch setting dismiss the popup on older
        // platform versions.
        popup.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup in the center of the screen
        popup.showAtLocation(view.getRootView(), Gravity.CENTER, 0, 0);

        // Close button & popup text
        ImageButton btnClose = (ImageButton) layout.findViewById(R.id.btn_hide_popup);
        TextView txtTitle = (TextView) layout.findViewById(R.id.textView1);
        txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);

        // The close button dismisses this particular popup instance.
        btnClose.setOnClickListener(new PopupDismissListener(adapter, popup));

        try {
            // The casts and both get calls run inside the try. A list shorter than entry + 1, or
            // an element of an unexpected type, therefore ends in the no-data text instead of a
            // crash.
            WeatherEntry dayEntry = (WeatherEntry) ((CityWeather) adapter.weathers.get(position)).forecasts.get(entry);
            // The title station comes from entry 0, because WeatherParser sets a station only on
            // obs entries; fc entries keep the "-" placeholder.
            String station = ((WeatherEntry) ((CityWeather) adapter.weathers.get(position)).forecasts.get(0)).getStation();

            Spannable txtStation = new SpannableString(station);
            txtStation.setSpan(new RelativeSizeSpan(1.4f), 0, txtStation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The min value plus unit is drawn at 2.5× and the max at 2.3×, so the two read as one
            // large "min/max" line.
            String minTemp = String.valueOf(dayEntry.getMinTemp()
                    + WeatherUtils.getTemperatureUnit(adapter.context));
            Spannable txtMinTemp = new SpannableString(minTemp);
            txtMinTemp.setSpan(new RelativeSizeSpan(2.5f),
                    0, minTemp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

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

            // The slash is drawn at 3× in a thin sans-serif face, so it separates the two
            // temperatures without dominating them.
            txtSeparator.setSpan(new RelativeSizeSpan(3.0f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtSeparator.setSpan(new TypefaceSpan("sans-serif-thin"), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableStringBuilder popupText = new SpannableStringBuilder();
            popupText.append(txtStation);
            popupText.append(":\n\n");
            // The date is uppercased with English casing rules, so the result does not depend on
            // the device locale's case mapping.
            popupText.append(WeatherUtils.formatDate("d MMMM, EEEE", dayEntry.getDate()).toUpperCase(Locale.ENGLISH));
            popupText.append("\n");
            popupText.append(txtMinTemp);
            popupText.append(txtSeparator);
            popupText.append(txtMaxTemp);
            popupText.append("\n");
            popupText.append(txtDescription);
            popupText.append("\n\n");
            popupText.append("...");

            txtTitle.setText(popupText);

        } catch (Exception e) {

            // The fallback shows the no-data string at 1.5× size in the same popup, which stays
            // open with its close button working.
            String txt = adapter.context.getResources().getString(R.string.weather_no_conditions_data);

            Spannable txtNoData = new SpannableString(txt);
            txtNoData.setSpan(new RelativeSizeSpan(1.5f), 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtTitle.setText(txtNoData);
        }

    }
}
