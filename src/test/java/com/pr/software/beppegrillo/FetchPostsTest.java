/*
 * Tests the feed download from start to list: what each stored row holds, the new-posts
 * notification, and that a second download keeps a post's flags. Further tests cover trimming
 * beyond the maximum, the daily flag, the five-minute limit, the retry path, the favourites URI
 * and notifications being switched off. Most tests download through the base class's fetchPosts
 * and then read the provider directly.
 */
package com.pr.software.beppegrillo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.pr.software.beppegrillo.api.BeppeApiStatus;
import com.pr.software.beppegrillo.api.sync.BuildNotificationIntent;
import com.pr.software.beppegrillo.contentprovider.BeppeDataContract;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 2: posts are downloaded from the feed, stored, notified, trimmed and listed. */
public class FetchPostsTest extends AppTestBase {

	/**
	 * The id the new-posts notification is posted under; HourlyCheckTest uses the same number.
	 */
	private static final int NEW_POSTS_NOTIFICATION = 74565;

	@Test
	public void startDownloadsStoresNotifiesAndListsTheFeed() throws Exception {
		// Only starting the main screen triggers this download; no fetchPosts call is made.
		BeppeGrilloMainPagerFragmentActivity activity = Robolectric.buildActivity(BeppeGrilloMainPagerFragmentActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.postslist);
		idleUntil("the posts", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);

		Cursor c = queryPosts(null);
		assertEquals(4, c.getCount());
		c.moveToPosition(1);
		assertEquals("Il video dell'assemblea", c.getString(c.getColumnIndex("title")));
		// The stored _id is the title's hash code, as the parser makes it.
		assertEquals("Il video dell'assemblea".hashCode(), c.getLong(c.getColumnIndex("_id")));
		assertEquals("Wed, 16 Dec 2026 09:15:00 +0100", c.getString(c.getColumnIndex("pubDate")));
		assertEquals(1797408900000L, c.getLong(c.getColumnIndex("pubDayMilliseconds")));
		assertEquals("http://www.blog.example/images/video.png", c.getString(c.getColumnIndex("image")));
		assertEquals("http://www.blog.example/videos/assemblea.mp4", c.getString(c.getColumnIndex("video")));
		assertEquals("it", c.getString(c.getColumnIndex("language")));
		// The row carries the version code the parser read from the stored preferences.
		assertEquals(36, c.getInt(c.getColumnIndex("app_version_code")));
		assertEquals(0, c.getInt(c.getColumnIndex("read")));
		c.moveToFirst();
		assertEquals("La piazza si riempie", c.getString(c.getColumnIndex("title")));
		assertEquals("Politica, Eventi", c.getString(c.getColumnIndex("categories")));
		c.close();

		Notification n = shadowOf(notificationManager()).getNotification(NEW_POSTS_NOTIFICATION);
		assertEquals("4 nuovi post", n.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void aSecondDownloadKeepsEachPostsReadSavedAndNotifiedState() throws Exception {
		assertEquals(BeppeApiStatus.TRequestStatus.ERequestFinished, fetchPosts(true));
		long id = "Energia dal sole".hashCode();
		ContentValues flags = new ContentValues();
		flags.put("read", 1);
		flags.put("saved", 1);
		flags.put("notified", 1);
		app().getContentResolver().update(BeppeDataContract.Posts.CONTENT_URI, flags, "_id = " + id, null);

		fetchPosts(true);

		// The same four items replace their rows instead of adding new ones, because their ids
		// come from their titles.
		assertEquals(4, queryPosts(null).getCount());
		Cursor c = queryPosts("_id = " + id);
		c.moveToFirst();
		assertEquals(1, c.getInt(c.getColumnIndex("read")));
		assertEquals(1, c.getInt(c.getColumnIndex("saved")));
		assertEquals(1, c.getInt(c.getColumnIndex("notified")));
	}

	@Test
	public void theOldestUnsavedPostsBeyondTheMaximumAreDeleted() throws Exception {
		fetchPosts(true);
		ContentValues saved = new ContentValues();
		saved.put("saved", 1);
		app().getContentResolver().update(BeppeDataContract.Posts.CONTENT_URI, saved, "_id = " + "Un mare pulito".hashCode(), null);
		BeppeSharedPreferences.setMaxPostsNum(1);
		BeppeApp.getApi().updateMaxPostsNum();

		// With a maximum of one, only the newest post stays, plus the saved one, which is not
		// deleted.
		fetchPosts(true);

		assertEquals(Arrays.asList("La piazza si riempie", "Un mare pulito"), titles(queryPosts(null)));
	}

	@Test
	public void theNewestPostOfEachDayIsFlagged() throws Exception {
		fetchPosts(true);
		// The feed's posts lie on two days, and only the newest of each carries the flag.
		assertEquals(Arrays.asList("La piazza si riempie", "Energia dal sole"), titles(queryPosts("last_for_the_day = 1")));
	}

	@Test
	public void postsAreAskedForAtMostEveryFiveMinutesUnlessForced() throws Exception {
		fetchPosts(false);
		// A second unforced request within five minutes starts nothing, while the forced one that
		// follows still runs.
		assertFalse(BeppeApp.getApi().requestPosts(false));
		assertEquals(BeppeApiStatus.TRequestStatus.ERequestFinished, fetchPosts(true));
	}

	@Test
	public void theNewPostsNotificationNamesUpToFourTitles() {
		assertNewPostsNotification(1, "1 nuovo post", 1, "www.blog.example");
		assertNewPostsNotification(4, "4 nuovi post", 4, "www.blog.example");
		// Six posts give three lines and a summary naming the other three, 6 - 3 = 3; four or
		// fewer are all listed with the plain summary.
		assertNewPostsNotification(6, "6 nuovi post", 3, "+3 post - www.blog.example");
	}

	private void assertNewPostsNotification(int count, String title, int lines, String summary) {
		// A cursor with only _id and title is all buildNotification reads here.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "title" });
		for (int i = 0; i < count; i++) {
			cursor.addRow(new Object[] { i, "Post " + i });
		}
		new BuildNotificationIntent().buildNotification(app(), cursor);
		Notification n = shadowOf(notificationManager()).getNotification(NEW_POSTS_NOTIFICATION);
		assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(lines, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
		assertEquals("Post 0", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
		assertEquals(summary, n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
	}

	@Test
	public void aFailedDownloadWithNothingStoredOffersRetry() throws Exception {
		// Makes the download fail; the base class clears this property after every test.
		System.setProperty("blog.down", "true");
		BeppeGrilloMainPagerFragmentActivity activity = Robolectric.buildActivity(BeppeGrilloMainPagerFragmentActivity.class).setup().get();
		final View retry = activity.findViewById(R.id.retry);
		idleUntil("the retry button", () -> retry.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

		System.clearProperty("blog.down");
		retry.performClick();
		// The retry button hides at once, before any idling.
		assertEquals(View.GONE, retry.getVisibility());
		final ListView list = (ListView) activity.findViewById(R.id.postslist);
		idleUntil("the posts", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
	}

	@Test
	public void aRowInsertedAsFavouriteIsStoredNamedAndGroupedThere() throws Exception {
		fetchPosts(true);
		ContentValues row = new ContentValues();
		row.put("_id", 5);
		row.put("title", "Salvato");
		row.put("pubDay", "2026-12-16");
		Uri inserted = app().getContentResolver().insert(BeppeDataContract.FavouritesPosts.CONTENT_URI, row);
		assertTrue(inserted.toString(), inserted.toString().startsWith(BeppeDataContract.FavouritesPosts.CONTENT_URI + "/"));
		// Only the inserted row appears, since the downloaded posts are not saved.
		assertEquals(Arrays.asList("Salvato"), titles(app().getContentResolver().query(BeppeDataContract.FavouritesPosts.CONTENT_URI_GROUP_BY_PUB_DAY, null, null, null, null)));
	}

	@Test
	public void withNotificationsOffADownloadSchedulesNoCheck() throws Exception {
		BeppeSharedPreferences.setNotificationsEnabled(false);
		fetchPosts(true);
		// Neither the next check's alarm nor the notification is set.
		assertNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertNull(shadowOf(notificationManager()).getNotification(NEW_POSTS_NOTIFICATION));
	}
}
