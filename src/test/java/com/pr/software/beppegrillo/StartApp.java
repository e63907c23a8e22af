/*
 * Starts the main screen with its posts under native graphics, optionally in landscape or with
 * English chosen, then lets the main looper run so images can arrive. It prints the title,
 * language, tab titles, each row of the latest list and the details pane's title. Each row shows a
 * title and category, or an ad-slot marker. It then draws the window's root view into a bitmap and
 * writes it as a PNG under target/. The system properties start.orientation and start.language
 * choose the variant.
 */
package com.pr.software.beppegrillo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pr.software.beppegrillo.adapter.CursorInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): starts the app on the blog stand-in,
 * prints what the main screen shows and writes a screenshot under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		// Portrait is the default; only the value "land" changes the qualifiers, and this has to
		// happen before the activity is built.
		final String orientation = System.getProperty("start.orientation", "port");
		if ("land".equals(orientation)) {
			RuntimeEnvironment.setQualifiers("+land");
		}
		BeppeGrilloMainPagerFragmentActivity activity = startMainWithPosts();
		// Any value other than "en", or none, keeps the default language.
		if ("en".equals(System.getProperty("start.language"))) {
			// picks English in the action bar's language list, as a reader would
			activity.getSupportActionBar().setSelectedNavigationItem(1);
			// Waits until English posts exist in the database.
			idleUntil("the English posts", () -> titles(queryPosts("language = 'en'")).size() > 0);
		}
		// the images arrive
		for (int i = 0; i < 30; i++) {
			// Thirty rounds of 100 ms of looper time and 50 ms of real sleep give the looper 3 s
			// of clock and background downloads about 1.5 s of wall time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The language shown is the entry of Config.LANGUAGES at the action bar's selected
		// navigation index.
		StringBuilder out = new StringBuilder("\n== " + activity.getTitle() + " (" + orientation + ")\nLanguage: "
				+ Config.LANGUAGES[activity.getSupportActionBar().getSelectedNavigationIndex()] + "\nTabs:");
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			out.append(" [").append(pager.getAdapter().getPageTitle(i)).append(']');
		}
		out.append("\nRecenti:\n");
		ListView list = (ListView) activity.findViewById(R.id.postslist);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows that are not posts are ad slots.
			if (adapter.getItem(i) instanceof CursorInterface.PostItem) {
				View row = adapter.getView(i, null, list);
				out.append("  - ").append(((TextView) row.findViewById(R.id.title)).getText())
					.append("  (").append(((TextView) row.findViewById(R.id.category)).getText()).append(")\n");
			} else {
				out.append("  - [ad slot]\n");
			}
		}
		// The lookup returns null when the layout has no details pane, and both uses below check
		// for that.
		View details = activity.findViewById(R.id.details);
		if (details != null) {
			TextView title = (TextView) details.findViewById(R.id.title);
			out.append("Details pane: ").append(title == null ? "" : title.getText()).append('\n');
		}
		View root = activity.getWindow().getDecorView();
		if (details != null) {
			// no frames run here, so the replaced post's fade-out would never end: drop it as a screen would
			((ViewGroup) details).clearDisappearingChildren();
		}
		// Measures and lays out the decor view at its current size, so drawing uses final
		// positions.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		// ARGB_8888 keeps full colour; the quality value 100 is ignored for PNG, which is
		// lossless.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File file = new File("target", "screen-" + orientation + ".png");
		// The target directory must already exist, or opening the file throws.
		FileOutputStream png = new FileOutputStream(file);
		screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		out.append("Screenshot: ").append(file.getAbsolutePath()).append('\n');
		System.out.println(out);
	}
}
