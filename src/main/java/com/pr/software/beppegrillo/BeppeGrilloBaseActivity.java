package com.pr.software.beppegrillo;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.pr.software.beppegrillo.fragments.FragmentBase;
import com.pr.software.beppegrillo.network.ConnectionManagerHelper;
import com.pr.software.beppegrillo.view.NetworkImageView;

import java.lang.ref.WeakReference;

/**
 * Base for all screens. Analytics follows onStart/onStop, and the network observer is registered
 * only between onResume and onPause.
 */
public abstract class BeppeGrilloBaseActivity extends SherlockFragmentActivity  implements FragmentBase.FragmentCallBack {
	private InternalConnectionObserver mConnectionObserver;
	
	/**
	 * Observer functions
	 */
	private static class InternalConnectionObserver extends ConnectionManagerHelper.ConnectionObserver {
		/**
		 * Weak reference, so the observer held by the process-wide helper does not keep a finished
		 * activity alive.
		 */
		private WeakReference<BeppeGrilloBaseActivity> mActivity;
		
		public InternalConnectionObserver(BeppeGrilloBaseActivity activity) {
			// The Handler binds to the looper of the constructing thread, which is the main thread
			// when created from onResume.
			super(new Handler());
			mActivity = new WeakReference<BeppeGrilloBaseActivity>(activity);
		}

		@Override
		public void onConnectionStateObserver(ConnectionManagerHelper.TConnectionState state) {
			final BeppeGrilloBaseActivity activity = mActivity.get();
			if(activity != null){
				final boolean downloadImagesOnlyOnWifi = BeppeSharedPreferences.getDownloadImagesOnlyOnWifi();
				// Image downloads are disabled only when the wifi-only preference is set and the
				// state is not wifi; every other case enables them. The switch is static, so it
				// affects all image views.
				if(downloadImagesOnlyOnWifi && 
						state != ConnectionManagerHelper.TConnectionState.EConnectionWifi){
					NetworkImageView.setNetworkDownloadEnabled(false);
				}else{
					NetworkImageView.setNetworkDownloadEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Saved State 
	 */
	public static final class ReadPostRequest{
		public long mPostId;
		public String mTitle;
		public String mContent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so subclasses must call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		EasyTracker.getInstance(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		//start google analytics
		final EasyTracker tracker = EasyTracker.getInstance(this);
		tracker.activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		//stop google analytics
		final EasyTracker tracker = EasyTracker.getInstance(this);
		tracker.activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//register for connection network changes
		if(mConnectionObserver == null){
			mConnectionObserver = new InternalConnectionObserver(this);
			BeppeApp.registerConnectionObserver(mConnectionObserver);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		//unregister for network connection changes
		if(mConnectionObserver != null){
			BeppeApp.unregisterConnectionObserver(mConnectionObserver);
			mConnectionObserver = null;
		}
	}
	
	/**
	 * Reapplies the image rule at once using the current state instead of waiting for the next
	 * connection change. This is skipped while paused, because the observer is null then.
	 */
	public void settingsChanged(){
		// we want to update the image network usage and the max number of posts
		if(mConnectionObserver != null){
			final ConnectionManagerHelper.TConnectionState state = BeppeApp.getConnectionState(); 
			mConnectionObserver.onConnectionStateObserver(state);
		}

		BeppeApp.getApi().updateMaxPostsNum();
	}

	/**
	 * If you require to process intent callbacks, use api method @registerLocalReceiver
	 * @param receiver
	 * @param filter
	 */
	public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// Uses the application context, so the receiver is tied to the process, not this activity;
		// it must be unregistered with the same instance.
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		broadcastManager.registerReceiver(receiver, filter);
	}
	
	public void unregisterLocalReceiver(BroadcastReceiver receiver) {
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		broadcastManager.unregisterReceiver(receiver);
	}
	
	/**
	 * FragmentCallBack
	 */
	@Override
	public abstract void onLoaderFinished(FragmentBase fragment, int loaderId, long firstId);
	@Override
	public abstract void onPostSelected(FragmentBase fragment, FragmentBase.SelectedPostState selectedPost);
	@Override
	public abstract void onLoaderReset(FragmentBase fragment, int loaderId);
	
	//no scrolling support by default
	@Override
	public void onPageSelected(int index, long cookie) {
	}
	
	/**
	 * Single pane unless a subclass overrides this.
	 */
	@Override
	public boolean isDoublePaneMode() {
		return false;
	}
	
}
