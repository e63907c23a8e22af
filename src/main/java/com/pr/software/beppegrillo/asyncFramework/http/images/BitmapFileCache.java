/*
 * Keeps raw image bytes on disk, keyed by image URL, and decodes them back into Bitmaps. The
 * constructor opens a DiskLruCache under the app cache directory on a background AsyncTask.
 * mDiskCacheLock guards the cache, and get waits on that lock until the task clears
 * mDiskCacheStarting and calls notifyAll. If opening fails the cache stays null, and then get
 * returns null and put stores nothing.
 */
package com.pr.software.beppegrillo.asyncFramework.http.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.jakewharton.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapFileCache {

    private Object mDiskCacheLock = new Object();
    private DiskLruCache mDiskLruCache;
    private boolean mDiskCacheStarting = true;

    /**
     * Size limit passed to DiskLruCache.open: 1024 * 1024 * 5 = 5,242,880 bytes.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 5; // 5 MB
    private static final String DISK_CACHE_SUBDIR = "thumbnails";

    public BitmapFileCache(Context context) {

        final String cachePath = context.getCacheDir().getPath();
        final File diskCacheDir = new File(cachePath + File.separator + "images_v2");
        new InitDiskCacheTask().execute(diskCacheDir);
    }

    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    // App version 1 and one value per entry, so each key's bytes live at index 0.
                    mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE);
                } catch (IOException e) {

                }
                // Cleared even after a failed open, so waiting readers wake and see a null cache
                // instead of blocking forever.
                mDiskCacheStarting = false;
                mDiskCacheLock.notifyAll();
                return null;
            }
        }
    }
    
    /**
     * Base64 with NO_WRAP gives a single-line key for any URL, and the same URL always maps to the
     * same key.
     */
    private String transformKey(String imageURL) {
        byte[] encoded = Base64.encode(imageURL.getBytes(), Base64.NO_WRAP);
        return new String(encoded);
    }
    

    public void put(String imageURL, byte[] buffer) throws IOException {

        synchronized (mDiskCacheLock) {
            String cacheKey = transformKey(imageURL);
            if (mDiskLruCache != null) {
                DiskLruCache.Snapshot value = mDiskLruCache.get(cacheKey);
                // Only a missing key is written; an existing entry keeps its first bytes, and its
                // snapshot is just closed.
                if (value == null) {
                    DiskLruCache.Editor edit = mDiskLruCache.edit(cacheKey);
                    OutputStream out = edit.newOutputStream(0);
                    out.write(buffer);
                    out.close();
                    
                    edit.commit();
                } else {
                    value.close();
                }
            }
        }
    }

    public Bitmap get(String imageURL) throws IOException {
        Bitmap bitmap = null;
        synchronized (mDiskCacheLock) {
            // Loops on the flag so a spurious wakeup goes back to waiting; an interrupt is
            // swallowed and waiting resumes.
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }            
            if (mDiskLruCache != null) {
                String cacheKey = transformKey(imageURL);
                DiskLruCache.Snapshot snap = mDiskLruCache.get(cacheKey);
                if (snap != null) {
                    InputStream in = snap.getInputStream(0);
                    // decodeStream returns null for bytes it can't decode, which get passes on the
                    // same way as a miss.
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
            }
        }
        return bitmap;
    }
    
 
}
