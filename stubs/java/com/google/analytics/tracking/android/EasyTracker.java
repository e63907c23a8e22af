// Stand-in for Google Analytics v3's EasyTracker (stubs/): one tracker per process; screen starts
// and stops are sent as app views, logged only.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {
	private static EasyTracker sInstance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		send(MapBuilder.createAppView().set("&cd", activity.getClass().getName()).build());
	}

	public void activityStop(Activity activity) {
	}
}
