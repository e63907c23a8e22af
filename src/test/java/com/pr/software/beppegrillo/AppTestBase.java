package com.pr.software.beppegrillo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.NotificationManager;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.support.v4.content.LocalBroadcastManager;

import com.pr.software.beppegrillo.api.BeppeApi;
import com.pr.software.beppegrillo.api.BeppeApiStatus;
import com.pr.software.beppegrillo.contentprovider.BeppeDataContract;
import com.pr.software.beppegrillo.fragments.FragmentBase;

import com.pr.software.beppegrillo.asyncFramework.RunnableExecutorManager;
import com.pr.software.beppegrillo.asyncFramework.http.images.ImageManagerV2;
import com.pr.software.beppegrillo.view.NetworkImageView;

import example.blog.BlogServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app against the blog stand-in. Robolectric keeps a class loader, and so the app's
 * process-wide singletons, from one test to the next: they are cleared after each test so that
 * the next BeppeApp.onCreate builds them anew, as a new process would. Before that, the test's
 * downloads are let end and their callbacks run, so that none of them lands in the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startBlog() throws Exception {
		BlogServer.ensureStarted();
	}

	@After
	public void endTest() throws Exception {
		clearProcessState();
		// this test's screens, never destroyed, are not to hear the next test's broadcasts
		field(LocalBroadcastManager.class, "mInstance").set(null, null);
	}

	public void clearProcessState() throws Exception {
		final Object executors = field(RunnableExecutorManager.class, "sInstance").get(null);
		if (executors != null) {
			final Field tasks = field(RunnableExecutorManager.class, "mTaskCounter");
			idleUntil("the test's downloads", () -> ((Integer) tasks.get(executors)) == 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.clearProperty("blog.down");
		field(BeppeSharedPreferences.class, "sInstance").set(null, null);
		field(BeppeApp.class, "mConnectionManagerHelper").set(null, null);
		field(RunnableExecutorManager.class, "sInstance").set(null, null);
		field(ImageManagerV2.class, "sInstance").set(null, null);
		NetworkImageView.setNetworkDownloadEnabled(true);
		field(BeppeApp.class, "sIsFirstInstall").setBoolean(null, false);
	}

	/** Starts the app again on the data it left, as a new process would. */
	public void restartApp() throws Exception {
		clearProcessState();
		((BeppeApp) app()).onCreate();
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Asks the app's API for the feed and waits for the download to end; returns how it ended. */
	public static BeppeApiStatus.TRequestStatus fetchPosts(boolean force) throws Exception {
		final BeppeApiStatus.TRequestStatus[] end = new BeppeApiStatus.TRequestStatus[1];
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				BeppeApiStatus.TRequestStatus status = new BeppeApiStatus(intent).getStatus();
				if (status != BeppeApiStatus.TRequestStatus.ERequestInProgress) {
					end[0] = status;
				}
			}
		};
		LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, new IntentFilter(BeppeApi.INTENT_POSTS_DOWNLOAD));
		assertTrue("a download starts", BeppeApp.getApi().requestPosts(force));
		idleUntil("the download", () -> end[0] != null);
		LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
		return end[0];
	}

	public static Cursor queryPosts(String selection) {
		return app().getContentResolver().query(BeppeDataContract.Posts.CONTENT_URI, null, selection, null, null);
	}

	public static BeppeGrilloMainPagerFragmentActivity startMainWithPosts() throws Exception {
		BeppeGrilloMainPagerFragmentActivity activity = Robolectric.buildActivity(BeppeGrilloMainPagerFragmentActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.postslist);
		idleUntil("the posts", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
		return activity;
	}

	public static PostsPagerActivity openPost(BeppeDefs.TPostsType type, int index, long id) throws Exception {
		FragmentBase.SelectedPostState state = new FragmentBase.SelectedPostState();
		state.mPostsType = type;
		state.mCurrentSelectedIndex = index;
		state.mCurrentSelectedId = id;
		Intent open = new Intent(app(), PostsPagerActivity.class).putExtra(BeppeDefs.SELECTED_POST_STATE, state);
		PostsPagerActivity pager = Robolectric.buildActivity(PostsPagerActivity.class, open).setup().get();
		final ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
		idleUntil("the pager", () -> viewPager.getAdapter().getCount() > 0 && viewPager.getCurrentItem() == index);
		return pager;
	}

	public static NotificationManager notificationManager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static List<String> titles(Cursor c) {
		List<String> titles = new ArrayList<String>();
		while (c.moveToNext()) {
			titles.add(c.getString(c.getColumnIndex("title")));
		}
		c.close();
		return titles;
	}

	/** Runs the main looper, letting background work land, until the condition holds. */
	public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}
}
