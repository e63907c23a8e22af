package com.pr.software.beppegrillo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pr.software.beppegrillo.asyncFramework.RunnableExecutorManager;
import com.pr.software.beppegrillo.asyncFramework.http.images.ImageManagerV2;
import com.pr.software.beppegrillo.view.NetworkImageView;

import example.blog.BlogServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app against the blog stand-in. Robolectric keeps a class loader, and so the app's
 * process-wide singletons, from one test to the next: they are cleared after each test so that
 * the next BeppeApp.onCreate builds them anew, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startBlog() throws Exception {
		BlogServer.ensureStarted();
	}

	@After
	public void clearProcessState() throws Exception {
		System.clearProperty("blog.down");
		clearStatic(BeppeSharedPreferences.class, "sInstance");
		clearStatic(BeppeApp.class, "mConnectionManagerHelper");
		clearStatic(RunnableExecutorManager.class, "sInstance");
		clearStatic(ImageManagerV2.class, "sInstance");
		NetworkImageView.setNetworkDownloadEnabled(true);
	}

	private static void clearStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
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
