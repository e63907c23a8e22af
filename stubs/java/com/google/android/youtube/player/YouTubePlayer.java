// Stand-in for the YouTube player interface (stubs/): only the members the app calls.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	interface Provider {
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	void addFullscreenControlFlag(int flag);

	void setOnFullscreenListener(OnFullscreenListener listener);

	void cueVideo(String videoId);
}
