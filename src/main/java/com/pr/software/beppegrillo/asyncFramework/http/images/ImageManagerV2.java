/*
 * Serves images by URL from a memory cache, a disk cache and the network, and tells observers when
 * each image arrives or fails. init must run once before instance. getImage registers the observer
 * in InternalImageObserver and starts one NetworkImageRequestInternal per URL, however many
 * observers wait. That request reads the disk cache in doRun and downloads only on a miss, storing
 * downloaded bytes on disk. In onComplete it puts the bitmap in memory and notifies every
 * observer. mProgressCache keeps the latest progress per URL for observers that join late.
 */
package com.pr.software.beppegrillo.asyncFramework.http.images;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pr.software.beppegrillo.asyncFramework.http.HttpGetImageRunnableExecutor;
import com.pr.software.beppegrillo.network.ImageMemoryCache;

import java.io.IOException;
import java.util.HashMap;

public class ImageManagerV2 {
    
    private static final String TAG = "ImageManaer";

    private static ImageManagerV2 sInstance;

    /**
     * synchronized makes the null check and the creation one step; later calls, even with another
     * context, are ignored.
     */
    public static synchronized void init(Context applicationContext) {
        if (sInstance == null) {
            sInstance = new ImageManagerV2(applicationContext);
        }
    }

    /**
     * Throws IllegalStateException until init has run.
     */
    public static ImageManagerV2 instance() {
        if (sInstance != null) {
            return sInstance;
        } else {
            throw new IllegalStateException("ImageManager init not called");
        }
    }

  
    private Context mApplicationContext;
    private ImageMemoryCache mMemoryCache;
    private BitmapFileCache mImageFileCache;
    private InternalImageObserver mInternalImageObserver;
    private HashMap<String, ProgressInfo> mProgressCache = new HashMap<String, ProgressInfo>();
    
    
    private ImageManagerV2(Context applicationContext) {
        mApplicationContext = applicationContext;
        mImageFileCache = new BitmapFileCache(applicationContext);
        mMemoryCache = new ImageMemoryCache();
        mInternalImageObserver = new InternalImageObserver();
    }

   

    /**
     * Stores only when the key is absent, so an image already cached under this reference is kept.
     */
    public void loadImageInCache(String imageReference, Bitmap image) {
        Bitmap bmp = mMemoryCache.get(imageReference);
        if (bmp == null) {
            mMemoryCache.put(imageReference, image);
        }
    }

    public Bitmap getImageFromMemoryCache(String imageURL) {
        return mMemoryCache.get(imageURL);
    }

    /**
     * oldUrl names a URL this observer was waiting on before; the observer stops receiving that
     * URL's events. oldUrl may be empty or null.
     */
    public void getImage(String imageURL, IImageManagerObserver observer, String oldUrl) {
        Intent startService = new Intent(mApplicationContext, ImageManagerService.class);
        mApplicationContext.startService(startService);

        // Only the first observer for a URL starts a download. If two callers ask for the same
        // URL, the first add returns true and starts a request; the second returns false and just
        // joins the list.
        if (mInternalImageObserver.add(imageURL, observer, oldUrl)) {
            NetworkImageRequestInternal nir = new NetworkImageRequestInternal(imageURL);
            nir.start();
        }
        
        // Replays the last known progress so an observer joining a running download doesn't start
        // from nothing.
        ProgressInfo progressInfo = mProgressCache.get(imageURL);
        if(progressInfo!=null) {
            observer.onProgressUpdate(imageURL, progressInfo.count, progressInfo.totalByteReadSoFar, progressInfo.contentSize, progressInfo.percentage);
        }        
    }

    private class NetworkImageRequestInternal extends HttpGetImageRunnableExecutor {
        
        private ProgressInfo mProgressInfo = null;
        
        public NetworkImageRequestInternal(String url) {
            super(url);
            
            // Reuses a progress record already stored for this URL, or else creates and registers
            // one that getImage can replay.
            mProgressInfo = mProgressCache.get(url);
            if(mProgressInfo == null) {
                mProgressInfo = new ProgressInfo();
                mProgressCache.put(url, mProgressInfo);
            }
            
        }

