/*
 * Builds and posts status-bar notifications about new posts. One path sums up a cursor of post
 * titles in a single inbox-style notification under a fixed id, replacing any earlier summary. The
 * other path posts one notification per post, either as a plain title or with a custom layout
 * whose image ImageManagerV2 fetches before posting. The NotificationManager is looked up lazily
 * and cached in mNM. Observers waiting on images stay in mPending until they report back through
 * posted.
 */
package com.pr.software.beppegrillo.api.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.pr.software.beppegrillo.BeppeDefs;
import com.pr.software.beppegrillo.BeppeGrilloMainPagerFragmentActivity;
import com.pr.software.beppegrillo.PostsPagerActivity;
import com.pr.software.beppegrillo.R;
import com.pr.software.beppegrillo.asyncFramework.http.images.ImageManagerV2;
import com.pr.software.beppegrillo.fragments.FragmentBase;

import java.util.HashMap;

public class BuildNotificationIntent {
	
	private NotificationManager mNM;
	/**
	 * Used as both the summary's notification id and its PendingIntent request code, so each new
	 * summary replaces the previous one.
	 */
	private static final int NOTIFICATION_ID = 74565;
	
	/**
	 * Keyed by post id and holds each observer until posted removes it. A second request for the
	 * same id replaces the earlier entry.
	 */
	private HashMap<Long, RemoteImageViewObserver> mPending = new HashMap<Long, RemoteImageViewObserver>();

	
	public void buildNotification(
			long id, 
			String title, 
			String description, 
			Context context, 
			int count , 
			boolean newNotifyStyle)
	{
		if (mNM == null)
		{
			mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	
		if (newNotifyStyle)
		{ 
			// Delegates to the five-argument overload, passing description in the imageUrl
			// position.
			buildNotification(id, title, description, context, count);
		}
		else
		{
			Intent resultIntent = new Intent(context, PostsPagerActivity.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			FragmentBase.SelectedPostState selectedPostState = new FragmentBase.SelectedPostState();
			selectedPostState.mCurrentSelectedId = id;
			selectedPostState.mPostsType = BeppeDefs.TPostsType.EpostTypeAll;
			resultIntent.putExtra("_id", id);
			resultIntent.putExtra(BeppeDefs.SELECTED_POST_STATE, selectedPostState);
			
			// The title's hash is both the PendingIntent request code and the notification id, so
			// posts with the same title share one notification. FLAG_ONE_SHOT lets the intent fire
			// only once.
			int requestID = title.hashCode();
			PendingIntent contentIntent = PendingIntent.getActivity(context, requestID, resultIntent, PendingIntent.FLAG_ONE_SHOT);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_beppe)
				.setContentIntent(contentIntent)
				.setOngoing(false)
				.setContentTitle(title);
							
			mNM.notify(requestID, builder.build());
		}
	}
	
	/**
	 * Returns without posting when the cursor is null or empty. The cursor is rewound to before
	 * the first row and read forward, so it ends just past the last title shown.
	 */
	public void buildNotification(Context context, Cursor c) {
		
		if (c == null)
			return;
		
		if (c.getCount() == 0)
			return;
		
		int count = c.getCount();
		
		int title_index = c.getColumnIndex("title");
		
		c.moveToPosition(-1);

		// Shows up to three titles. For example, 5 rows give 3 lines and a "+2" summary, 4 rows
		// give 4 lines because left is 1, and 2 rows give 2 lines.
		int maxPostDisplay = Math.min(3, count);
		int left = count - maxPostDisplay;
		
		// a single remaining post is shown instead of a "+1" summary
		if (left == 1 )
			maxPostDisplay++;
		
		
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		
		for(int i = 0;i< maxPostDisplay; i++)
		{ 
			// Each outer pass reads at most one row, so the cursor advances by one title per line
			// added.
			while (c.moveToNext())
			{
				String item_title = c.getString(title_index);
				
				inboxStyle.addLine(item_title);
				
				break;
			}
		}
		
		// The count of unshown posts goes into the summary text only when two or more remain.
		if ( left > 1 )
		{
			inboxStyle.setSummaryText(String.format("+%d post - www.blog.example" , left));
		}
		else
		{
			inboxStyle.setSummaryText("www.blog.example");
		}
		
		// The title is singular for one post and otherwise carries the count; for example, 7 rows
		// give "7 nuovi post".
		String ticker = (count == 1 )? "1 nuovo post" : String.format("%d nuovi post" , count);
		
		Intent resultIntent = new Intent(context, BeppeGrilloMainPagerFragmentActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with this request
		// code instead of making a new one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID , resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setContentIntent(contentIntent)
			.setContentTitle(ticker)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.ic_stat_beppe)
			.setStyle(inboxStyle)
			.setWhen(System.currentTimeMillis())
			;
		
		Notification notification = builder.build();
		NotificationManager nm = getNotificationManager(context);
		
		nm.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * Lazily fetches and caches the system NotificationManager. The build methods fill the same
	 * field, so whichever runs first sets it.
	 */
	public NotificationManager getNotificationManager(Context context)
	{
		if ( mNM == null)
			mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
		
		return mNM;
	}

	/**
	 * Posts one post's notification with a custom layout. Without an image URL it posts at once
	 * with the app icon; otherwise posting is left to RemoteImageViewObserver, which rebuilds the
	 * layout with the fetched bitmap.
	 */
	public void buildNotification(
			long id, 
			String title, 
			String imageUrl, 
			Context context, 
			int count)
	{
		int requestID = title.hashCode();
	
		if (mNM == null)
		{
			mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		Intent resultIntent = new Intent(context, PostsPagerActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		FragmentBase.SelectedPostState selectedPostState = new FragmentBase.SelectedPostState();
		selectedPostState.mCurrentSelectedId = id;
		selectedPostState.mPostsType = BeppeDefs.TPostsType.EpostTypeAll;
		resultIntent.putExtra("_id", id);
		resultIntent.putExtra(BeppeDefs.SELECTED_POST_STATE, selectedPostState);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestID, resultIntent, PendingIntent.FLAG_ONE_SHOT);
		
		RemoteViews remoteViews =  new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		remoteViews.setTextViewText(R.id.title, title);
		
		NotificationCompat.Builder builder = new NotificationCompat
				.Builder(context)
				.setAutoCancel(true)
				.setContentTitle(title)
				.setOnlyAlertOnce(true)
				.setTicker(title)
				.setSmallIcon(R.drawable.ic_stat_beppe)
				.setContent(remoteViews)
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis())
				;
		
		Notification notification = builder.build();
		
		remoteViews.setImageViewResource(R.id.image, R.drawable.ic_stat_beppe);
		
		if (TextUtils.isEmpty(imageUrl))
		{
			// The title as tag and its hash as id are the same pair RemoteImageViewObserver uses,
			// so a later notification for the same title replaces this one.
			mNM.notify(title, requestID, notification);
		}
		else 
		{
			// the notification is posted once the image has been fetched
			ImageManagerV2 imgV2 = ImageManagerV2.instance();
			RemoteImageViewObserver observer = new RemoteImageViewObserver(
					this, 
					id, 
					notification, 
					mNM, 
					title, 
					context, 
					requestID, 
					R.id.image);
			
			mPending.put(id, observer);
			imgV2.getImage(imageUrl, observer , null );
		}
	}
	

	/**
	 * Called by RemoteImageViewObserver once it has posted, releasing its pending entry.
	 */
	public void posted(long id)
	{
		mPending.remove(id);
	}
	
	
}
