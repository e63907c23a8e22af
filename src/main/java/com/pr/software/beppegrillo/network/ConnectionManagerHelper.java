/*
 * Tracks the device's network connection and reports its state to registered observers, each on
 * the Handler it supplied. The connectivity broadcast receiver is registered only while the list
 * holds at least one observer: the first registration adds it and removing the last observer drops
 * it. Each broadcast computes the state once and posts it to a copy of the observer list.
 */
package com.pr.software.beppegrillo.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.ArrayList;

public class ConnectionManagerHelper {

	/**
	 * Observer for connection state
	 */
	public static abstract class ConnectionObserver {

		private Handler mHandler;

		public abstract void onConnectionStateObserver(TConnectionState state);

		public ConnectionObserver(Handler handler) {
			mHandler = handler;
		}

		/**
		 * Posts instead of calling directly, so the observer runs on its handler's thread whatever
		 * thread reported the change.
		 */
		private void internalNotifyChange(final TConnectionState state) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					onConnectionStateObserver(state);
				}
			});
		}

	}

	public static enum TConnectionState {
		EConnectionNone, EConnectionWifi, EConnectionOther,
	};

	private final ConnectivityManager mConnMngr;
	private final ArrayList<ConnectionObserver> mObservers;
	/**
	 * The application context is used so the receiver registration does not depend on the caller's
	 * own lifecycle.
	 */
	private Context mApplicationContext;

	public ConnectionManagerHelper(Context context) {
		mApplicationContext = context.getApplicationContext();
		mConnMngr = (ConnectivityManager) mApplicationContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		mObservers = new ArrayList<ConnectionObserver>();
	}

	public void registerObserver(ConnectionObserver observer) {

		synchronized (mObservers) {
			mObservers.add(observer);
			// A new observer gets the current state at once, without waiting for the next
			// broadcast.
			observer.internalNotifyChange(getConnectionState());

			if (mObservers.size() == 1) {
				// First observer.. register to notification receiver..
				IntentFilter intentFilter = new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION);
				mApplicationContext.registerReceiver(mReceiver, intentFilter);
			}
		}
	}

	public void unRegisterObserver(ConnectionObserver observer) {

		synchronized (mObservers) {

			mObservers.remove(observer);

			if (mObservers.isEmpty()) {
				// no more listener..
				mApplicationContext.unregisterReceiver(mReceiver);
			}

		}
	}

	private void notifyChange() {
		ArrayList<ConnectionObserver> localList = null;
		TConnectionState state = getConnectionState();

		synchronized (mObservers) {
			// The copy is made under the lock so observers can register or unregister during
			// delivery without changing the list being iterated.
			localList = new ArrayList<ConnectionObserver>(mObservers);
		}

		for (ConnectionObserver obs : localList) {
			// call observer
			obs.internalNotifyChange(state);
		}

	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			notifyChange();
		}

	};

	/**
	 * Example: a connected Wi-Fi network gives EConnectionWifi and a connected mobile network
	 * gives EConnectionOther. No active network, or one that is not yet connected, gives
	 * EConnectionNone.
	 */
	public TConnectionState getConnectionState() {
		TConnectionState ret = TConnectionState.EConnectionNone;
		NetworkInfo activeNetInfo = mConnMngr.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				ret = TConnectionState.EConnectionWifi;
			} else {
				ret = TConnectionState.EConnectionOther;
			}
		}
		return ret;
	}

}
