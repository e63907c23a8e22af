/*
 * Checks what happens when the app starts, using helpers from AppTestBase to start and restart it
 * against its stored preferences. It covers four things: the install and update flags,
 * version-gated migrations, the crash handler that writes report files, and AppRater's prompt. The
 * rating test reads and seeds AppRater's "apprater" preferences directly, under the keys
 * "launch_count" and "date_firstlaunch". The migration and crash tests need their setup to come
 * before restartApp(), because the app reads the package version and the default handler only when
 * it starts.
 */
package com.pr.software.beppegrillo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.DialogInterface;
import android.view.View;

import com.pr.software.beppegrillo.api.sync.BeppeApiService;
import com.pr.software.beppegrillo.network.CustomExceptionHandler;
import com.pr.software.beppegrillo.view.AppRater;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the app's start, its version check and migrations, crash files and the rating prompt. */
public class StartupTest extends AppTestBase {

	@Test
	public void theFirstStartIsAnInstallAndAnUpdateAndOpensTheThreeTabs() throws Exception {
		BeppeGrilloMainPagerFragmentActivity activity = startMainWithPosts();
		assertTrue(BeppeApp.isFirstInstall());
		assertTrue(BeppeApp.isUpdate());
		// 36 is the version code that the test package reports by default, which the first start
		// records as the last version seen.
		assertEquals(36, BeppeSharedPreferences.getLastVersion());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
		android.support.v4.view.PagerAdapter tabs = ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getAdapter();
		assertEquals("Recenti Preferiti Opzioni", tabs.getPageTitle(0) + " " + tabs.getPageTitle(1) + " " + tabs.getPageTitle(2));
		ArrayList<View> shown = new ArrayList<View>();
		activity.findViewById(R.id.postslist).findViewsWithText(shown, "La piazza si riempie", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, shown.size());
		// A single start counts as one launch for AppRater.
		assertEquals(1, activity.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 0));

		// The second start sees the version it stored, so neither flag is set.
		restartApp();
		assertFalse(BeppeApp.isFirstInstall());
		assertFalse(BeppeApp.isUpdate());
	}

	@Test
	public void migrationsRunOnlyAtTheFirstStartOfTheirVersion() throws Exception {
		// Editing the shadow's package info changes the version code that the next restartApp()
		// reports.
		PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
		BeppeSharedPreferences.setTextZoom(8);
		info.versionCode = 13;
		restartApp();
		// Moving to version 13 resets the text zoom to 0, but the second restart at the same
		// version leaves the new value of 8 alone.
		assertEquals(0, BeppeSharedPreferences.getTextZoom());
		BeppeSharedPreferences.setTextZoom(8);
		restartApp();
		assertEquals(8, BeppeSharedPreferences.getTextZoom());

		BeppeSharedPreferences.setNotificationsEnabled(false);
		// An alarm is scheduled here so the test can see whether the version 10 start cancels it
		// while notifications are off.
		BeppeApiService.registerCheckforNewPosts(app(), 1000);
		info.versionCode = 10;
		restartApp();
		assertNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		// The zoom still being 8 shows that the version 13 reset did not run again at version 10.
		assertEquals(8, BeppeSharedPreferences.getTextZoom());
	}

	@Test
	public void anUncaughtExceptionIsWrittenToTheCrashFolderAndHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] handedOn = new Throwable[1];
		// This handler is installed before the restart so that the app's handler, set up during
		// the restart, has it to hand the exception on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
		try {
			restartApp();
			IllegalStateException crash = new IllegalStateException("boom");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, handedOn[0]);
			// The report lands in cacheDir/crash; its first line is the exception's class name and
			// its second is its toString().
			File[] reports = new File(app().getCacheDir(), "crash").listFiles();
			assertEquals(1, reports.length);
			List<String> lines = Files.readAllLines(reports[0].toPath());
			assertEquals("java.lang.IllegalStateException", lines.get(0));
			assertEquals("java.lang.IllegalStateException: boom", lines.get(1));
		} finally {
			// The default handler is process-wide, so it is restored to keep later tests from
			// seeing this one.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	private static SharedPreferences rater() {
		return app().getSharedPreferences("apprater", Context.MODE_PRIVATE);
	}

	private static AlertDialog launch(Activity activity) {
		// Clearing the shadow first means a null result shows that this call opened no dialog,
		// rather than returning an older one.
		ShadowAlertDialog.reset();
		AppRater.app_launched(activity);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theRatingPromptNeedsEnoughLaunchesAndDaysAndHeedsItsAnswer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms, which is four days.
		long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L;
		rater().edit().putLong("launch_count", 5).putLong("date_firstlaunch", fourDaysAgo).commit();
		// Each call counts one more launch; with five stored and four days passed, no prompt
		// appears yet.
		assertNull(launch(activity));
		// With more launches now counted, a first launch of just now still keeps the prompt
		// hidden, so the day threshold is checked as well.
		rater().edit().putLong("date_firstlaunch", System.currentTimeMillis()).commit();
		assertNull(launch(activity));
		rater().edit().putLong("date_firstlaunch", fourDaysAgo).commit();

		// The neutral answer means "later": the next launch prompts again. Idling the main looper
		// runs the work posted by the click.
		launch(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(launch(activity));
		launch(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		// The positive answer opens the store link for the package, and no later launch prompts
		// again.
		assertEquals(Config.getShareAppLink() + "com.pr.software.beppegrillo", store.getDataString());
		assertNull(launch(activity));

		// Clearing the preferences undoes the positive answer, so the negative answer's own effect
		// can be tested from a fresh state.
		rater().edit().clear().putLong("launch_count", 10).putLong("date_firstlaunch", fourDaysAgo).commit();
		launch(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(launch(activity));
	}
}
