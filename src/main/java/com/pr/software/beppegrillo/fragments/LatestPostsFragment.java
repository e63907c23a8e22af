/*
 * Loads the latest posts with a CursorLoader owned by the activity's support loader manager. It
 * switches its layout between a loading state, a retry state and the list. onCreateView builds the
 * views and creates the adapter once. onActivityCreated registers three local broadcast receivers
 * once per instance and starts the loader. onDetach reverses both. Finished loads choose the
 * flipper child and report the first item id to the host. Clicking a post reports the selection
 * and marks the post as read.
 */
package com.pr.software.beppegrillo.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pr.software.beppegrillo.BeppeApp;
import com.pr.software.beppegrillo.BeppeDefs;
import com.pr.software.beppegrillo.BeppeGrilloBaseActivity;
import com.pr.software.beppegrillo.BeppeSharedPreferences;
import com.pr.software.beppegrillo.R;
import com.pr.software.beppegrillo.adapter.CursorInterface;
import com.pr.software.beppegrillo.adapter.PostsListCursorAdapterNativeAd;
import com.pr.software.beppegrillo.api.BeppeApi;
import com.pr.software.beppegrillo.api.BeppeApiStatus;
import com.pr.software.beppegrillo.contentprovider.BeppeDataContract;

/**
 * Shows posts in the preferred language through loader LOADER_ID_LOAD_LATEST_POSTS, with native
 * ads in the list. It requeries after a finished download broadcast, rebuilds the loader on a
 * language change and reloads the adapter when the ad setting changes.
 */
