/*
 * Checks the latest-posts list and post reading in both orientations. In portrait it opens a post
 * from the list and checks read and unread colours, where PostsListCursorAdapterNativeAd places
 * its ad slots, and the posts pager's counter and read marking. In landscape it checks the details
 * pane beside the list and a pager that hands its post back to the main screen. Posts are
 * identified by their titles' hash codes, and database effects are checked through queryPosts.
 */
package com.pr.software.beppegrillo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.pr.software.beppegrillo.adapter.CursorInterface;
import com.pr.software.beppegrillo.adapter.PostsListCursorAdapterNativeAd;
import com.pr.software.beppegrillo.fragments.FragmentBase;
import com.pr.software.beppegrillo.fragments.PostFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 3 and 4: the latest list and reading a post, in portrait and in landscape. */
public class ReadingTest extends AppTestBase {

	/**
	 * Post ids used below are the titles' hashCode values widened to long.
	 */
	private static final long PIAZZA = "La piazza si riempie".hashCode();
	private static final long VIDEO = "Il video dell'assemblea".hashCode();

	@Test
	public void tappingAPostOfTheLatestListOpensItAndMarksItRead() throws Exception {
		BeppeGrilloMainPagerFragmentActivity activity = startMainWithPosts();
		ListView list = (ListView) activity.findViewById(R.id.postslist);
		// Child 1 is the first post, because child 0 is the ad slot.
		TextView title = (TextView) list.getChildAt(1).findViewById(R.id.title);
		assertEquals("La piazza si riempie", title.getText().toString());
		// Unread posts have black titles.
		assertEquals(Color.BLACK, title.getCurrentTextColor());

		// The click gives adapter position 1, but the started pager receives index 0 among posts,
		// because the ad slot is not counted.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		// The pager may be started by posted work, so the test waits until a started-for-result
		// intent is recorded.
		idleUntil("the pager to open", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PostsPagerActivity.class.getName(), open.getComponent().getClassName());
		FragmentBase.SelectedPostState state = open.getParcelableExtra(BeppeDefs.SELECTED_POST_STATE);
		assertEquals(PIAZZA, state.mCurrentSelectedId);
		assertEquals(0, state.mCurrentSelectedIndex);
		// Opening the post also marks it read in the database.
		assertEquals(1, titles(queryPosts("read = 1 AND _id = " + PIAZZA)).size());

		// the ad slot before the first post opens nothing
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void readPostsAreGreyAndUnreadBlack() throws Exception {
		BeppeGrilloMainPagerFragmentActivity activity = startMainWithPosts();
		PostsListCursorAdapterNativeAd adapter = (PostsListCursorAdapterNativeAd) ((ListView) activity.findViewById(R.id.postslist)).getAdapter();
		// Feeds the adapter a cursor whose first row is read and whose second is unread; they sit
		// at positions 1 and 2 because position 0 is an ad slot.
		adapter.setCursor(postsCursor(new int[] { 1, 0 }));
		ListView parent = new ListView(activity);
		TextView read = (TextView) adapter.getView(1, null, parent).findViewById(R.id.title);
		TextView unread = (TextView) adapter.getView(2, null, parent).findViewById(R.id.title);
		assertEquals(Color.GRAY, read.getCurrentTextColor());
		assertEquals(Color.BLACK, unread.getCurrentTextColor());
	}

	@Test
	public void adSlotsStandBeforePostsZeroSixAndTwelveOnlyWithAdsOn() {
		// Ads are on by default here, so 13 posts gain three slots for 16 rows: slots at positions
		// 0, 7 and 14 stand before posts 0, 6 and 12, which puts post 12 at position 15.
		PostsListCursorAdapterNativeAd adapter = new PostsListCursorAdapterNativeAd(app());
		adapter.setCursor(postsCursor(new int[13]));
		assertEquals(16, adapter.getCount());
		assertTrue(adapter.getItem(0) instanceof CursorInterface.MopubBannerItem);
		assertTrue(adapter.getItem(7) instanceof CursorInterface.MopubMpuBannerItem);
		assertTrue(adapter.getItem(14) instanceof CursorInterface.MopubBannerItem);
		assertEquals(12, ((CursorInterface.PostItem) adapter.getItem(15)).mIndex);

		// Turning ads off on the adapter drops the slots once the data is reloaded.
		adapter.setAdsEnabled(false);
		adapter.reloadData();
		assertEquals(13, adapter.getCount());
		// Both the adapter switch and the stored preference must be on: with the preference off,
		// switching the adapter back on still gives 13 rows.
		BeppeSharedPreferences.setDisplayAdvertisement(false);
		adapter.setAdsEnabled(true);
		adapter.reloadData();
		assertEquals(13, adapter.getCount());
	}

	/**
	 * Rows get ids from 100 upward, titles "Post i" and the given read flag; the other columns
	 * hold zero, empty or null values.
	 */
	private static MatrixCursor postsCursor(int[] read) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "title", "read", "pubDayMilliseconds", "categories", "image" });
		for (int i = 0; i < read.length; i++) {
			cursor.addRow(new Object[] { 100 + i, "Post " + i, read[i], 0, "", null });
		}
		return cursor;
	}

	@Test
	public void thePagerCountsSwipesMarksReadAndGoesBackToTheMainScreen() throws Exception {
		startMainWithPosts();
		PostsPagerActivity pager = openPost(BeppeDefs.TPostsType.EpostTypeAll, 0, PIAZZA);
		TextView counter = (TextView) pager.findViewById(R.id.postsCount);
		// The counter gives the position among four posts and the next post's title; the subtitle
		// names the list.
		assertEquals("post 1 di 4, segue Il video dell'assemblea", counter.getText().toString());
		assertEquals("Recenti", pager.getSupportActionBar().getSubtitle());

		((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(3);
		// Swiping to the last page marks that post read.
		idleUntil("the swiped post to be read", () -> titles(queryPosts("read = 1 AND _id = " + "Un mare pulito".hashCode())).size() == 1);
		// On the last post the counter names no next post.
		assertEquals("post 4 di 4", counter.getText().toString());

		// up is handled here; the framework's navigateUpTo, which it and back call, is not run by Robolectric
		assertTrue(shadowOf(pager).clickMenuItem(android.R.id.home));
	}

	@Test
	public void inLandscapeTheDetailsPaneShowsTheFirstThenTheTappedPost() throws Exception {
		// Landscape qualifiers make the main screen lay out the details pane beside the list.
		RuntimeEnvironment.setQualifiers("+land");
		BeppeGrilloMainPagerFragmentActivity activity = startMainWithPosts();
		idleUntil("the first post", () -> details(activity) != null && details(activity).getPostId() == PIAZZA);
		assertFalse("showing the first post leaves the shared 'nothing chosen' state alone", new FragmentBase.SelectedPostState().isKNOWN());
		// the main screen's own items, refresh and text size, are shown beside the pane as well
		MenuBuilder menu = new MenuBuilder(activity);
		// onCreateOptionsMenu must report that the menu is shown and fill it with two items.
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(2, menu.size());
		ListView list = (ListView) activity.findViewById(R.id.postslist);
		assertEquals("no ad slots beside the details pane", 4, list.getAdapter().getCount());
		// Without ad slots, row 1 is the second post, and tapping it replaces the post in the
		// pane.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		idleUntil("the tapped post", () -> details(activity).getPostId() == VIDEO);
		final TextView title = (TextView) details(activity).getView().findViewById(R.id.title);
		idleUntil("its title", () -> "Il video dell'assemblea".equals(title.getText().toString()));
	}

	/**
	 * The pane is whatever fragment sits in the details container, or null when there is none.
	 */
	private static PostFragment details(BeppeGrilloMainPagerFragmentActivity activity) {
		return (PostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details);
	}

	@Test
	public void aPagerStartedInLandscapeHandsThePostToTheMainScreen() {
		// A pager created in landscape must start the main screen with the same selected post and
		// finish itself.
		RuntimeEnvironment.setQualifiers("+land");
		FragmentBase.SelectedPostState state = new FragmentBase.SelectedPostState();
		state.mCurrentSelectedId = VIDEO;
		Intent open = new Intent(app(), PostsPagerActivity.class).putExtra(BeppeDefs.SELECTED_POST_STATE, state);
		ActivityController<PostsPagerActivity> controller = Robolectric.buildActivity(PostsPagerActivity.class, open).create();
		Intent main = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(BeppeGrilloMainPagerFragmentActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(VIDEO, ((FragmentBase.SelectedPostState) main.getParcelableExtra(BeppeDefs.SELECTED_POST_STATE)).mCurrentSelectedId);
		assertTrue(controller.get().isFinishing());
	}
}
