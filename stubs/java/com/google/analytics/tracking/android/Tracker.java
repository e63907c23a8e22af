// Stand-in for Google Analytics v3's tracker (stubs/): hits are merged with the values set and
// logged; nothing is sent.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final Map<String, String> mValues = new HashMap<String, String>();

	public synchronized void set(String key, String value) {
		mValues.put(key, value);
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<String, String>(mValues);
		all.putAll(hit);
		Log.d("Analytics", all.toString());
	}
}
