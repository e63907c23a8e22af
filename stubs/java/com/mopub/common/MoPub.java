// Stand-in for the MoPub kit (stubs/): a kit with no network behind it.
package com.mopub.common;

import io.fabric.sdk.android.Kit;

public class MoPub extends Kit {
}
