/*
 * Drives the options page of the main pager through Robolectric and checks that each setting is
 * stored in BeppeSharedPreferences and takes effect at once. Notifications schedule or clear an
 * alarm, and the Wi-Fi-only switch blocks or allows image downloads. The ad switch changes the
 * posts list's row count, and the post limit reaches the API object as well as the preferences.
 * The version label and the suggestions button open their dialog and screens. Every test starts
 * from openOptions; settings that must last are read back after restartApp or a second
 * openOptions.
 */
package com.pr.software.beppegrillo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pr.software.beppegrillo.view.MessageAlertDialog;
import com.pr.software.beppegrillo.view.NetworkImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 8: the Opzioni tab's settings and their effects. */
public class OptionsTest extends AppTestBase {

	/**
	 * Starts the main screen with its posts and pages to index 2, then idles the main looper until
	 * the notifications checkbox exists, because the options page's views only appear once that
	 * page is reached.
	 */
	private static BeppeGrilloMainPagerFragmentActivity openOptions() throws Exception {
		BeppeGrilloMainPagerFragmentActivity activity = startMainWithPosts();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		idleUntil("the options", () -> activity.findViewById(R.id.optionsReceiveNotifications) != null);
		return activity;
	}

	/**
	 * Reads the alarm service from the application context so its shadow can be asked for
	 * scheduled alarms.
	 */
	private static AlarmManager alarms() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	@Test
	public void notificationsSwitchTheHourlyCheckAndSurviveARestart() throws Exception {
		BeppeGrilloMainPagerFragmentActivity activity = openOptions();
		CheckBox notifications = (CheckBox) activity.findViewById(R.id.optionsReceiveNotifications);
		// Notifications start on, so the first click turns them off: the stored flag goes false
		// and no alarm remains scheduled.
		assertTrue(notifications.isChecked());
		notifications.performClick();
		assertFalse(BeppeSharedPreferences.getNotificationsEnabled());
		assertNull(shadowOf(alarms()).getNextScheduledAlarm());

		notifications.performClick();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		// The second click turns them back on, and the next alarm must fire about an hour from
		// now: 3600000 ms is 60 × 60 × 1000, and the one-minute tolerance absorbs the time between
		// scheduling and this check.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 3600000L) < 60000L);

		// A third click leaves them off, and the restarted app must read that stored state back
		// into the checkbox.
		notifications.performClick();
		restartApp();
		CheckBox again = (CheckBox) openOptions().findViewById(R.id.optionsReceiveNotifications);
		assertFalse(again.isChecked());
	}

	@Test
	public void imagesOnlyOnWifiStopsDownloadsOnOtherNetworksAtOnce() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the active network a connected mobile one, so the Wi-Fi-only rule blocks downloads
		// once it is switched on.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		BeppeGrilloMainPagerFragmentActivity activity = openOptions();
		activity.findViewById(R.id.optionsWifiOnly).performClick();
		assertTrue(BeppeSharedPreferences.getDownloadImagesOnlyOnWifi());
		// Idles the main looper so work posted by the click has run before a new image view is
		// created.
		shadowOf(Looper.getMainLooper()).idle();
		NetworkImageView blocked = new NetworkImageView(activity, null);
		blocked.setImageUrl("http://www.blog.example/images/sea.png");
		// With the rule on, setting a URL yields a ready bitmap straight away instead of a
		// download; one pixel at (5, 5) tells it apart from the real image.
		assertEquals(0xFF78909C, ((BitmapDrawable) blocked.getDrawable()).getBitmap().getPixel(5, 5));

