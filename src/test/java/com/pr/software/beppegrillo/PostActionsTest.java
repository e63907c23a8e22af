/*
 * Opens the second post of the latest list in the posts pager and checks what its page offers: the
 * image and body, taps that launch the video and the original article, and the save and share menu
 * items. It also covers the text-size dialog and image loading through NetworkImageView: the
 * memory cache, redirects served by a local HTTP server, and the Wi-Fi-only placeholder. Most
 * tests begin with openVideoPost and reach the page fragment through the pager adapter's tag for
 * position 1. Images are told apart by the colour of the single pixel at (5, 5).
 */
package com.pr.software.beppegrillo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pr.software.beppegrillo.asyncFramework.http.images.ImageManagerV2;
import com.pr.software.beppegrillo.fragments.PostFragment;
import com.pr.software.beppegrillo.view.NetworkImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Job 5: a post's image, links, save, share and text size. */
public class PostActionsTest extends AppTestBase {

	/**
	 * The tests look posts up by their title's hashCode, widened to long.
	 */
	private static final long VIDEO = "Il video dell'assemblea".hashCode();
	private static final String VIDEO_IMAGE = "http://www.blog.example/images/video.png";

	/**
	 * Starts the main screen with posts, opens the pager at index 1 of the full list, and waits
	 * until that page shows the expected title.
	 */
	private PostsPagerActivity openVideoPost() throws Exception {
		startMainWithPosts();
		PostsPagerActivity pager = openPost(BeppeDefs.TPostsType.EpostTypeAll, 1, VIDEO);
		idleUntil("the post", () -> "Il video dell'assemblea".equals(text(pager, R.id.title)));
		return pager;
	}

	/**
	 * Looks the page up by the tag FragmentPagerAdapter gives position 1; the result is null until
	 * the pager has made the page.
	 */
	private static PostFragment page(PostsPagerActivity pager) {
		return (PostFragment) pager.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
	}

	/**
	 * Returns null while the page or its view is not yet built, so idleUntil can poll it without
	 * throwing.
	 */
	private static String text(PostsPagerActivity pager, int id) {
		PostFragment page = page(pager);
		return page == null || page.getView() == null ? null : ((TextView) page.getView().findViewById(id)).getText().toString();
	}

	/**
	 * Reads the pixel at (5, 5) of a bitmap drawable; any other drawable, or none, gives 0, which
	 * matches none of the expected colours.
	 */
	private static int pixel(ImageView view) {
		Drawable drawable = view.getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getPixel(5, 5) : 0;
	}

	@Test
	public void aPostShowsItsImageAndBodyAndOpensItsVideoAndLink() throws Exception {
		PostsPagerActivity pager = openVideoPost();
		assertTrue(text(pager, R.id.postContent).startsWith("Guarda il video integrale"));
		final NetworkImageView image = (NetworkImageView) page(pager).getView().findViewById(R.id.postimage);
		idleUntil("the image", () -> pixel(image) == 0xFF8E24AA);

		image.performClick();
		// Tapping the image launches a view intent for the video's URL.
		Intent video = shadowOf(pager).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://www.blog.example/videos/assemblea.mp4", video.getDataString());
		page(pager).getView().findViewById(R.id.viewOriginal).performClick();
		assertEquals("http://www.blog.example/2026/12/il-video-dell-assemblea.html", shadowOf(pager).getNextStartedActivity().getDataString());
	}

	@Test
	public void saveTogglesTheFavourite() throws Exception {
		PostsPagerActivity pager = openVideoPost();
		// Save toggles: the first click marks the post saved in the database and the second clears
		// it, with a toast each time.
		shadowOf(pager).clickMenuItem(BeppeDefs.save);
		assertEquals("Post aggiunto ai Preferiti", ShadowToast.getTextOfLatestToast());
		assertEquals(1, titles(queryPosts("saved = 1 AND _id = " + VIDEO)).size());
		shadowOf(pager).clickMenuItem(BeppeDefs.save);
		assertEquals("Post rimosso dai Preferiti", ShadowToast.getTextOfLatestToast());
		assertEquals(0, titles(queryPosts("saved = 1")).size());
	}

