// Stand-in for the YouTube player fragment (stubs/): as on a device without the YouTube app,
// initialisation reports that the service is missing.
package com.google.android.youtube.player;

import android.support.v4.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	public static YouTubePlayerSupportFragment newInstance() {
		return new YouTubePlayerSupportFragment();
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
	}
}
