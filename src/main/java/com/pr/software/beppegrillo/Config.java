package com.pr.software.beppegrillo;

/**
 * Fixed app settings: the languages offered for the feeds and the store page of the app.
 */
public class Config {

	/**
	 * The feeds' languages, in the order of the language codes "it" and "en".
	 */
	public static final String[] LANGUAGES = { "Italiano", "English" };

	/**
	 * The language codes stored by BeppeSharedPreferences.setLanguage, one per entry of LANGUAGES.
	 */
	public static final String[] LANGUAGE_CODES = { "it", "en" };

	/**
	 * Store page link; the package name is appended to it.
	 */
	public static String getShareAppLink() {
		return "https://play.google.com/store/apps/details?id=";
	}
}
