/*
 * Serves images from a memory cache and a file cache through getImageFromCache, and from the
 * network through getImage, which merges concurrent requests for the same URL into one download.
 * getImage records the observer under its URL and starts a NetworkImageRequestInternal only for
 * the first request. That request saves the raw bytes to the file cache, then puts the bitmap into
 * the memory cache and notifies the waiting observers, or reports failure. Progress is kept per
 * URL so an observer joining a running download gets the latest figures at once. init creates the
 * single instance and instance returns it.
 */
package com.pr.software.beppegrillo.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageManager {

	/**
	 * Holds the latest progress figures for one URL's download, so observers that join late can be
	 * brought up to date.
	 */
	private static class ProgressInfo {
		public String url = null;
		public int count = 0;
		public double totalByteReadSoFar = 0;
		public double contentSize = 0;
		public int percentage = 0;
	}

	/**
	 * Maps a URL to the observers waiting for it. An entry exists only from the first request
	 * until the image is delivered or its download fails.
	 */
	private static class InternalImageObserver extends HashMap<String, ImageManagerObserverArrayList> {

		/**
		 * Only the first entry matching this observer is removed from the old URL's list.
		 */
		private void removeObserverForOldUrl(ImageManagerObserver observer, String oldUrl){
			if(!TextUtils.isEmpty(oldUrl)){
				ImageManagerObserverArrayList observersList = get(oldUrl);
				if(observersList != null){
					observersList.removeImageObserver(observer);
				}
			}
		}

		/**
		 * true if a request for this url has not been started yet..
		 */
		public boolean add(String imageURL, ImageManagerObserver observer, String oldUrlToRemove) {
			// The old URL is cleared before the new one is added, so passing the same URL for both
			// leaves the observer registered once.
			removeObserverForOldUrl(observer, oldUrlToRemove);
			boolean createdNew = false;
			ImageManagerObserverArrayList observersList = get(imageURL);
			// No list means no download is under way for this URL, so the caller must start one.
			if (observersList == null) {
				createdNew = true;
				observersList = new ImageManagerObserverArrayList(imageURL);
				put(observersList.getKey(), observersList);
			}

			observersList.add(observer);

			return createdNew;
		}

		public void onImageAvailable(String imageURL, Bitmap image, boolean fromMemoryCache) {
			// Removing the entry before notifying means any getImage call for this URL made
			// afterwards, even one from inside a callback, starts a fresh download.
			ImageManagerObserverArrayList observersList = remove(imageURL);
			if (observersList != null) {
				observersList.onImageAvailable(imageURL, image, fromMemoryCache);
			}
		}

		public void onImageDownloadFailed(String imageURL) {
			ImageManagerObserverArrayList observersList = remove(imageURL);
			if (observersList != null) {
				observersList.onImageDownloadFailed(imageURL);
			}
		}

		public void onProgressUpdate(String url, int count, double totalByteReadSoFar, double contentSize, int percentage) {
			// Uses get instead of remove, because progress arrives many times and the entry must
			// stay until the download finishes or fails.
			ImageManagerObserverArrayList observersList = get(url);
			if (observersList != null) {
				observersList.onProgressUpdate(url, count, totalByteReadSoFar, contentSize, percentage);
			}
		}

		private static final long serialVersionUID = 1L;
	}

	private static class ImageManagerObserverArrayList extends
		ArrayList<WeakReference<ImageManagerObserver>> {

		private String mImageUrl;

		public ImageManagerObserverArrayList(String imageUrl) {
			mImageUrl = imageUrl;
		}

		public String getKey() {
			return mImageUrl;
		}

		/**
		 * Weak references let an observer be garbage collected while still listed, and cleared
		 * references are skipped on delivery.
		 */
		public void add(ImageManagerObserver imageObserver) {
			// creo una weak reference..
			WeakReference<ImageManagerObserver> weakRef = new WeakReference<ImageManagerObserver>(
					imageObserver);
			add(weakRef);
		}
		
		public void removeImageObserver(ImageManagerObserver observer) {
			for (WeakReference<ImageManagerObserver> obs : this) {
				// Compares by identity and returns right after the first removal, so iteration
				// never continues over the list it just changed.
				if (observer == obs.get()) {
					remove(obs);
					return;
				}
			}
		}

		public void onImageAvailable(String imageURL, Bitmap image, boolean imageGotFromMemoryCache) {
			for (WeakReference<ImageManagerObserver> obs : this) {
				if (obs.get() != null) {
					obs.get().onImageAvailable(imageURL, image, imageGotFromMemoryCache);
				}
			}
		}

		public void onImageDownloadFailed(String imageURL) {
			for (WeakReference<ImageManagerObserver> obs : this) {
				if (obs.get() != null) {
					// Failure is reported with a null image and false for the memory-cache flag.
					obs.get().onImageDownloadFailed(imageURL, null, false);
				}
			}
		}

		public void onProgressUpdate(String url, int count, double totalByteReadSoFar, double contentSize, int percentage) {
			for (WeakReference<ImageManagerObserver> obs : this) {
				if (obs.get() != null) {
					obs.get().onProgressUpdate(url, count, totalByteReadSoFar, contentSize, percentage);
				}
			}
		}

		private static final long serialVersionUID = 1L;
	}

	private static ImageManager sInstance = null;
	private ImageFileCache mImageFileCache;
	private ImageMemoryCache mMemoryCache;
	private NetworkManagerInterface mNetworkManager;
	private InternalImageObserver mInternalImageObserver;

	private static final String TAG = "ImageManaer";
	/**
	 * Holds progress only for downloads under way, because entries are removed on finish or
	 * failure.
	 */
	private HashMap<String, ProgressInfo> mProgressCache = new HashMap<String, ImageManager.ProgressInfo>();

	private ImageManager(NetworkManagerInterface networkManager, Context context) {
		mImageFileCache = new ImageFileCache(context.getCacheDir());
		mMemoryCache = new ImageMemoryCache();

		mNetworkManager = networkManager;
		mInternalImageObserver = new InternalImageObserver();
		
	}

	/**
	 * Later calls are ignored, so the network manager and context from the first call stay in use.
	 */
	public static synchronized void init(NetworkManagerInterface networkManager,Context context) {

		if (sInstance == null) {
			sInstance = new ImageManager(networkManager, context);
		}
	}

	public static ImageManager instance() {
		if (sInstance == null) {
			throw new IllegalStateException("ImageManager init not called");
		}
		return sInstance;
	}

	/**
	 * Fills only an empty slot: a bitmap already cached under this key is kept and bmp is not
	 * stored.
	 */
	public void loadImageInCache(String bitmapReference, final Bitmap bmp) {

		Bitmap ret = mMemoryCache.get(bitmapReference);

		if (ret == null) {
			mMemoryCache.put(bitmapReference, bmp);
		}

	}

	/**
	 * Example: on a memory miss and a file hit, the bitmap is decoded from disk and promoted into
	 * the memory cache, so the next call for the same URL is served from memory.
	 */
	public Bitmap getImageFromCache(String imageURL) {
		Bitmap ret = mMemoryCache.get(imageURL);

		if (ret == null) {			
			ret = mImageFileCache.get(imageURL);
			
			if (ret != null) {
				mMemoryCache.put(imageURL, ret);
				Log.i(TAG,"got from file "+imageURL);				
			}else{
				Log.i(TAG,"not in file "+imageURL);				
			}
		}

		return ret;
	}

	private class NetworkImageRequestInternal extends NetworkImageRequest {

		private ProgressInfo mProgressInfo = null;

		public NetworkImageRequestInternal(String url, NetworkManagerInterface mgr) {
			super(url, mgr);
			enableProgressNotification();
			
			// An existing progress record for the URL is reused if there is one, so figures are
			// shared instead of being reset.
			mProgressInfo = mProgressCache.get(url);
			if (mProgressInfo == null) {
				mProgressInfo = new ProgressInfo();
				mProgressInfo.url = url;
				mProgressCache.put(url, mProgressInfo);
			}
		}

		@Override
		protected void processRawImageData(byte[] data) {
			// save image to cache
			if (data != null && data.length > 0) {
				// Missing or empty data is not written to the file cache.
				mImageFileCache.put(this.mURL, data);
			}
		}
		
		@Override
		public void onFinished() {
			mProgressCache.remove(this.mURL);
			// If decoding failed, mBitmap is null, and that null is cached and delivered as the
			// image.
			mMemoryCache.put(this.mURL, mBitmap);
			mInternalImageObserver.onImageAvailable(this.mURL, this.mBitmap, false);
		}

		@Override
		public void onFailed(Exception e) {
			mProgressCache.remove(this.mURL);
			mInternalImageObserver.onImageDownloadFailed(this.mURL);

		}

		@Override
		public void onProgress(int count, double totalByteReadSoFar, double contentSize, int percentage) {
			mProgressInfo.count = count;
			mProgressInfo.totalByteReadSoFar = totalByteReadSoFar;
			mProgressInfo.contentSize = contentSize;
			mProgressInfo.percentage = percentage;
			mInternalImageObserver.onProgressUpdate(mURL, count, totalByteReadSoFar, contentSize, percentage);
		}

	}

	public void getImage(String imageURL, ImageManagerObserver observer, String oldUrlToRemove) {
		// bFetch is true only when no observer was already waiting for this URL, so repeated calls
		// share one download.
		boolean bFetch = mInternalImageObserver.add(imageURL, observer, oldUrlToRemove);

		if (bFetch) {
			NetworkImageRequest r = new NetworkImageRequestInternal(imageURL,mNetworkManager);
			r.Start();
		}
		
		// An observer that joins a download already in progress is updated here instead of waiting
		// for the next chunk. For a request started just now, the record still holds zeros.
		ProgressInfo info = mProgressCache.get(imageURL);
		if(info != null){
			observer.onProgressUpdate(imageURL, info.count, info.totalByteReadSoFar, info.contentSize, info.percentage);
		}
		
	}

	public interface ImageManagerObserver {

		public abstract void onImageAvailable(String remoteURL, final Bitmap image, boolean imageFromMemoryCache);
		public abstract void onImageDownloadFailed(String remoteURL, final Bitmap image, boolean imageFromMemoryCache);

		public abstract void onImageDownloading(String remoteURL);
		public abstract void onImageDownloadingProgress(long bytes, long total, int numImageDownloading);
		public abstract void onProgressUpdate(String url, int count, double totalByteReadSoFar, double contentSize, int percentage);
	}

}
