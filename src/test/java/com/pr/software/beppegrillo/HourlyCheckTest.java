/*
 * Tests the scheduled check for new posts and the single-post notification. The first test plays
 * the alarm by hand: it reads the intent saved in the alarm, passes it to the receiver, starts the
 * service the receiver asked for, then waits for the notification and for the next alarm. The
 * second shows the receiver cancelling instead when notifications are off. The third builds
 * single-post notifications directly and checks their tags and their tap intent.
 */
package com.pr.software.beppegrillo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.pr.software.beppegrillo.api.sync.BeppeApiService;
import com.pr.software.beppegrillo.api.sync.BeppeApiSyncReceiver;
import com.pr.software.beppegrillo.api.sync.BuildNotificationIntent;
import com.pr.software.beppegrillo.fragments.FragmentBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 9: the hourly alarm downloads the feed and notifies the new posts. */
public class HourlyCheckTest extends AppTestBase {

	private BuildNotificationIntent builder;

	@Test
	public void theHourlyAlarmDownloadsAndNotifiesNewPosts() throws Exception {
		BeppeApiService.registerCheckforNewPosts(app(), BeppeDefs.CHECK_FOR_NEW_POSTS_INTERVAL_MILLISECONDS);
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		long inAnHour = System.currentTimeMillis() + 60 * 60 * 1000L;
		// The alarm must be within a minute of an hour from now.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - inAnHour) < 60 * 1000L);

		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// Delivering the saved intent to the receiver stands for the alarm firing; the receiver
		// should answer by starting the service.
		new BeppeApiSyncReceiver().onReceive(app(), fired);
		Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BeppeApiService.class.getName(), started.getComponent().getClassName());
		// Creating and starting the service runs the download that ends in the notification.
		Robolectric.buildService(BeppeApiService.class, started).create().startCommand(0, 1);
		idleUntil("the notification", () -> shadowOf(notificationManager()).getNotification(74565) != null);

		Notification n = shadowOf(notificationManager()).getNotification(74565);
		assertEquals("4 nuovi post", n.extras.getString(Notification.EXTRA_TITLE));
		// Tapping the new-posts notification opens the main screen.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(BeppeGrilloMainPagerFragmentActivity.class.getName(), tap.getComponent().getClassName());
		// the download's end sets the next check an hour ahead
		idleUntil("the next check", () -> shadowOf(alarms).getNextScheduledAlarm() != null);
	}

	@Test
	public void withNotificationsOffTheAlarmCancelsInsteadOfChecking() {
		BeppeSharedPreferences.setNotificationsEnabled(false);
		BeppeApiService.registerCheckforNewPosts(app(), BeppeDefs.CHECK_FOR_NEW_POSTS_INTERVAL_MILLISECONDS);
		new BeppeApiSyncReceiver().onReceive(app(), new Intent(app(), BeppeApiSyncReceiver.class));
		// With notifications off, the receiver starts no service and leaves no alarm scheduled.
		assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	@Test
	public void aSinglePostNotificationWaitsForItsImageAndOpensThePost() throws Exception {
		// held here as BeppeApi holds it: the image manager keeps its observers only weakly
		builder = new BuildNotificationIntent();
		builder.buildNotification(42L, "Energia dal sole", "http://www.blog.example/images/sole.png", app(), 1);
		idleUntil("the notification", () -> !shadowOf(notificationManager()).getAllNotifications().isEmpty());
		// A single-post notification is tagged with its title and numbered with the title's hash
		// code, so each post has its own.
		Notification n = shadowOf(notificationManager()).getNotification("Energia dal sole", "Energia dal sole".hashCode());
		assertNotNull(n.contentView);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PostsPagerActivity.class.getName(), tap.getComponent().getClassName());
		// The tap intent opens the pager on the post whose id was given.
		FragmentBase.SelectedPostState state = tap.getParcelableExtra("selected_post_state");
		assertEquals(42L, state.mCurrentSelectedId);

		// an image that can't be had leaves the picture out, and the next post asks for it afresh
		String missing = "http://www.blog.example/images/missing.png";
		builder.buildNotification(43L, "Senza immagine", missing, app(), 1);
		idleUntil("the first", () -> shadowOf(notificationManager()).getNotification("Senza immagine", "Senza immagine".hashCode()) != null);
		builder.buildNotification(44L, "Ancora senza", missing, app(), 1);
		idleUntil("the second", () -> shadowOf(notificationManager()).getNotification("Ancora senza", "Ancora senza".hashCode()) != null);
	}
}
