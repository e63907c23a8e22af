/*
 * Reads a post aloud through TextToSpeech, as a started service driven by intents. speakPost and
 * cancel send ACTION_SPEAK or ACTION_CANCEL to onStartCommand. A speak request that arrives before
 * the engine has initialised is stored in the NAME_NEXT preferences file, and the init listener
 * speaks it once initialisation succeeds. The post being read is persisted in the NAME_CURRENT
 * file, which lets speak ignore repeats and lets getCurrentPostId answer from any context. Cancel,
 * completion of the speech queue and onDestroy clear that record, and starts and stops are
 * announced by a local broadcast carrying the post id, or -1 when nothing is playing.
 */
package com.pr.software.beppegrillo;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class ReadPostService extends Service
{
	/**
	 * Null until the engine calls onInit, then the state it reported, such as TextToSpeech.SUCCESS
	 * or ERROR.
	 */
	private Integer mInitState; // initialisation state
	
	private TextToSpeech mTextToSpeech;
	
	private static final String ACTION_SPEAK = "ACTION_SPEAK";
	private static final String ACTION_CANCEL = "ACTION_CANCEL";
	private static final String ACTION_UPDATED_SPEAKING_POST = "ACTION_UPDATED_SPEAKING_POST"; // notification to UI that we updated speaking post
	private static final String EXTRA_TITLE = "EXTRA_TITLE";
	private static final String EXTRA_TEXT = "EXTRA_TEXT";
	private static final String EXTRA_POST_ID = "EXTRA_POST_ID";
	/**
	 * enqueue splits longer content into pieces of MAX_SPEECH_ITEM_CHAR_LENGTH - 1 characters.
	 */
	private static final int MAX_SPEECH_ITEM_CHAR_LENGTH = 1000;
	
	/**
	 * Title, content and post id of one speak request, persisted field by field in a
	 * SharedPreferences file named NAME_NEXT or NAME_CURRENT.
	 */
	public static final class ReadPostRequest
	{
		public static final String NAME_NEXT = "NEXT";
		public static final String NAME_CURRENT = "CURRENT"; 
		
		public String mTitle;
		public String mContent;
		public long mPostId;
		
		public ReadPostRequest()
		{
			mTitle = "";
			mContent = "";
			mPostId = -1;
		}
		
		/**
		 * Overwrites the three keys with the defaults ("", "", -1) rather than removing them.
		 */
		public static void reset(String name, Context context)
		{
			SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		    SharedPreferences.Editor edit = pref.edit();
		    ReadPostRequest request = new ReadPostRequest();
			edit.putString("mTitle", request.mTitle);
			edit.putString("mContent", request.mContent);
			edit.putLong("mPostId", request.mPostId);
			edit.commit();
		}
		
		public static void store(ReadPostRequest request, String name, Context context)
		{
			SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		    SharedPreferences.Editor edit = pref.edit();
			edit.putString("mTitle", request.mTitle);
			edit.putString("mContent", request.mContent);
			edit.putLong("mPostId", request.mPostId);
			edit.commit();
		}
		
		/**
		 * Missing keys yield the same defaults as the constructor, so a name that was never stored
		 * loads as an empty request with id -1.
		 */
		private static ReadPostRequest load(String name, Context context)
		{
			SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			ReadPostRequest request = new ReadPostRequest();
			request.mTitle = pref.getString("mTitle", "");
			request.mContent = pref.getString("mContent", "");
			request.mPostId = pref.getLong("mPostId", -1);
			return request;
		}
		
		public static ReadPostRequest loadCurrent(Context context)
		{
			return load(NAME_CURRENT, context);
		}
		
		public static ReadPostRequest loadNext(Context context)
		{
			return load(NAME_NEXT, context);
		}
	}
	
	public static final void speakPost(Activity activity, ReadPostRequest request)
	{
		Intent i = new Intent(ACTION_SPEAK);
		i.putExtra(EXTRA_TITLE, request.mTitle);
		i.putExtra(EXTRA_TEXT, request.mContent);
		i.putExtra(EXTRA_POST_ID, request.mPostId);
		i.setClass(activity, ReadPostService.class);
		activity.startService(i);
	}
	
	public static final void cancel(Activity activity)
	{
		Intent i = new Intent(ACTION_CANCEL);
		i.setClass(activity, ReadPostService.class);
		activity.startService(i);
	}
	
	/**
	 * Registered receivers get ACTION_UPDATED_SPEAKING_POST intents whose EXTRA_POST_ID holds the
	 * post being read, or -1.
	 */
	public static final void registerForUpdates(BroadcastReceiver receiver, Context context)
	{
        LocalBroadcastManager brm = LocalBroadcastManager.getInstance(context);
        brm.registerReceiver(receiver, new IntentFilter(ACTION_UPDATED_SPEAKING_POST));
	}
	
	public static final void unregisterForUpdates(BroadcastReceiver receiver, Context context)
	{
		LocalBroadcastManager brm = LocalBroadcastManager.getInstance(context);
		// LocalBroadcastManager removes the receiver from every filter it was registered with, not
		// only this action.
		brm.unregisterReceiver(receiver);
	}
	
	private void notifyReadingPost(long postId)
	{
		LocalBroadcastManager brm = LocalBroadcastManager.getInstance(this);
		
		Intent intent = new Intent(ACTION_UPDATED_SPEAKING_POST);
		intent.putExtra(EXTRA_POST_ID, postId);
        brm.sendBroadcast(intent);
	}
	
	/**
	 * Runs once the engine finishes its asynchronous start; on success it speaks, then clears any
	 * request parked under NAME_NEXT.
	 */
	private TextToSpeech.OnInitListener mListener = new TextToSpeech.OnInitListener()
	{
		@Override public void onInit(final int state)
		{
			mInitState = state;
			if (mInitState == TextToSpeech.SUCCESS)
			{	
				mTextToSpeech.setLanguage(Locale.ITALIAN);
				
				// When nothing is parked, the loaded request has empty content, so speak does
				// nothing.
				ReadPostRequest request = ReadPostRequest.loadNext(ReadPostService.this);
				speak(request);
				ReadPostRequest.reset(ReadPostRequest.NAME_NEXT, ReadPostService.this);
			}
			else if (TextToSpeech.ERROR == mInitState)
			{
				// We don't have any engine, try to install an engine
				PackageManager pm = getPackageManager(); 
				
				Intent installIntent = new Intent(); 
				// A Service has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA); 
				
				ResolveInfo resolveInfo = pm.resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY);
				// The install screen is started only when some activity resolves the intent;
				// otherwise nothing happens.
				if(resolveInfo != null)
				{
					ReadPostService.this.startActivity(installIntent);
				} 
			}
		}
	};
	
	private void speak(ReadPostRequest post)
	{
		if (null != post)
		{
			try
			{
				TrackerHelper.trackEvent(this, "post", "read", post.mTitle, 0L);
			}
			catch (Exception ex) {}
			
			ReadPostRequest current = ReadPostRequest.loadCurrent(this);
	    	// A request for the post already being read is ignored, and so is one with empty
	    	// content.
	    	if ((null == current || post.mPostId != current.mPostId))
	    	{
	    		if (!TextUtils.isEmpty(post.mContent))
	    		{
    		    	ReadPostRequest.store(post, ReadPostRequest.NAME_CURRENT, this);
	    			Log.i("TTS", "start " + post.mTitle);
	    			// QUEUE_FLUSH drops anything still queued from an earlier post; the title, the
	    			// pauses and the body are then appended in order with QUEUE_ADD.
	    			mTextToSpeech.speak("Titolo", TextToSpeech.QUEUE_FLUSH, null);
	    			mTextToSpeech.playSilence(500, TextToSpeech.QUEUE_ADD, null);
	    			
	    			mTextToSpeech.speak(post.mTitle, TextToSpeech.QUEUE_ADD, null);	    			
	    			
	    			mTextToSpeech.playSilence(500, TextToSpeech.QUEUE_ADD, null);

	    			post.mContent=post.mContent.trim();
	    			enqueue(post.mContent);

	    	        NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	
	    			// cancel and the queue receiver use the same id 1, which is how they dismiss
	    			// this notification.
	    			int notifyID = 1;
	    			NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this)
					.setOngoing(true)
					.setTicker("Stai ascoltando " + post.mTitle)
					.setContentTitle("Premi qui per fermare la riproduzione")
					.setContentText(post.mTitle)
					.setSmallIcon(R.drawable.ic_launcher);
	    			notifyBuilder.setContentText(post.mTitle);
	    			
					Intent i = new Intent(ACTION_CANCEL);
					i.setClass(this, ReadPostService.class);
					// Tapping the notification delivers ACTION_CANCEL to this service.
					PendingIntent intent = PendingIntent.getService(this, 0, i, 0);
					notifyBuilder.setContentIntent(intent);
					notificationManager.notify(notifyID, notifyBuilder.build());
	    			
					notifyReadingPost(post.mPostId);
	    		}
	    	}
		}
	}
	
	private void enqueue(String content)
	{
		Log.i("TTS", "read  " + content);
				
		if (!TextUtils.isEmpty(content))
		{
			// Recursive split: 2500 characters are queued as pieces of 999, 999 and 502
			// characters.
			if (content.length() > MAX_SPEECH_ITEM_CHAR_LENGTH)
			{
				mTextToSpeech.speak(content.substring(0, MAX_SPEECH_ITEM_CHAR_LENGTH-1), TextToSpeech.QUEUE_ADD, null);
				content = content.substring(MAX_SPEECH_ITEM_CHAR_LENGTH-1);
				enqueue(content);
			}
			else
				mTextToSpeech.speak(content, TextToSpeech.QUEUE_ADD, null);
		}
	}
	
    public class InternalBinder extends Binder {
        public ReadPostService getService() {
            return ReadPostService.this;
        }
    }
    
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder that returns this service instance.
		return new InternalBinder();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		String action = intent.getAction(); 
    	
    	if (ACTION_SPEAK.equalsIgnoreCase(action))
    	{
    		ReadPostRequest currentPost = new ReadPostRequest();
    		currentPost.mTitle = intent.getStringExtra(EXTRA_TITLE);
    		currentPost.mContent = intent.getStringExtra(EXTRA_TEXT);
    		currentPost.mPostId = intent.getLongExtra(EXTRA_POST_ID, 0);
    		
    		// Until onInit reports success, only the newest pending request is kept, because each
    		// store overwrites NAME_NEXT.
    		if (mInitState != null && mInitState == TextToSpeech.SUCCESS) 
    		{
    			speak(currentPost);
    		}
    		else
    		{
    			ReadPostRequest.store(currentPost, ReadPostRequest.NAME_NEXT, this);
    		}
    	}
    	else if (ACTION_CANCEL.equalsIgnoreCase(action))
    	{
        	try
        	{
		        NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				int notifyID = 1;
				notificationManager.cancel(notifyID);
    			ReadPostRequest currentPost = ReadPostRequest.loadCurrent(this);
    			if (null != currentPost)
    				TrackerHelper.trackEvent(this, "post", "stop", currentPost.mTitle, 0L);
        	}
    		catch (Exception ex){}
        	
	    	// Both records are cleared, so neither a pending post nor the stopped post is spoken
	    	// or reported afterwards.
	    	ReadPostRequest.reset(ReadPostRequest.NAME_CURRENT, this);
	    	ReadPostRequest.reset(ReadPostRequest.NAME_NEXT, this);
    		mTextToSpeech.stop();
    		// -1 tells registered receivers that nothing is being read.
    		notifyReadingPost(-1);
    	}
    	
    	return START_NOT_STICKY;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Initialisation is asynchronous: mListener is called back later, and speak requests
		// arriving before then are parked under NAME_NEXT.
		mTextToSpeech = new TextToSpeech(this, mListener);
		
		// dismiss the notification and clear the current post once the speech queue has been processed
        IntentFilter filter = new IntentFilter(TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);   
        registerReceiver(mQueueEmptyReceiver, filter);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
        // Unregistered here because onCreate registered it on this service's context.
        unregisterReceiver(mQueueEmptyReceiver);
        
    	ReadPostRequest.reset(ReadPostRequest.NAME_CURRENT, this);
    	ReadPostRequest.reset(ReadPostRequest.NAME_NEXT, this);
        
		mTextToSpeech.shutdown();	
	}
	
	/**
	 * Leaves the NAME_NEXT record untouched and reports -1 to update receivers.
	 */
	private BroadcastReceiver mQueueEmptyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
	        NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			int notifyID = 1;
			notificationManager.cancel(notifyID);
			ReadPostRequest.reset(ReadPostRequest.NAME_CURRENT, context);
			notifyReadingPost(-1);
		}
	};
	
	public static long getCurrentPostId(Context context)
	{
		// Returns -1 when nothing is being read, because the record is then reset to its defaults.
		return ReadPostRequest.loadCurrent(context).mPostId;
	}
}