		// Turning the rule off again must let a fresh view download the same URL, so the test
		// waits for the pixel the downloaded image carries.
		activity.findViewById(R.id.optionsWifiOnly).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		NetworkImageView loaded = new NetworkImageView(activity, null);
		loaded.setImageUrl("http://www.blog.example/images/sea.png");
		idleUntil("the image", () -> loaded.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) loaded.getDrawable()).getBitmap().getPixel(5, 5) == 0xFF00897B);
	}

	@Test
	public void showAdsAddsAndRemovesTheListsAdSlots() throws Exception {
		BeppeGrilloMainPagerFragmentActivity activity = openOptions();
		ListView list = (ListView) activity.findViewById(R.id.postslist);
		// Five rows means four posts plus one ad slot while ads are shown.
		assertEquals(5, list.getAdapter().getCount());
		activity.findViewById(R.id.optionsDisplayAdvertisment).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, list.getAdapter().getCount());
		// The opened post's page must also hide its ad container while ads are off.
		PostsPagerActivity pager = openPost(BeppeDefs.TPostsType.EpostTypeAll, 0, "La piazza si riempie".hashCode());
		// Pager pages are found by the tag FragmentPagerAdapter gives them, "android:switcher:"
		// plus the pager id, a colon and the position, here 0.
		View page = pager.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
		assertEquals(View.GONE, page.findViewById(R.id.ad_container).getVisibility());
		activity.findViewById(R.id.optionsDisplayAdvertisment).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Switching ads back on restores the slot.
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void theMaximumNumberOfPostsIsStoredAppliedAndRestored() throws Exception {
		BeppeGrilloMainPagerFragmentActivity activity = openOptions();
		Spinner max = (Spinner) activity.findViewById(R.id.maxPostsNumber);
		// Spinner positions map to stored limits 0 → 0, 1 → 100, 2 → 50; the loop visits 2, 1, 0
		// and ends on 2, so a reopened page must show position 2 selected.
		int[] stored = { 0, 100, 50 };
		for (int position : new int[] { 2, 1, 0, 2 }) {
			max.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(stored[position], BeppeSharedPreferences.getMaxPostsNum());
			// The same limit must reach the API object at once, not only the preferences.
			assertEquals(stored[position], BeppeApp.getApi().getMaxPostsNum());
		}
		Spinner again = (Spinner) openOptions().findViewById(R.id.maxPostsNumber);
		assertEquals(2, again.getSelectedItemPosition());
	}

	@Test
	public void theVersionLabelOpensOneInfoDialogWithTheCredits() throws Exception {
		BeppeGrilloMainPagerFragmentActivity activity = openOptions();
		TextView version = (TextView) activity.findViewById(R.id.appVersion);
		assertEquals("Il Blog di Beppe Grillo v2.3.8", version.getText().toString());
		version.performClick();
		// ShadowDialog.getLatestDialog returns the most recently created dialog.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		TextView credits = (TextView) info.findViewById(R.id.info);
		assertTrue(credits.getText().toString().contains("www.blog.example"));
		// A set movement method is what lets a TextView's links respond to taps.
		assertNotNull(credits.getMovementMethod());
		version.performClick();
		// A second click must show the same dialog again rather than create another, so the latest
		// dialog is still the same object.
		assertSame(info, ShadowDialog.getLatestDialog());
	}

	@Test
	public void suggestionsShowTheMessageUntilItIsTurnedOffThenTheMailChooser() throws Exception {
		BeppeGrilloMainPagerFragmentActivity activity = openOptions();
		activity.findViewById(R.id.sendSuggestions).performClick();
		// The first press opens the message screen rather than going straight to mail.
		Intent message = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageAlertDialog.MessageActivity.class.getName(), message.getComponent().getClassName());

		// Robolectric records the intent without starting the screen, so the test builds it from
		// that intent; the same intent later gives a second, fresh screen.
		MessageAlertDialog.MessageActivity screen = Robolectric.buildActivity(MessageAlertDialog.MessageActivity.class, message).setup().get();
		// Cancel closes the screen and opens nothing else.
		screen.findViewById(R.id.button_cancel).performClick();
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		screen = Robolectric.buildActivity(MessageAlertDialog.MessageActivity.class, message).setup().get();
		// Ticking the checkbox before Go turns the message off, so Go opens the mail chooser.
		screen.findViewById(R.id.checkBox).performClick();
		screen.findViewById(R.id.button_vai).performClick();
		assertMailChooser(shadowOf(screen).getNextStartedActivity());

		// With the message turned off, the options button now goes straight to the chooser.
		activity.findViewById(R.id.sendSuggestions).performClick();
		assertMailChooser(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Checks that the intent is a chooser wrapping the feedback mail, with the expected subject
	 * and a body that reports the platform version.
	 */
	private static void assertMailChooser(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Feedback Beppe Grillo app v2.3.8", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android Version: 35"));
	}
}
