package com.pr.software.beppegrillo;

public interface BeppeDefs {
	
	/**
	 * In the main activity, EPostsTypeFav selects pager page 1 and every other value selects page
	 * 0.
	 */
	public enum TPostsType {
		EPostsTypeUnknown,
		EpostTypeAll,
		EPostsTypeFav,
	}
	
	
	/**
	 * Preferences constants
	 */
	static final String SETTINGS_NAME = "BEPPE_GRILLO_SETTINGS";
	/**
	 * Preference keys. Renaming one leaves values saved under the old key unread.
	 */
	static final String SETTING_APP_VERSION = "SETTING_APP_VERSION";
	/**
	 * Format string with an int argument, e.g. 3 gives "SETTING_DISPLAY_MESSAGE_3".
	 */
	static final String SETTING_DISPLAY_MESSAGE_FORMAT = "SETTING_DISPLAY_MESSAGE_%d";
	static final String SETTING_DISPLAY_ADS = "SETTING_DISPLAY_ADS";
	
	/**
	 * Data loader ids
	 */
	static final int LOADER_ID_LOAD_LATEST_POSTS = 12345;
	
	/**
	 * Menu constants
	 */
	static final int save = 1057058;
	/**
	 * Used as menu item ids. They must not collide with other ids in the same menu, such as
	 * MENU_REFRESH = 1.
	 */
	static final int share = 1057057;
	static final int txtSize = 1057059;
	
	/**
	 * how often to check for new posts
	 */
	static final int CHECK_FOR_NEW_POSTS_INTERVAL_MILLISECONDS = 60 * 60 * 1000;
	

	static final String SETTING_MAX_NUM_POSTS = "SETTING_MAX_NUM_POSTS";
	static final String SETTING_SHOW_NEW_POSTS = "SETTING_SHOW_NEW_POSTS";
	static final String SETTING_IMAGES_WIFI_ONLY = "SETTING_IMAGES_WIFI_ONLY";
	static final String PREF_TEXT_ZOOM = "pref_text_zoom";
	static final String PREF_LAST_UPDATE = "last_updated";
	static final String PREF_SHOW_NOTIFICATIONS = "show_notifications"; 
	static final String SELECTED_POST_STATE = "selected_post_state";

}
