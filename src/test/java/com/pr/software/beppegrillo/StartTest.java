package com.pr.software.beppegrillo;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void appStartsAndRecentiListsTheFeedPosts() throws Exception {
		BeppeGrilloMainPagerFragmentActivity activity = Robolectric.buildActivity(BeppeGrilloMainPagerFragmentActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.postslist);
		idleUntil("posts", new Callable<Boolean>() {
			public Boolean call() {
				return list.getVisibility() == View.VISIBLE && list.getChildCount() > 0;
			}
		});
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals("Recenti", pager.getAdapter().getPageTitle(0));
		ArrayList<View> found = new ArrayList<View>();
		list.findViewsWithText(found, "La piazza si riempie", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
	}
}
