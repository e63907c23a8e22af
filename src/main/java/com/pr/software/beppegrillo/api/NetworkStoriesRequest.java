/*
 * Turns one language's RSS feed into post rows for the content provider. The constructor takes the
 * feed URL for the language from the API, and doRun, on the worker thread, lets the base class
 * fetch the DOM document before parsePosts reads it. The rows go to the API's storePosts, and
 * onComplete or onError then report the end to the API's requestFinished with a null or the
 * failing exception.
 */
package com.pr.software.beppegrillo.api;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pr.software.beppegrillo.BeppeSharedPreferences;
import com.pr.software.beppegrillo.asyncFramework.http.HttpGetDomDocumentRunnableExecutor;
import com.pr.software.beppegrillo.contentprovider.BeppeDataContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Downloads the RSS feed of one language and stores every item as a post row. The rows are stored
 * on the worker thread; BeppeApi hears the end of the request on the caller's thread.
 */
public class NetworkStoriesRequest extends HttpGetDomDocumentRunnableExecutor {

	private final BeppeApi mApi;
	private final String mLanguage;

	public NetworkStoriesRequest(BeppeApi api, String lan) {
		// The URL is worked out before the fields are set because the super call must come first;
		// the language is kept so each row can be tagged with it.
		super(api.getStoriesURL(lan));
		mApi = api;
		mLanguage = lan;
	}

	@Override
	public void doRun() throws Exception {
		// The base run must finish first: only then does getDownloadedObject hold the parsed feed
		// that parsePosts walks.
		super.doRun();
		mApi.storePosts(parsePosts(getDownloadedObject()));
	}

	/**
	 * One row per item: the id is the hash code of the trimmed title, pubDate is kept as given and
	 * its time (RFC 822, English names) gives pubDayMilliseconds and the day alone.
	 */
	private ArrayList<ContentValues> parsePosts(Document feed) throws ParseException {
		// Both formats are made per call, since SimpleDateFormat instances are not safe to share
		// across threads; neither sets a time zone, so pubDay is the day in the device's default
		// zone.
		final SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		final int versionCode = BeppeSharedPreferences.getLastVersion();

		ArrayList<ContentValues> posts = new ArrayList<ContentValues>();
		NodeList items = feed.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			String title = childText(item, "title").trim();
			String pubDate = childText(item, "pubDate").trim();
			// A missing or malformed pubDate makes childText give "" or an unparsable string, and
			// the ParseException ends the whole parse, so nothing from that feed is stored.
			Date date = rfc822.parse(pubDate);

			ContentValues post = new ContentValues();
			// Two items with the same trimmed title get the same _id.
			post.put(BeppeDataContract.Posts._ID, title.hashCode());
			post.put(BeppeDataContract.Posts.COLUMN_NAME_TITLE, title);
			post.put(BeppeDataContract.Posts.COLUMN_NAME_LINK, childText(item, "link").trim());
			post.put(BeppeDataContract.Posts.COLUMN_NAME_PUBDATE, pubDate);
			post.put(BeppeDataContract.Posts.COLUMN_NAME_PUBDATE_MILLISECONDS, date.getTime());
			// Because the day comes from the parsed instant in the local zone, an item stamped
			// 23:30 +0000 falls on the next day for a device an hour ahead.
			post.put(BeppeDataContract.Posts.COLUMN_NAME_PUBDAY, day.format(date));
			post.put(BeppeDataContract.Posts.COLUMN_NAME_DESCRIPTION, childText(item, "description"));

			ArrayList<String> categories = new ArrayList<String>();
			NodeList categoryNodes = item.getElementsByTagName("category");
			for (int c = 0; c < categoryNodes.getLength(); c++) {
				categories.add(categoryNodes.item(c).getTextContent().trim());
			}
			// Items without categories get an empty string; two categories such as Politica and
			// Eventi give "Politica, Eventi".
			post.put(BeppeDataContract.Posts.COLUMN_NAME_CATEGORIES, TextUtils.join(", ", categories));

			NodeList enclosures = item.getElementsByTagName("enclosure");
			for (int e = 0; e < enclosures.getLength(); e++) {
				Element enclosure = (Element) enclosures.item(e);
				String type = enclosure.getAttribute("type");
				if (type.startsWith("image/")) {
					// Each later enclosure of the same kind overwrites the earlier one, so the
					// last image and the last video win; other types are ignored.
					post.put(BeppeDataContract.Posts.COLUMN_NAME_IMAGE, enclosure.getAttribute("url"));
				} else if (type.startsWith("video/")) {
					post.put(BeppeDataContract.Posts.COLUMN_NAME_VIDEO, enclosure.getAttribute("url"));
				}
			}

			post.put(BeppeDataContract.Posts.COLUMN_NAME_LANGUAGE, mLanguage);
			// Every row starts unread, unsaved and unnotified.
			post.put(BeppeDataContract.Posts.COLUMN_NAME_NOTIFIED, 0);
			post.put(BeppeDataContract.Posts.COLUMN_NAME_READ, 0);
			post.put(BeppeDataContract.Posts.COLUMN_NAME_SAVED, 0);
			post.put(BeppeDataContract.Posts.COLUMN_NAME_APP_VERSION_CODE, versionCode);
			posts.add(post);
		}
		return posts;
	}

	private static String childText(Element item, String name) {
		NodeList nodes = item.getElementsByTagName(name);
		// getElementsByTagName searches all descendants, so this takes the first match anywhere
		// under the item, not only a direct child.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
	}

	@Override
	public void onComplete() {
		mApi.requestFinished(this, null);
	}

	@Override
	public void onError(Exception e) {
		mApi.requestFinished(this, e);
	}

	@Override
	public void onProgress(long total, long currentPosition, Object... debugInfo) {
	}
}
