package com.pr.software.beppegrillo;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.mopub.common.MoPub;
import com.pr.software.beppegrillo.api.BeppeApi;
import com.pr.software.beppegrillo.api.sync.BeppeApiService;
import com.pr.software.beppegrillo.network.ConnectionManagerHelper;
import com.pr.software.beppegrillo.network.CustomExceptionHandler;
import com.pr.software.beppegrillo.view.NetworkImageView;

import io.fabric.sdk.android.Fabric;

import java.io.File;

/**
 * Application subclass holding process-wide singletons. The static getters return null until
 * onCreate has run.
 */
public class BeppeApp extends Application {
	private static BeppeApi mApi;
	private static ConnectionManagerHelper mConnectionManagerHelper;
	
	private static boolean sIsUpdate = false;
	private static boolean sIsFirstInstall = false;
	private static boolean sHasTextSize = false;
	
	public static boolean isUpdate() {
		return sIsUpdate;
	}
	
	public static boolean isFirstInstall() {
		return sIsFirstInstall;
	}

	public static boolean hasTextSize() {
		return sHasTextSize;
	}
	
	public static final class BeppeLogLevel{
		public static final boolean  LOG = false; 	 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
        Fabric.with(this, new MoPub(), new Crashlytics());
		
		EasyTracker.getInstance(this);
        BeppeSharedPreferences.init(this);
        
        // Only one helper is created per process, so every observer registered through the static
        // methods lands on the same instance.
        if(mConnectionManagerHelper == null){
        	mConnectionManagerHelper = new ConnectionManagerHelper(getApplicationContext());
        }
        
        final File f = new File(getCacheDir(), "crash");
        f.mkdirs();
        
        final StringBuilder current = new StringBuilder();
        final int currentVersion = getVersion(current);
        // uncaught exceptions are written to cache/crash before the previous handler gets them
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(f, currentVersion));
        
        //get last version
        final int lastVersion = BeppeSharedPreferences.getLastVersion();
        // A stored last version of -1 is taken to mean this is a first install.
        if(lastVersion == -1){
        	sIsFirstInstall = true;
        }
        
        Log.i("APP", "last:" + lastVersion + " current:" + currentVersion);
        
        // Any difference counts as an update, including a first install (-1 against the real code)
        // and a downgrade. Saving the new code means the flag is set only on the first launch
        // after the change.
        if(lastVersion != currentVersion){
        	sIsUpdate = true;
    		BeppeSharedPreferences.setLastVersion(currentVersion);
        	
        	// Version-specific migrations run only on that first launch of the given version code.
        	if((currentVersion == 10) && (!BeppeSharedPreferences.getNotificationsEnabled())){
        		BeppeApiService.cancelCheckforNewPosts(getApplicationContext());
        		
        	}else if ((currentVersion == 13) || (currentVersion == 15)){
        		//text size was not working on version 13/15 so we reset it
        		BeppeSharedPreferences.setTextZoom(0);
        	}
        }else{
        	sIsUpdate = false;
        }
        
        // Read after the possible zoom reset above, so it reflects the reset value.
        sHasTextSize = BeppeSharedPreferences.textZoomSupported();
        
        //init the api
		mApi = new BeppeApi(this);

		// shown instead of the images that may not be downloaded on this connection
		NetworkImageView.setDownloadImagesDisabledBmp(BitmapFactory.decodeResource(getResources(), R.drawable.bg_article_mesh_160x88));
	}
	
	public static BeppeApi getApi(){
		return mApi;
	}
	
	/**
	 * Returns versionCode, or -1 if the package cannot be found. As a side effect, it appends
	 * versionName to current.
	 */
	public int getVersion(StringBuilder current) {
		int version = -1;

		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionCode;
			current.append(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(this.getClass().getSimpleName(), "Name not found", e);
		}

		return version;
	}
	
	/**
	 * Add a callback to get information about network connection changes 
	 * @param observer - the connection observer for network changes
	 */
	public static void registerConnectionObserver(ConnectionManagerHelper.ConnectionObserver observer){
		// Call only after onCreate; before that, the helper is null.
		mConnectionManagerHelper.registerObserver(observer);
	}
	
	public static void unregisterConnectionObserver(ConnectionManagerHelper.ConnectionObserver observer){
		mConnectionManagerHelper.unRegisterObserver(observer);
	}
	
	public static ConnectionManagerHelper.TConnectionState getConnectionState(){
		return mConnectionManagerHelper.getConnectionState();
	}
}
