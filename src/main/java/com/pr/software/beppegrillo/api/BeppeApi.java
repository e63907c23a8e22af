/*
 * Coordinates fetching, storing and pruning posts, and uploading the database file. requestPosts
 * starts a NetworkStoriesRequest at most once per five minutes unless forced. That request reports
 * back through requestFinished, which records the finish time, broadcasts the outcome locally and
 * reschedules the periodic check. storePosts writes downloaded rows through the content resolver,
 * raises a notification for posts not yet notified, trims unsaved posts to the configured maximum
 * and recomputes the per-day flag. uploadDatabase runs one FtpUploadExecutor at a time, and that
 * executor is cleared by the other requestFinished overload.
 */
package com.pr.software.beppegrillo.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.pr.software.beppegrillo.BeppeDefs;
import com.pr.software.beppegrillo.BeppeSharedPreferences;
import com.pr.software.beppegrillo.R;
import com.pr.software.beppegrillo.TrackerHelper;
import com.pr.software.beppegrillo.api.sync.BeppeApiService;
import com.pr.software.beppegrillo.api.sync.BuildNotificationIntent;
import com.pr.software.beppegrillo.asyncFramework.FtpUploadExecutor;
import com.pr.software.beppegrillo.asyncFramework.RunnableExecutorManager;
import com.pr.software.beppegrillo.asyncFramework.http.images.ImageManagerV2;
import com.pr.software.beppegrillo.contentprovider.BeppeDataContract;
import com.pr.software.beppegrillo.contentprovider.BeppeSqliteOpenHelper;
import com.pr.software.beppegrillo.network.NetworkManager;
import com.pr.software.beppegrillo.network.NetworkManagerInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BeppeApi {

    /**
     * Action of the local broadcast that carries a BeppeApiStatus for post downloads.
     */
    public static final String INTENT_POSTS_DOWNLOAD = "INTENT_POSTS_DOWNLOAD";
    public static final String INTENT_LANGUAGE_CHANGED = "INTENT_LANGUAGE_CHANGED";
    /**
     * Name of the private preferences file that holds the last update time.
     */
    public static final String BEPPEAPI = "BEPPEAPI";
    private static final String TAG = "BEPPEAPI";
    private NetworkManagerInterface mNetworkManager;
    /**
     * The download in flight, or null. requestFinished accepts a callback only from this instance.
     */
    private NetworkStoriesRequest mNetworkStoriesRequest;
    /**
     * The upload in flight, or null. uploadDatabase refuses to start while it is set.
     */
    private FtpUploadExecutor mFtpUploadExecutor;
    private Context mApplicationContext;
    private BuildNotificationIntent mNotificationBuilder;
    /**
     * Cached maximum post count. Zero or less turns trimming off in ensureMaxNumberOfPosts.
     */
    private Integer mMaxNumberOfPosts = 0;

    public BeppeApi(Context applicationContext) {
        mApplicationContext = applicationContext;
        //init runnable executor
        RunnableExecutorManager.Init(mApplicationContext);
        ImageManagerV2.init(mApplicationContext);
        mNetworkStoriesRequest = null;
        mNotificationBuilder = new BuildNotificationIntent();
        updateMaxPostsNum();
    }

    public NetworkManagerInterface getNetworkManager() {
        // Created lazily on first use.
        if (mNetworkManager==null) {
            mNetworkManager = new NetworkManager();
        }
        return mNetworkManager;
    }

    public String getStoriesURL(String lan) {
        // Only "en", in any letter case, selects the English feed. Any other value, null included,
        // gives the Italian one.
        return "en".equalsIgnoreCase(lan) ? mApplicationContext.getString(R.string.feed_en) : mApplicationContext.getString(R.string.feed_it);
    }

    /**
     * Only the request currently in flight is accepted, and a stale one is ignored. The finish
     * time is stored, a finished (or, with e set, failed) broadcast is sent and the periodic check
     * is rescheduled if enabled.
     */
    public void requestFinished(NetworkStoriesRequest networkStoriesRequest, Exception e) {
        // Reference comparison, so a callback from a request other than the current one is
        // ignored.
        if (mNetworkStoriesRequest==networkStoriesRequest) {
            mNetworkStoriesRequest = null;
            BeppeApiStatus requestStatus = new BeppeApiStatus();
            requestStatus.setAction(INTENT_POSTS_DOWNLOAD);
            requestStatus.setStatus(e == null ? BeppeApiStatus.TRequestStatus.ERequestFinished : BeppeApiStatus.TRequestStatus.ERequestFailed);
            SharedPreferences pref = mApplicationContext.getSharedPreferences(BEPPEAPI, Context.MODE_PRIVATE);
            long currentTime = System.currentTimeMillis();

            SharedPreferences.Editor edit = pref.edit();
            // Stored on failure too, so shouldUpdatePosts also holds back retries for five minutes
            // after a failed download. commit writes synchronously before the broadcast.
            edit.putLong(BeppeDefs.PREF_LAST_UPDATE,currentTime);
            edit.commit();

            sendLocalBroadCast(requestStatus.getIntent());
            BeppeApiService.shutdownService(mApplicationContext);
			boolean startNotifyService = BeppeSharedPreferences.getNotificationsEnabled();
            if (startNotifyService){
                BeppeApiService.registerCheckforNewPosts(mApplicationContext, BeppeDefs.CHECK_FOR_NEW_POSTS_INTERVAL_MILLISECONDS);
            }

        }
    }

    private void sendLocalBroadCast(Intent intent) {
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(mApplicationContext);
        bManager.sendBroadcast(intent);
    }

    /**
     * Returns false when the last finish was at most 300000 ms ago. Example: a finish 240000 ms
     * ago gives false, and one 360000 ms ago gives true. With no stored time the default 0 makes
     * the gap huge, so the first run updates. A stored time in the future gives a negative gap and
     * also false.
     */
    private boolean shouldUpdatePosts() {
        boolean ret = true;
        SharedPreferences pref = mApplicationContext.getSharedPreferences(BEPPEAPI, Context.MODE_PRIVATE);
        long lastUpdated = pref.getLong(BeppeDefs.PREF_LAST_UPDATE, 0);
        long currentTime = System.currentTimeMillis();
        long timeSinceLastUpdate = (currentTime - lastUpdated);
        if (timeSinceLastUpdate<=(5*60*1000)) {
            ret = false;
        }
        return ret;
    }

    public boolean requestPosts(boolean force) {
        //only request posts if the last request was made more than five minutes ago
        if ((shouldUpdatePosts()) || force) {
            //cancel pending request ...
            BeppeApiService.cancelCheckforNewPosts(mApplicationContext);
            // force skips only the time check. A second request never starts while one is in
            // flight, although the pending check above was already cancelled.
            if (mNetworkStoriesRequest == null) {
                BeppeApiStatus requestStatus = new BeppeApiStatus();
                requestStatus.setAction(INTENT_POSTS_DOWNLOAD);
                requestStatus.setStatus(BeppeApiStatus.TRequestStatus.ERequestInProgress);
                // Listeners hear "in progress" before the network request starts.
                sendLocalBroadCast(requestStatus.getIntent());
                String lan = BeppeSharedPreferences.getLanguage();
                mNetworkStoriesRequest = new NetworkStoriesRequest(this, lan);
                mNetworkStoriesRequest.start();
                return true;
            }
            // else we are already downloading posts
        }
        return false;
    }

    public void storePosts(ArrayList<ContentValues> posts) {
        ContentValues[] valuesArray = posts.toArray(new ContentValues[posts.size()]);
        ContentResolver resolver = mApplicationContext.getContentResolver();
        resolver.bulkInsert(BeppeDataContract.Posts.CONTENT_URI, valuesArray);
        // Rows not yet notified. The notification builder gets this cursor before it is closed.
        Cursor c = resolver.query(BeppeDataContract.Posts.CONTENT_URI, null,"notified = 0",null ,null);
        int countNewPosts = c.getCount();
        boolean notify = BeppeSharedPreferences.getNotificationsEnabled();
        if((countNewPosts > 0) && notify){
            mNotificationBuilder.buildNotification(mApplicationContext, c);
        }
        c.close();
        // Trimming and flag updates run after the notification, so new posts are counted before
        // any deletion.
        ensureMaxNumberOfPosts();
        updateLastForTheDayFlag();

    }

    /**
     * Deletes the oldest unsaved posts until their count fits getMaxPostsNum. Example: a limit of
     * 100 with 130 unsaved posts deletes the 30 with the smallest pubDayMilliseconds. Saved posts
     * are neither counted nor deleted.
     */
    private void ensureMaxNumberOfPosts() {
        //check if the database is greater than the maximum allowed numner of posts
        int maxCount = getMaxPostsNum();
        if (maxCount>0) {
            Cursor countCursor = mApplicationContext.getContentResolver().query(BeppeDataContract.Posts.CONTENT_URI, new String[]{"COUNT(*) as count"}, "saved = 0", null, null);
            int countIndex = countCursor.getColumnIndex("count");
            countCursor.moveToFirst();
            int currentCount = countCursor.getInt(countIndex);
            countCursor.close();
            int toBeDeleted = currentCount - maxCount;
            if (toBeDeleted>0) {
                // LIMIT is appended to the sort order, so only the toBeDeleted oldest rows come
                // back.
                Cursor cursor = mApplicationContext.getContentResolver().query(BeppeDataContract.Posts.CONTENT_URI, null, "saved = 0", null, "pubDayMilliseconds ASC LIMIT "+String.valueOf(toBeDeleted));
                final int idIndex = cursor.getColumnIndex("_id");
                int toDeleteCount = cursor.getCount();
                String[] toDelete = null;
                if (toDeleteCount>0) {
                    toDelete = new String[toDeleteCount];
                }
                int i = 0;
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idIndex);
                    toDelete[i] = String.valueOf(id);
                    i++;
                }
                cursor.close();
                for (String id : toDelete) {
                    // One delete per id, each bound as a selection argument.
                    mApplicationContext.getContentResolver().delete(BeppeDataContract.Posts.CONTENT_URI, "_id = ?", new String[]{id});
                }
                // Reports the count before trimming and the number deleted.
                TrackerHelper.trackEvent(mApplicationContext, "storePosts", "delete", String.valueOf(currentCount), (long) toDeleteCount);
            }
        }
    }

    /**
     * Clears every last_for_the_day flag, then sets it on the first row of each run of equal
     * pubDay values (compared ignoring case) in the order the provider returns rows. Example: days
     * A, A, B, B, C flag rows 1, 3 and 5.
     */
    public void updateLastForTheDayFlag() {
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("last_for_the_day", 0);
        mApplicationContext.getContentResolver().update(BeppeDataContract.Posts.CONTENT_URI, updatedValues, "last_for_the_day = 1", null);
        // The same ContentValues is reused, so this replaces the 0 with 1 for the per-row updates
        // below.
        updatedValues.put("last_for_the_day", 1);
        //Get all items that are part of the filter
        Cursor cursor = mApplicationContext.getContentResolver().query(
                BeppeDataContract.Posts.CONTENT_URI,
                new String[]{"_id", "pubDate", "pubDay", "title"},
                null,
                null,
                null);
        final int pubDayIndex = cursor.getColumnIndex("pubDay");
        final int idIndex = cursor.getColumnIndex("_id");
        String currentDay = "";
        while (cursor.moveToNext()) {
            String pubDay = cursor.getString(pubDayIndex);
            long id = cursor.getLong(idIndex);
            if (!currentDay.equalsIgnoreCase(pubDay)) {
                mApplicationContext.getContentResolver().update(BeppeDataContract.Posts.CONTENT_URI, updatedValues, "_id = " + id, null);
                currentDay = pubDay;
            }
        }
        cursor.close();

    }

    public Context getContext() {
        return mApplicationContext;
    }

    public int getMaxPostsNum() {
        // Guarded by the instance lock, so a value set by updateMaxPostsNum is visible to callers
        // on other threads.
        synchronized (this) {
            return mMaxNumberOfPosts;
        }
    }

    public void updateMaxPostsNum() {
        synchronized (this) {
            mMaxNumberOfPosts = BeppeSharedPreferences.getMaxPostsNum();
        }
    }

    /**
     * Avoids repeating the maker when the model already starts with it (case-sensitive). Maker
     * "Foo" with model "Foo X1" gives "Foo X1", and with model "X1" also gives "Foo X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public boolean uploadDatabase(IBeppeApiObserver observer) {
        if (mFtpUploadExecutor==null) {
            String name = getDeviceName().replaceAll(" ", "_").trim();
            File f = mApplicationContext.getDatabasePath(BeppeSqliteOpenHelper.NAME);
            HashMap<String, File> files = new HashMap<String, File>();
            // %S upper-cases the name. Device "Foo X1" yields "FOO_X1[", then the current
            // milliseconds, then "].sqlite".
            name = String.format("%S[%d].sqlite", name, System.currentTimeMillis());
            files.put(name, f);
            mFtpUploadExecutor = new FtpUploadExecutor(this, files);
            mFtpUploadExecutor.setObserver(observer);
            mFtpUploadExecutor.start();
            // The observer is told only after the executor has started.
            if(observer != null) observer.onRequestStarted();
            return true;
        }
        // Returns false while an upload is still running.
        return false;
    }

    public void requestFinished(FtpUploadExecutor ftpUploadExecutor, Exception e) {
        // Cleared whatever the outcome, so a new upload can start. The error is not passed on, and
        // the observer hears "completed" either way.
        mFtpUploadExecutor = null;
        IBeppeApiObserver observer = ftpUploadExecutor.getObserver();
        if(observer != null) observer.onRequestCompleted();
    }

    public interface IBeppeApiObserver {
        public void onRequestStarted();
        public void onRequestCompleted();
    }

}
