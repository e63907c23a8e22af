/*
 * Callbacks an image observer receives for a URL: progress while bytes arrive, then the bitmap
 * when it is available or a notice that the download failed.
 */
package com.pr.software.beppegrillo.asyncFramework.http.images;

import android.graphics.Bitmap;

public interface IImageManagerObserver {
    void onImageAvailable(String imageUrl, Bitmap bitmap, boolean fromcache);

    void onImageDownloadFailed(String imageUrl, Bitmap bitmap, boolean fromcache);

    void onImageDownloading(String imageUrl);

    void onImageDownloadingProgress(long progress, long max, int downloadId);
    
    void onProgressUpdate(String imageUrl, int count, double totalByteReadSoFar, double contentSize, int percentage);
}
