/*
 * Shows the result of a version check on the handler's thread. The JSON is compared with the
 * installed version code. An equal or lower version shows a no-updates dialog only when the check
 * asked for one. A higher version always offers an upgrade that starts the download.
 */
package app.weather.service;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import app.weather.R;

import org.json.JSONObject;

final class VersionHandler extends Handler
{
    final VersionChecker checker;
      
    VersionHandler(VersionChecker v)
    {
        checker = v;
    }
    
    @Override
    public final void handleMessage(Message message)
    {
        if(message.obj instanceof JSONObject)
        {
        	JSONObject json = (JSONObject) message.obj;
            // optInt gives 0 and optString an empty string for missing keys, so a response without
            // versionCode counts as no update.
            int version = json.optInt("versionCode");
            String title = json.optString("versionName");
            String feats = json.optString("features");
            String target = json.optString("target");
            
            if(version <= checker.versionCode)
            {
                if(checker.showDialog)
                {
                	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(checker.context);
                	AlertDialog dialog = dialogBuilder.setTitle(checker.context.getResources().getString(R.string.no_updates)).setMessage(Html.fromHtml(feats)).setPositiveButton(checker.context.getResources().getString(R.string.close), null).show();
                    TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        		    // The message view exists only after show(), so the text size is set
        		    // afterwards.
        		    textView.setTextSize(14);
                }
            }
            else
            {
            	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(checker.context);
            	// The target URL and the version title go to the download listener; declining goes
            	// to DialogOkListener.
            	AlertDialog dialog = dialogBuilder.setTitle(checker.context.getResources().getString(R.string.new_version) + ": " + title).setMessage(Html.fromHtml(feats)).setPositiveButton(checker.context.getResources().getString(R.string.upgrade), new DownloadClickListener(this, target, title)).setNegativeButton(checker.context.getResources().getString(R.string.not_now), new DialogOkListener(this)).show();
                TextView textView = (TextView) dialog.findViewById(android.R.id.message);
    		    textView.setTextSize(14);
            }
        }
    }
}
