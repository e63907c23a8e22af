/*
 * Holds weak references to the observers waiting on one image URL and fans each event out to those
 * still alive. Weak references let an observer be garbage-collected while its request is pending;
 * a cleared reference is skipped.
 */
package com.pr.software.beppegrillo.asyncFramework.http.images;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

class ImageManagerObserverArrayList extends ArrayList<WeakReference<IImageManagerObserver>> {
    private static final long serialVersionUID = 1L;

    private String mImageUrl;

    public ImageManagerObserverArrayList(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getKey() {
        return mImageUrl;
    }

    public void add(IImageManagerObserver imageObserver) {
        this.add(new WeakReference<IImageManagerObserver>(imageObserver));
    }

    public void removeImageObserver(IImageManagerObserver observer) {
        // Removes only the first matching entry; stopping right after the removal keeps the
        // for-each from continuing over a modified list.
        for (WeakReference<IImageManagerObserver> obs : this)
            if (observer == obs.get()) {
                this.remove(obs);
                break;
            }

    }

    /**
     * Notifies each live observer once and removes every entry, cleared or not, leaving the list
     * empty.
     */
    public void onImageAvailable(String imageUrl, Bitmap bitmap, boolean fromcache) {
        Iterator<WeakReference<IImageManagerObserver>> iterator = this.iterator();
        while (iterator.hasNext()) {
            WeakReference<IImageManagerObserver> obs = iterator.next();

            if (obs.get() != null) {
                obs.get().onImageAvailable(imageUrl, bitmap, fromcache);
            }

            iterator.remove();
        }
    }

    /**
     * Unlike onImageAvailable, leaves the entries in place, and always passes a null bitmap and
     * fromcache false.
     */
    public void onImageDownloadFailed(String imageUrl) {
        for (WeakReference<IImageManagerObserver> obs : this) {
            if (obs.get() != null) {
                obs.get().onImageDownloadFailed(imageUrl, null, false);
            }
        }
    }

    public void onProgressUpdate(String imageUrl, int count, double totalByteReadSoFar, double contentSize, int percentage) {
        for (WeakReference<IImageManagerObserver> obs : this) {
            if (obs.get() != null) {
                obs.get().onProgressUpdate(imageUrl, count, totalByteReadSoFar, contentSize, percentage);
            }
        }
    }

}
