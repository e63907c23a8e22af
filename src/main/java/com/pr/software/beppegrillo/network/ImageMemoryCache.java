package com.pr.software.beppegrillo.network;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Least-recently-used cache of up to MAX_CACHED_IMAGES bitmaps. The list head is the oldest use
 * and the tail the newest.
 */
public class ImageMemoryCache {
	/**
	 * list of image urls order by last used order
	 */
	private ArrayList<String> mBitmapUsedOrder;

	/**
	 * raw image cached stored only the MAX_CACHED_IMAGES most recents
	 */
	private HashMap<String, Bitmap> mMemoryCache;

	protected static final int MAX_CACHED_IMAGES = 20;

	public ImageMemoryCache() {
		mBitmapUsedOrder = new ArrayList<String>();
		mMemoryCache = new HashMap<String, Bitmap>();
	}

	public Bitmap get(String imageUrl) {
		Bitmap b = null;

		// remove returns false for an unknown URL, so a miss leaves the order unchanged and
		// returns null.
		if (mBitmapUsedOrder.remove(imageUrl)) {
			b = mMemoryCache.get(imageUrl);
			// spostare in coda nella lista..
			mBitmapUsedOrder.add(imageUrl);
		}
		return b;
	}

	public void put(String imageUrl, Bitmap bmp) {
		mBitmapUsedOrder.remove(imageUrl);
		mBitmapUsedOrder.add(imageUrl);
		mMemoryCache.put(imageUrl, bmp);
		int imagesCached = mBitmapUsedOrder.size();
		// evict the least recently used images, kept at the head of the list
		while (imagesCached > MAX_CACHED_IMAGES) {
			String imageUrlToRemove = mBitmapUsedOrder.get(0);
			mMemoryCache.remove(imageUrlToRemove);
			mBitmapUsedOrder.remove(0);
			imagesCached = mBitmapUsedOrder.size();
		}
	}

}
