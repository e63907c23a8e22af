// Stand-in for MoPub's error codes (stubs/).
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL,
	NETWORK_FAILURE,
}
