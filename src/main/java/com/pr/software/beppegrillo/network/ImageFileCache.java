/*
 * Stores downloaded image bytes as files in a "bitmaps" subfolder, each file named after the hash
 * of its trimmed URL, and decodes them back into bitmaps. At construction a running byte total and
 * an ordered map of file names are rebuilt from the files already present, oldest modification
 * first. put and get then keep the total and the map up to date. All public methods lock on one
 * shared object.
 */
package com.pr.software.beppegrillo.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class ImageFileCache {
	private File mRootFolder;
	private long mCurrentCacheSize;
	private OrderedHashMap<String, File> mOrderedHashMap;
	private Object mSync;

	public ImageFileCache(File rootFolder) {
		mSync = new Object();
		mCurrentCacheSize = 0;
		File folder = new File(rootFolder, "bitmaps");
		folder.mkdirs();
		mRootFolder = folder;
		mOrderedHashMap = new OrderedHashMap<String, File>();
		File[] currentFiles = mRootFolder.listFiles();
		// Sorted in ascending last-modified order, so files enter the map oldest first.
		Arrays.sort(currentFiles, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
			}
			
		});
		for(File current: currentFiles){
			if(current.isFile()){
				mCurrentCacheSize += current.length();
				mOrderedHashMap.put(current.getName(), current);
			}
		}
	}

	private File getFileNameFromUrl(String remoteUrl) {
		// Example: a URL with and without surrounding spaces trims to the same string and so
		// shares one file, and different URLs with equal hash codes also share one.
		int hashCode = remoteUrl.trim().hashCode();
		return new File(mRootFolder, String.valueOf(hashCode));
	}

	public boolean isImageAvailable(String remoteUrl) {
		synchronized (mSync) {
			File fileName = getFileNameFromUrl(remoteUrl);
			return fileName.exists();
		}
	}

	public Bitmap get(String imageUrl) {
		synchronized (mSync) {
			Bitmap bmp;

			File file = getFileNameFromUrl(imageUrl);
			if (file.exists()) {
				String name = file.getName();
				// Removing and re-adding the name moves it to the newest position in the map, and
				// the new modification time keeps the on-disk order, read at construction, in
				// step.
				mOrderedHashMap.remove(name);
				long currentTimeMillis = System.currentTimeMillis();
				file.setLastModified(currentTimeMillis);
				mOrderedHashMap.put(name, file);
				bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			} else {
				bmp = null;
			}
			return bmp;
		}
	}

	public void put(String imageUrl, byte[] imageData) {
		synchronized (mSync) {
			File fileName = getFileNameFromUrl(imageUrl);
			try {
				// an overwritten file's old size leaves the total
				mCurrentCacheSize -= fileName.length();
				fileName.createNewFile();
				mOrderedHashMap.put(fileName.getName(), fileName);

				FileOutputStream saveFile = new FileOutputStream(fileName);
				try {
					saveFile.write(imageData);
				} finally {
					saveFile.close();
				}

				// Example: overwriting a 3000-byte file with 5000 bytes first subtracts 3000 and
				// then adds 5000, a net change of 2000.
				mCurrentCacheSize += imageData.length;

			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				// a partial file would pass for a cached image
				fileName.delete();
				mOrderedHashMap.remove(fileName.getName());
			}
		}
	}

}
