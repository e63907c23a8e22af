/*
 * Handles the alarm broadcast. When the stored notifications setting is off it cancels the
 * scheduled check; otherwise it starts BeppeApiService, which performs the post request.
 */
package com.pr.software.beppegrillo.api.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pr.software.beppegrillo.BeppeSharedPreferences;

public class BeppeApiSyncReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		boolean startNotifyService = BeppeSharedPreferences.getNotificationsEnabled();
		
		if (! startNotifyService ) {
			
			BeppeApiService.cancelCheckforNewPosts(context);
			
		}
		else
		{
			Intent startService = new Intent(context, BeppeApiService.class);
		    context.startService(startService);
		}
	}

}
