/*
 * A started service with no work of its own: ImageManagerV2 starts it on every image request and
 * stops it when no requests remain. START_STICKY asks the system to recreate it if the process is
 * killed while the service is started, and the binder hands the service object to local clients.
 */
package com.pr.software.beppegrillo.asyncFramework.http.images;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class ImageManagerService extends Service {
  
    public class ImageManagerServiceBinderImpl extends Binder {
        private ImageManagerService mService;
        public ImageManagerServiceBinderImpl(ImageManagerService service) {
            this.mService = service;
        }
        public ImageManagerService getService() {
            return mService;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private ImageManagerServiceBinderImpl mBinder;

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new ImageManagerServiceBinderImpl(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("ImageManagerService", " started ");

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("ImageManagerService", " destroy ");
    }

    /**
     * stopService stops the service however many times it was started.
     */
    public static synchronized void shutdownService(Context context) {

        Intent intent = new Intent(context, ImageManagerService.class);
        context.stopService(intent);
    }

}