public class LatestPostsFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String MOPUB_NATIVE_AD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";

    /**
     * Reloads the adapter's data whenever the ad setting is reported as updated.
     */
    private BroadcastReceiver mSettingsBroadCastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.reloadData();
        }
    };

    private ApiBroadcastReceiver mReceiver = null;
    private LanguageChangedBroadcastReceiver mLanguageReceiver = null;
    private PostsListCursorAdapterNativeAd mAdapter = null;
    private ListView mPostsList = null;
    private ViewFlipper mViewFlipper;
    private ProgressBar mLoadingProgress;
    private Button mButton;
    private TextView mMessage;
    /**
     * Holds the mIndex of the last clicked post item, and stays -1 until the first click.
     */
    private int mSelectedItem = -1;

    public LatestPostsFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The null check prevents a second registration of the same receivers when
        // onActivityCreated runs again for this instance.
        if (mReceiver == null) {
            mReceiver = new ApiBroadcastReceiver(this);
            LocalBroadcastManager broadCastMngr = LocalBroadcastManager.getInstance(getSherlockActivity());
            IntentFilter filter = new IntentFilter();
            filter.addAction(BeppeApi.INTENT_POSTS_DOWNLOAD);
            broadCastMngr.registerReceiver(mReceiver, filter);

            mLanguageReceiver = new LanguageChangedBroadcastReceiver(this);
            IntentFilter languageFilter = new IntentFilter();
            languageFilter.addAction(BeppeApi.INTENT_LANGUAGE_CHANGED);
            broadCastMngr.registerReceiver(mLanguageReceiver, languageFilter);

            IntentFilter showAdFilter = new IntentFilter();
            showAdFilter.addAction(BeppeSharedPreferences.INTENT_ACTION_SHOW_ADS_UPDATED);
            broadCastMngr.registerReceiver(mSettingsBroadCastReceiver, showAdFilter);
        }
        // Relies on onCreateView, which runs first, having created mAdapter. Ads are turned off in
        // double-pane mode.
        mAdapter.setAdsEnabled(!isDoublePane());
        // initLoader reuses the loader if it already exists and calls onCreateLoader only
        // otherwise. Every loader call in this class uses this same id.
        getSherlockActivity().getSupportLoaderManager().initLoader(BeppeDefs.LOADER_ID_LOAD_LATEST_POSTS, null, this);
    }

    @Override
    public void onDetach() {
        
        mAdapter.clearBanners();
        
        // The loader belongs to the activity's loader manager, not to the fragment, so it would
        // outlive the fragment and keep calling back into it unless it is destroyed here.
        getSherlockActivity().getSupportLoaderManager().destroyLoader(BeppeDefs.LOADER_ID_LOAD_LATEST_POSTS);
        LocalBroadcastManager broadCastMngr = LocalBroadcastManager.getInstance(getSherlockActivity());
        broadCastMngr.unregisterReceiver(mReceiver);
        broadCastMngr.unregisterReceiver(mLanguageReceiver);
        broadCastMngr.unregisterReceiver(mSettingsBroadCastReceiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_posts_list, container, false);
        mPostsList = (ListView) mainView.findViewById(R.id.postslist);
        mViewFlipper = (ViewFlipper) mainView.findViewById(R.id.flipperLoading);
        mLoadingProgress = (ProgressBar) mainView.findViewById(R.id.progressBar);
        mButton = (Button) mainView.findViewById(R.id.retry);
        mMessage = (TextView) mainView.findViewById(R.id.error);

        // The list stays hidden until onLoadFinished finds rows, and the retry controls stay
        // hidden until showRetry runs after a failed download.
        mPostsList.setVisibility(View.GONE);
        mButton.setVisibility(View.GONE);
        mMessage.setVisibility(View.GONE);

        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to the loading state, then asks the API for posts; the result arrives
                // later through ApiBroadcastReceiver.
                mButton.setVisibility(View.GONE);
                mMessage.setVisibility(View.GONE);
                mLoadingProgress.setVisibility(View.VISIBLE);
                Activity act = getActivity();
                if (act != null && act instanceof BeppeGrilloBaseActivity) {
                    BeppeApp.getApi().requestPosts(true);
                }

            }
        });

        mPostsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter mixes post items with other item kinds, and only PostItem rows lead
                // to a selection.
                CursorInterface.ListItem item = mAdapter.getItem(position);
                if (item instanceof CursorInterface.PostItem) {
                    mSelectedItem = ((CursorInterface.PostItem) item).mIndex;
                    onPostSelected(BeppeDefs.TPostsType.EpostTypeAll, mSelectedItem, item.getId());
                    ContentValues values = new ContentValues();
                    values.put("read", 1);

                    ContentResolver cResolver = getSherlockActivity().getContentResolver();
                    int rowsUpdated = cResolver.update(BeppeDataContract.Posts.CONTENT_URI, values,
                            "_id = " + item.getId(), null);
                    // The loader is restarted only in double-pane mode; in single-pane mode, the
                    // read flag is written but the list is not requeried here.
                    if (rowsUpdated > 0 && isDoublePane()) {
                        getSherlockActivity().getSupportLoaderManager().restartLoader(BeppeDefs.LOADER_ID_LOAD_LATEST_POSTS,
                                null, LatestPostsFragment.this);
                    }
                }
            }
        });

        // The adapter survives view recreation and is attached to each newly inflated list.
        if (mAdapter == null) {
            mAdapter = new PostsListCursorAdapterNativeAd(getActivity());
        }
   
        mPostsList.setAdapter(mAdapter);

        return mainView;

    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, Bundle args) {

        Log.d("LOADER", "onCreateLoader(" + id + ")");
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        String	lan = BeppeSharedPreferences.getLanguage();
        // The language is read once, when the loader is created, so a restarted loader keeps this
        // selection; LanguageChangedBroadcastReceiver therefore destroys and recreates the loader
        // to pick up a new language.
        CursorLoader loader = new CursorLoader(getSherlockActivity(),
                BeppeDataContract.Posts.CONTENT_URI,
                BeppeDataContract.Posts.POST_COLUMN_NAMES_QUERY,
                "language = " + "'" + lan + "'",
                null, null);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d("LOADER", "onLoadFinished(" + loader.getId() + ")");
        mAdapter.setCursor(cursor);
        // Example: a load with zero rows shows flipper child 0 with the progress bar visible and
        // the list GONE, while any rows show child 1 with the progress bar hidden.
        int showChild = mAdapter.isEmpty() ? 0 : 1;
        mViewFlipper.setDisplayedChild(showChild);
        mLoadingProgress.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);

        int visibility = mAdapter.isEmpty() ? View.GONE : View.VISIBLE;
        // The list's visibility is changed only when it differs from the current value.
        if (visibility != mPostsList.getVisibility()) {
            mPostsList.setVisibility(visibility);
        }

        // The id of the adapter's first item is posted to the host through the base class.
        long firstItemId = mAdapter.getItemId(0);
        onLoaderFinished(loader.getId(), firstItemId);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d("LOADER", "onLoaderReset(" + loader.getId() + ")");
        // Drops the cursor from the adapter when the loader resets its data.
        mAdapter.setCursor(null);
        onLoaderReset(loader.getId());
    }

    @Override
    public String getTitle() {
        return "Recenti";
    }

    /**
     * restartLoader discards the current load and queries again. The null check covers calls from
     * a broadcast that arrives while no activity is attached.
     */
    public void updateContent() {
        SherlockFragmentActivity act = getSherlockActivity();
        if (act != null) {
            act.getSupportLoaderManager().restartLoader(BeppeDefs.LOADER_ID_LOAD_LATEST_POSTS, null, this);
        }
    }

    /**
     * After a failed download with no posts to show, the progress bar gives way to the retry
     * button and the error message.
     */
    private void showRetry() {
        // When posts are already on screen, a failed download leaves the list as it is.
        if (mAdapter.isEmpty()) {
            mLoadingProgress.setVisibility(View.GONE);
            mButton.setVisibility(View.VISIBLE);
            mMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the fragment in an explicit field. Only the ERequestFinished status triggers a
     * requery; ERequestFailed offers the retry.
     */
    private static class ApiBroadcastReceiver extends BroadcastReceiver {

        LatestPostsFragment fragment = null;

        public ApiBroadcastReceiver(LatestPostsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any status other than finished or failed is ignored.
            BeppeApiStatus status = new BeppeApiStatus(intent);
            if (status.getStatus() == BeppeApiStatus.TRequestStatus.ERequestFinished) {
                fragment.updateContent();
            } else if (status.getStatus() == BeppeApiStatus.TRequestStatus.ERequestFailed) {
                fragment.showRetry();
            }
        }
    }

    private static class LanguageChangedBroadcastReceiver extends BroadcastReceiver {

        LatestPostsFragment fragment = null;

        public LanguageChangedBroadcastReceiver(LatestPostsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Destroying first is needed because initLoader alone would reuse the existing loader
            // with the old language; after the destroy, initLoader calls onCreateLoader, which
            // reads the new language.
            fragment.getSherlockActivity().getSupportLoaderManager().destroyLoader(BeppeDefs.LOADER_ID_LOAD_LATEST_POSTS);
            fragment.getSherlockActivity().getSupportLoaderManager()
                    .initLoader(BeppeDefs.LOADER_ID_LOAD_LATEST_POSTS, null, fragment);
        }

    }
}
