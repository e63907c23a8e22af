/*
 * Receives the image-loading callbacks for one deferred post notification. On success or failure
 * it rebuilds the custom layout with the title and the bitmap it is given, and attaches that
 * layout to the already built Notification. It then posts the notification under the same tag and
 * id as the direct path and tells BuildNotificationIntent to drop its pending entry. Progress
 * callbacks are ignored.
 */
package com.pr.software.beppegrillo.api.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.pr.software.beppegrillo.R;
import com.pr.software.beppegrillo.asyncFramework.http.images.IImageManagerObserver;

public class RemoteImageViewObserver implements IImageManagerObserver {

	/**
	 * Built by BuildNotificationIntent; only its contentView is replaced here before posting.
	 */
	private Notification mNotification;
	private Context mContext;
	private int mRequestCode;
	private int mImageViewId;
	private String mTitle;
	private NotificationManager mNM;
	private BuildNotificationIntent mBuilder;
	private long mPostId;
	
	/**
	 * Package-private, so only code in this package, such as BuildNotificationIntent, creates
	 * instances.
	 */
	RemoteImageViewObserver(
			BuildNotificationIntent builder,
			long postId , 
			Notification notification, 
			NotificationManager nM, 
			String title,
			Context context, 
			int requestCode, 
			int imageId)
	{
		mBuilder = builder;
		mNotification = notification;
		mContext = context;
		mRequestCode = requestCode;
		mImageViewId = imageId;
		mTitle = title;
		mNM = nM;
		mPostId = postId;
	}
	
	@Override
	public void onImageDownloading(String url) {
	}

	@Override
	public void onImageDownloadingProgress(long totalSize,
			long currentDownloadedSize, int percentage) {
	}

	@Override
	public void onImageAvailable(String url, Bitmap image, boolean fromCache) {
		RemoteViews remoteViews =  new RemoteViews(mContext.getPackageName(), R.layout.notification_layout);
		remoteViews.setTextViewText(R.id.title, mTitle);
		remoteViews.setImageViewBitmap(mImageViewId, image);
		// A fresh RemoteViews replaces the content view, discarding the layout that was built
		// earlier with the app icon.
		mNotification.contentView = remoteViews;
		mNM.notify(mTitle, mRequestCode, mNotification);
		
		mBuilder.posted(mPostId);
	}

	@Override
	public void onImageDownloadFailed(String url, Bitmap image,
			boolean fromCache) {
		RemoteViews remoteViews =  new RemoteViews(mContext.getPackageName(), R.layout.notification_layout);
		remoteViews.setTextViewText(R.id.title, mTitle);
		remoteViews.setImageViewBitmap(mImageViewId, image);
		mNotification.contentView = remoteViews;
		mNM.notify(mTitle, mRequestCode, mNotification);
		
		mBuilder.posted(mPostId);
	}

	@Override
	public void onProgressUpdate(String url, int count, double totalByteReadSoFar, double contentSize, int percentage) {
	}

}