	@Test
	public void shareSendsTheLinkAndTheStoreLink() throws Exception {
		PostsPagerActivity pager = openVideoPost();
		shadowOf(pager).clickMenuItem(BeppeDefs.share);
		Intent chooser = shadowOf(pager).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the post's link, a blank line, then "via " followed by the store link
		// and the app's package name.
		assertEquals("http://www.blog.example/2026/12/il-video-dell-assemblea.html\n\nvia "
				+ Config.getShareAppLink() + "com.pr.software.beppegrillo", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theTextSizeBarResizesThePostAtOnceAndItsButtonClosesIt() throws Exception {
		PostsPagerActivity pager = openVideoPost();
		TextView content = (TextView) page(pager).getView().findViewById(R.id.postContent);
		float before = content.getTextSize();
		shadowOf(pager).clickMenuItem(BeppeDefs.txtSize);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The dialog fragment is looked up by its tag only after idling, because showing it is a
		// posted fragment transaction.
		DialogFragment dialog = (DialogFragment) pager.getSupportFragmentManager().findFragmentByTag("SetTextSizeDialogFragment");
		((SeekBar) dialog.getDialog().findViewById(R.id.tesxtSizeSeekbar)).setProgress(20);
		// Progress 20 must make the text 10 larger than before, applied while the dialog is still
		// open.
		assertEquals(before + 10, content.getTextSize(), 0.01);

		// Done dismisses the dialog fragment, which has left the manager once the looper idles.
		dialog.getDialog().findViewById(R.id.done).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(pager.getSupportFragmentManager().findFragmentByTag("SetTextSizeDialogFragment"));
	}

	@Test
	public void aDownloadedImageIsShownAgainWithoutANewDownload() throws Exception {
		PostsPagerActivity pager = openVideoPost();
		final NetworkImageView image = (NetworkImageView) page(pager).getView().findViewById(R.id.postimage);
		idleUntil("the image", () -> pixel(image) == 0xFF8E24AA);

		// A new view given the same URL after the first download gets its bitmap synchronously.
		NetworkImageView again = new NetworkImageView(pager, null);
		again.setImageUrl(VIDEO_IMAGE);
		// set at once, from memory: no request is waited for
		assertEquals(0xFF8E24AA, pixel(again));
	}

	@Test
	public void imagesBehindARedirectAllArrive() throws Exception {
		// Serves the real image file from disk, so the expected pixel is the same as in the other
		// tests.
		final byte[] png = Files.readAllBytes(Paths.get("stubs/blog/images/video.png"));
		// Port 0 lets the system pick a free port, which the next line reads back.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/image";
		// "/moved" answers 302 with a Location header pointing at "/image", so each view's request
		// has to follow a redirect.
		server.createContext("/moved", exchange -> {
			byte[] body = "moved".getBytes();
			exchange.getResponseHeaders().add("Location", image);
			exchange.sendResponseHeaders(302, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/image", exchange -> {
			// slow enough for the second request to start while the first is still running
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		// A cached thread pool lets the two slow requests be served at the same time; without an
		// executor the server handles them one after the other on a single thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			NetworkImageView first = new NetworkImageView(activity, null);
			NetworkImageView second = new NetworkImageView(activity, null);
			// The two URLs differ only in their query, so they are two separate downloads that end
			// at the same redirected image.
			first.setImageUrl(image.replace("image", "moved?1"));
			second.setImageUrl(image.replace("image", "moved?2"));
			idleUntil("both images", () -> pixel(first) == 0xFF8E24AA && pixel(second) == 0xFF8E24AA);
		} finally {
			// Stops the server without delay even when the wait fails, freeing its port and
			// threads.
			server.stop(0);
		}
	}

	@Test
	public void imagesOnlyOnWifiShowThePlaceholderAndDownloadNothingOnOtherNetworks() throws Exception {
		// Turns the rule on in preferences before the post opens, then makes the active network a
		// connected mobile one.
		BeppeSharedPreferences.setDownloadImagesOnlyOnWifi(true);
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		PostsPagerActivity pager = openVideoPost();
		final NetworkImageView image = (NetworkImageView) page(pager).getView().findViewById(R.id.postimage);
		// The placeholder is read from the image manager's memory cache under its fixed key, so
		// the test compares against its pixel instead of a hard-coded colour.
		Bitmap placeholder = ImageManagerV2.instance().getImageFromMemoryCache("IMAGE_NO_NETWORK_DOWNLOAD");
		idleUntil("the placeholder", () -> pixel(image) == placeholder.getPixel(5, 5));
		// Nothing is cached under the real image's URL, showing it was never downloaded; the last
		// check makes sure the placeholder cannot be mistaken for the real image.
		assertNull(ImageManagerV2.instance().getImageFromMemoryCache(VIDEO_IMAGE));
		assertFalse(placeholder.getPixel(5, 5) == 0xFF8E24AA);
	}
}
