package hd.dt.weather.widget;

import android.view.View;

/**
 * This only reads the skin buttons. Unlike BackgroundSaveListener, it stores nothing, sends
 * nothing and does not finish.
 */
final class CheckboxPreviewListener
        implements View.OnClickListener {

    final ConfigWeatherWidget widget;

    CheckboxPreviewListener(ConfigWeatherWidget activity) {
        this.widget = activity;
    }

    @Override
    public final void onClick(View v) {
        // The preview is not changed by the chosen background
        this.widget.lightSkinButton.isChecked();
        this.widget.darkSkinButton.isChecked();
    }
}
