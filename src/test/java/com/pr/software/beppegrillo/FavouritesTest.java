/*
 * Tests that the favourites tab and pager follow the saved column of posts, plus one adapter test
 * of a banner row. Saving and unsaving go through the content resolver, and the tests wait on the
 * main looper for the views to catch up. Each test starts from posts downloaded by the base
 * class's startMainWithPosts.
 */
package com.pr.software.beppegrillo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pr.software.beppegrillo.adapter.PostsListCursorAdapter;
import com.pr.software.beppegrillo.contentprovider.BeppeDataContract;
import com.pr.software.beppegrillo.fragments.FragmentBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 6: the Preferiti tab follows saves and opens its posts in the favourites' pager. */
public class FavouritesTest extends AppTestBase {

	/**
	 * Equals the _id that the feed parser gives this post, since ids are title hash codes.
	 */
	private static final long SOLE = "Energia dal sole".hashCode();

	@Test
	public void savedPostsAreListedAtOnceAndOpenInTheFavouritesPager() throws Exception {
		BeppeGrilloMainPagerFragmentActivity activity = startMainWithPosts();
		final ListView favourites = (ListView) activity.findViewById(R.id.listView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());

		setSaved(SOLE, 1);
		// The list updates from the provider change alone; the test never requeries it.
		idleUntil("the saved post", () -> favourites.getAdapter().getCount() == 1);
		assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());

		// The row id from the adapter is what the pager is expected to receive as the selected id.
		favourites.performItemClick(null, 0, favourites.getAdapter().getItemId(0));
		idleUntil("the pager to open", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
		FragmentBase.SelectedPostState state = open.getParcelableExtra(BeppeDefs.SELECTED_POST_STATE);
		assertEquals(BeppeDefs.TPostsType.EPostsTypeFav, state.mPostsType);
		assertEquals(SOLE, state.mCurrentSelectedId);

		setSaved(SOLE, 0);
		idleUntil("the removal", () -> favourites.getAdapter().getCount() == 0);
	}

	@Test
	public void theFavouritesPagerHoldsOnlySavedPosts() throws Exception {
		startMainWithPosts();
		setSaved(SOLE, 1);
		setSaved("La piazza si riempie".hashCode(), 1);
		// Index 1 with two saved posts selects the second of them, hence "post 2 di 2" below; the
		// other feed posts are not counted.
		PostsPagerActivity pager = openPost(BeppeDefs.TPostsType.EPostsTypeFav, 1, SOLE);
		assertEquals("Preferiti", pager.getSupportActionBar().getSubtitle());
		android.widget.TextView counter = (android.widget.TextView) pager.findViewById(R.id.postsCount);
		idleUntil("the counter", () -> counter.getText().length() > 0);
		assertEquals("post 2 di 2", counter.getText().toString());
	}

	@Test
	public void withAdsOnABannerRowShowsItsAdOnceLoaded() throws Exception {
		// The columns are the ones the adapter reads for a row; a null image and a zero time still
		// give a valid row.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "title", "read", "pubDayMilliseconds", "categories", "image" });
		cursor.addRow(new Object[] { 1, "Post", 0, 0, "", null });
		PostsListCursorAdapter adapter = new PostsListCursorAdapter();
		adapter.setCursor(cursor);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(activity);
		list.setAdapter(adapter);
		activity.setContentView(list);
		// One idle lets the list lay out its rows and the ad finish loading.
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.adview).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.progressBar).getVisibility());
	}

	private static void setSaved(long id, int saved) {
		ContentValues values = new ContentValues();
		values.put("saved", saved);
		// The id is joined into the selection string, so no selection arguments are needed.
		app().getContentResolver().update(BeppeDataContract.Posts.CONTENT_URI, values, "_id = " + id, null);
	}
}
