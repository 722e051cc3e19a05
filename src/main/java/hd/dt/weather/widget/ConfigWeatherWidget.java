/*
 * Configuration screen shown when a widget is placed. It reads the widget id from the launching
 * intent, finishes when there is none, and wires the skin radio buttons and the add button to
 * their listeners. The result is set to cancelled first, so if nothing later sets RESULT_OK the
 * host discards the new widget.
 */
package hd.dt.weather.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import app.weather.R;

public class ConfigWeatherWidget extends Activity{

	int appWidgetId = 0;
	RadioButton lightSkinButton, darkSkinButton, noBackgroundButton;
	Button addButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.appwidget_config);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// The field starts at 0, which is the value of INVALID_APPWIDGET_ID, so a missing extras
		// bundle also lands here.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		lightSkinButton = (RadioButton) findViewById(R.id.lightSkinButton);
		darkSkinButton = (RadioButton) findViewById(R.id.darkSkinButton);
		noBackgroundButton = (RadioButton) findViewById(R.id.noBackground);
		addButton = (Button) findViewById(R.id.addButton);
		addButton.setOnClickListener(addClickListener);
		lightSkinButton.setOnClickListener(skinClickListener);
		darkSkinButton.setOnClickListener(skinClickListener);

	}

	/**
	 * Field initialisers run when the activity is constructed, before onCreate, so both listeners
	 * exist by the time onCreate attaches them; each listener is given this activity.
	 */
	private View.OnClickListener addClickListener = new BackgroundSaveListener(this);
	private View.OnClickListener skinClickListener = new CheckboxPreviewListener(this);
}
