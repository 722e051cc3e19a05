/*
 * Builds each row of the app picker from the activity's shared fields: the resolved app's label,
 * icon and package name. When that app's launch intent matches the one stored for the activity's
 * current action, the row also gets a bold label and a visible selection icon.
 */
package hd.dt.weather.applist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.weather.R;

import java.util.List;

/**
 * Displays the list of available applications in activity.
 */
final class AppListAdapter extends ArrayAdapter {

	/**
	 * Owner whose packageManager, resolvedApps and action fields every row reads.
	 */
	final ActivityApplicationList activity;

	AppListAdapter(ActivityApplicationList activity, Context context,
			List objects) {
		super(context, R.layout.act_apps_list_item, objects);
		this.activity = activity;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		// Row views are recycled, and both branches below reset the typeface and icon visibility,
		// so a reused row does not keep another row's bold look.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			v = inflater.inflate(R.layout.act_apps_list_item, parent, false);
		} else {
			v = convertView;
		}

		// Built the same way onListItemClick builds the intent it saves, so sameIntent can match
		// it against the stored value.
		Intent intent = activity.packageManager
				.getLaunchIntentForPackage(((ResolveInfo) activity.resolvedApps.get(position)).activityInfo.applicationInfo.packageName);
		String title = ((ResolveInfo) activity.resolvedApps.get(position)).activityInfo.applicationInfo
				.loadLabel(activity.packageManager).toString();

		TextView label = (TextView) v.findViewById(R.id.label);
		label.setText(title);

		if (ActivityApplicationList.sameIntent(
				activity.getIntentForAction(activity.action), intent)) {
			label.setTypeface(null, Typeface.BOLD);
			ImageView selected = (ImageView) v.findViewById(R.id.icon_app_selected);
			selected.setVisibility(View.VISIBLE);
			// onListItemClick uses this tag to find and hide this icon when another row is chosen.
			selected.setTag("selected_item");
		} else {
			label.setTypeface(null, Typeface.NORMAL);
			ImageView selected = (ImageView) v.findViewById(R.id.icon_app_selected);
			selected.setVisibility(View.GONE);
		}

		Drawable icon = ((ResolveInfo) activity.resolvedApps.get(position)).activityInfo.applicationInfo
				.loadIcon(activity.packageManager);
		ImageView iconView = (ImageView) v.findViewById(R.id.icon);
		iconView.setImageDrawable(icon);
		TextView packageNameView = (TextView) v.findViewById(R.id.package_name);
		packageNameView
				.setText(((ResolveInfo) activity.resolvedApps.get(position)).activityInfo.applicationInfo.packageName);
		return v;
	}
}
