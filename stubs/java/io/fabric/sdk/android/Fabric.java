// Stand-in for Fabric (stubs/): with() keeps the kits it is given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
	private static Fabric sInstance;
	private final List<Kit> mKits;

	private Fabric(List<Kit> kits) {
		mKits = kits;
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (sInstance == null) {
			sInstance = new Fabric(Collections.unmodifiableList(Arrays.asList(kits)));
			for (Kit kit : kits) {
				Log.i("Fabric", "kit " + kit.getIdentifier());
			}
		}
		return sInstance;
	}

	public List<Kit> getKits() {
		return mKits;
	}
}
