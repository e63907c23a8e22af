/*
 * Runs the background check for new posts. Each start command logs an analytics event and asks the
 * shared BeppeApi to request posts. The static helpers schedule or cancel a one-shot wake-up alarm
 * that broadcasts to BeppeApiSyncReceiver, which in turn starts this service again. Binding hands
 * back a binder that exposes the service instance itself.
 */
package com.pr.software.beppegrillo.api.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.pr.software.beppegrillo.BeppeApp;
import com.pr.software.beppegrillo.api.BeppeApi;

public class BeppeApiService extends Service {
	
	/**
	 * Created once per service instance in onCreate, and onBind returns this same binder to every
	 * client.
	 */
	private BeppeApiServiceBinderImpl mBinder;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mBinder = new BeppeApiServiceBinderImpl(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		final String CATEGORY_NOTIFICATIONS = "notifications";
    	final String ACTION_CHECK = "check";
    	final String ACTION_START = "start";
    	
    	EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder
       	     .createEvent(CATEGORY_NOTIFICATIONS,     // Event category (required)
       	                  ACTION_CHECK,  // Event action (required)
       	                  ACTION_START,   // Event label
       	                  null)            // Event value
       	     .build());
        
		BeppeApi api = BeppeApp.getApi();
		api.requestPosts(true);
		
		// START_STICKY asks the system to recreate the service after it is killed. On such a
		// restart onStartCommand may get a null intent, which this method never reads.
		return START_STICKY;
	}
	
	
	
	 synchronized public static void shutdownService( Context context )
	    {
	        Intent intent = new Intent( context , BeppeApiService.class );

	        context.stopService(intent);
	    }
	
	synchronized public static void registerCheckforNewPosts( Context context ,  long interval)
    {
        // schedule a single check for new posts after the given interval
		
        Intent intent = new Intent( context , BeppeApiSyncReceiver.class ) ;
        // Request code 0 and the same explicit intent make this PendingIntent match the one in
        // cancelCheckforNewPosts, so both methods address one alarm. Setting it again replaces any
        // pending alarm rather than adding a second.
        PendingIntent pintent = PendingIntent.getBroadcast( context , 0 , intent , 0 ) ;
        
        AlarmManager alarm = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE  )  ;
        // RTC_WAKEUP counts from wall-clock time and wakes the device. For example, an interval of
        // 60000 fires the broadcast about one minute from now.
        alarm.set( AlarmManager.RTC_WAKEUP , System.currentTimeMillis() + interval , pintent  ) ;

    }
   
   synchronized public static void cancelCheckforNewPosts( Context context )
    {
        Intent intent = new Intent( context , BeppeApiSyncReceiver.class ) ;
        // Must be built exactly like the PendingIntent in registerCheckforNewPosts, or cancel
        // would not match the scheduled alarm.
        PendingIntent pintent = PendingIntent.getBroadcast( context , 0 , intent , 0 ) ;
        
        AlarmManager alarm = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE  )  ;
        alarm.cancel( pintent ) ;

    }
	
   /**
    * Clients in the same process cast the IBinder from onBind to this type and call getService to
    * reach the running service directly.
    */
   public class BeppeApiServiceBinderImpl extends Binder{
		
		private BeppeApiService mService;
		
		public BeppeApiServiceBinderImpl(BeppeApiService service) {
			mService = service;
		}
		
		public BeppeApiService getService(){
			return mService;
		}
		
	}
	

}
