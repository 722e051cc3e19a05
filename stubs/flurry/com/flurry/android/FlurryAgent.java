package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent, which no registry serves: it has the two methods the
 * app calls and does nothing else.
 */
public final class FlurryAgent {

	/**
	 * Both methods are empty here, unlike Flurry's agent, which opens and closes analytics
	 * sessions.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
