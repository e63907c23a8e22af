/*
 * Decides on each launch whether to ask the user to rate the app, and shows the dialog that
 * records the answer. app_launched counts the launch and stores the first launch time in the
 * "apprater" preferences, then opens showRateDialog once both thresholds are met. That method
 * reuses the same editor, so a "Valuta" or "No, grazie" answer sets the flag that ends all later
 * checks.
 */
package com.pr.software.beppegrillo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.pr.software.beppegrillo.Config;
import com.pr.software.beppegrillo.R;

/**
 * Asks for a rating once the app has been launched enough times over enough days. Launches and
 * the first launch time are kept in the "apprater" preferences.
 */
public class AppRater {
	private static final String PREFS_NAME = "apprater";
	private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";

	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Once either answer sets this flag, launches are no longer counted.
		if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
			return;
		}

		final SharedPreferences.Editor editor = prefs.edit();
		// The count goes up on every call and is saved before the thresholds are checked.
		final long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		editor.putLong(KEY_LAUNCH_COUNT, launchCount);

		// Zero means no first launch is stored yet, so this call records the current time.
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(KEY_FIRST_LAUNCH, firstLaunch);
		}
		// Committed before deciding, so the count holds even if the dialog is never answered.
		editor.commit();

		// 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms; the 24L makes the product long.
		final long promptTime = firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000;
		// Both must hold: a seventh launch on the first day shows nothing, and the dialog waits
		// for a launch after three days. Past both thresholds it is shown on every launch until a
		// flag-setting answer, since "Più tardi" sets nothing.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= promptTime) {
			showRateDialog(activity, editor);
		}
	}

	private static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor) {
		final String appName = activity.getString(R.string.app_name);
		new AlertDialog.Builder(activity)
			.setTitle("Valuta " + appName)
			.setMessage("Se ti piace " + appName + ", dedica un momento a valutarla. Grazie per il tuo aiuto!")
			.setPositiveButton("Valuta", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					editor.putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
					// The app's own package name is appended to the link from Config.
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(Config.getShareAppLink() + activity.getPackageName())));
				}
			})
			.setNeutralButton("Più tardi", null)
			.setNegativeButton("No, grazie", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					editor.putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
				}
			})
			.show();
	}
}
