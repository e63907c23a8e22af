// Stand-in for the YouTube player's initialisation results (stubs/).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS,
	SERVICE_MISSING,
}
