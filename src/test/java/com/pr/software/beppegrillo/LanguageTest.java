/*
 * Tests choosing the feed language from the action bar's list navigation. A receiver counts
 * language-change broadcasts while the main screen switches to English, opens the pager on the
 * English feed, and is started again to show the choice is kept. The test then switches back and
 * checks that "it" is stored. latestTitles reads the titles from the rows the list adapter builds.
 */
package com.pr.software.beppegrillo;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.pr.software.beppegrillo.adapter.CursorInterface;
import com.pr.software.beppegrillo.api.BeppeApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Issue 9: the action bar's language list chooses the feed that Recenti and its pager show. */
public class LanguageTest extends AppTestBase {

	/**
	 * The English feed's titles in list order: three posts against four in the Italian feed.
	 */
	private static final List<String> ENGLISH = Arrays.asList("The city square fills up", "Power from the sun", "A clean sea");

	@Test
	public void pickingALanguageListsItsFeedAndTheChoiceIsKept() throws Exception {
		final int[] changes = new int[1];
		// Registered before the screen starts so that every broadcast is counted.
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				changes[0]++;
			}
		}, new IntentFilter(BeppeApi.INTENT_LANGUAGE_CHANGED));
		final BeppeGrilloMainPagerFragmentActivity activity = startMainWithPosts();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		// Index 0 is "Italiano", following the order of Config.LANGUAGES.
		assertEquals(0, bar.getSelectedNavigationIndex());

		bar.setSelectedNavigationItem(1);
		idleUntil("the English posts", () -> latestTitles(activity).equals(ENGLISH));
		TextView counter = (TextView) openPost(BeppeDefs.TPostsType.EpostTypeAll, 0, ENGLISH.get(0).hashCode()).findViewById(R.id.postsCount);
		// The counter shows the position among the three English posts and the title of the next
		// one.
		assertEquals("post 1 di 3, segue Power from the sun", counter.getText().toString());

		// a new start keeps English, and picking the shown language again changes nothing
		final BeppeGrilloMainPagerFragmentActivity again = startMainWithPosts();
		idleUntil("the English posts", () -> latestTitles(again).equals(ENGLISH));
		assertEquals(1, again.getSupportActionBar().getSelectedNavigationIndex());
		// One broadcast in all: the new screen's restoring of the stored choice sends none.
		assertEquals(1, changes[0]);

		again.getSupportActionBar().setSelectedNavigationItem(0);
		idleUntil("the Italian posts", () -> latestTitles(again).contains("La piazza si riempie"));
		assertEquals("it", BeppeSharedPreferences.getLanguage());
	}

	private static List<String> latestTitles(BeppeGrilloMainPagerFragmentActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.postslist);
		ListAdapter adapter = list.getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Adapter entries that are not posts are skipped; each post's row view is built to
			// read its title.
			if (adapter.getItem(i) instanceof CursorInterface.PostItem) {
				titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
			}
		}
		return titles;
	}
}