        @Override
        public void doProcessData(byte[] uncompressedBuffer) {
            // Decodes the bitmap first, then stores the raw unzipped bytes rather than the bitmap.
            // A disk write failure is printed, and the decoded image still goes out.
            super.doProcessData(uncompressedBuffer);
            try {
                mImageFileCache.put(mUrl, uncompressedBuffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void doRun() throws Exception {
            try {
                // A disk hit skips the network entirely; a read error is treated as a miss.
                mObject = mImageFileCache.get(mUrl);
            } catch (IOException e) {
                mObject = null;
            }
            
            if(mObject==null) {
                super.doRun();
            }
        }

        @Override
        public void onComplete() {
            // Caching and clearing progress before notifying means an observer that calls
            // getImageFromMemoryCache from inside its callback finds the bitmap.
            mMemoryCache.put(mUrl, mObject);
            mProgressCache.remove(mUrl);
            
            // fromcache is passed as false even when doRun found the image on disk.
            mInternalImageObserver.onImageAvailable(mUrl, mObject, false);
            // The map is empty only when no URL has an entry left, which is when the service is
            // stopped.
            if (mInternalImageObserver.isEmpty()) {
                Intent service = new Intent(mApplicationContext, ImageManagerService.class);
                mApplicationContext.stopService(service);
            }
        }

        @Override
        public void onError(Exception e) {
            // Removing the URL's observers lets the next getImage for it start a new download.
            mProgressCache.remove(mUrl);
            mInternalImageObserver.onImageDownloadFailed(mUrl);
            if (mInternalImageObserver.isEmpty()) { // if no active request then it is time to stop the service
                Intent service = new Intent(mApplicationContext, ImageManagerService.class);
                mApplicationContext.stopService(service);
            }
        }
         
        @Override
        public void onProgress(long progress, long contentSize, Object... args) {
             // progress is narrowed to int into count, and contentSize lands in
             // totalByteReadSoFar; observers get those two values, with zeros for size and
             // percentage.
             mProgressInfo.count = (int) progress;
             mProgressInfo.totalByteReadSoFar = contentSize;
             mInternalImageObserver.onProgressUpdate(mUrl, mProgressInfo.count, contentSize, 0, 0);
        }       
    }

    
    /**
     * Maps each image URL to its waiting observers. An entry is created when a download starts and
     * removed when its image is delivered or its download fails.
     */
    private class InternalImageObserver extends HashMap<String, ImageManagerObserverArrayList> {

        /**
         * Leaves the old URL's list in the map even if it becomes empty, so that URL still counts
         * as pending until its download finishes.
         */
        private void removeObserverForOldUrl(IImageManagerObserver observer, String oldUrl) {
            if (!TextUtils.isEmpty(oldUrl)) {
                final ImageManagerObserverArrayList observersList = get(oldUrl);
                if (observersList != null) {
                    observersList.removeImageObserver(observer);
                }
            }
        }

        public boolean add(String imageURL, IImageManagerObserver observer, String oldUrl) {
            removeObserverForOldUrl(observer, oldUrl);

            boolean createdNew = false;
            ImageManagerObserverArrayList observersList = get(imageURL);
            if (observersList == null) {
                createdNew = true;
                observersList = new ImageManagerObserverArrayList(imageURL);
                put(observersList.getKey(), observersList);
            }
            observersList.add(observer);
            return createdNew;
        }

        /**
         * Removes the entry before notifying, so after delivery the URL has no observers and a new
         * getImage for it starts a fresh request.
         */
        public void onImageAvailable(String imageURL, Bitmap bitmap, boolean fromcache) {
            ImageManagerObserverArrayList observersList = remove(imageURL);
            if (observersList != null) {
                observersList.onImageAvailable(imageURL, bitmap, fromcache);
            }
        }
        
        public void onImageDownloadFailed(String imageURL) {
            ImageManagerObserverArrayList observersList = remove(imageURL);
            if (observersList != null) {
                observersList.onImageDownloadFailed(imageURL);
            }
        }

        public void onProgressUpdate(String imageURL, int count, double totalByteReadSoFar, double contentSize, int percentage) {
            final ImageManagerObserverArrayList observersList = get(imageURL);
            if (observersList != null) {
                observersList.onProgressUpdate(imageURL, count, totalByteReadSoFar, contentSize, percentage);
            }
        }
    }

    /**
     * Last progress known for a URL; every field starts at 0.
     */
    private static class ProgressInfo {
        public int count = 0;
        public double totalByteReadSoFar = 0;
        public double contentSize = 0;
        public int percentage = 0;
    }
    
   

}
