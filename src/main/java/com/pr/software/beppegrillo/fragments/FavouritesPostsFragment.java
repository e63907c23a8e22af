/*
 * Lists the posts whose saved column is 1 and keeps that list current. A content observer on the
 * Posts URI requeries on each change, and updateContent swaps the new cursor into the adapter.
 * Clicking a row reports the selection to the host through the base class, then sets the row's
 * read column and requeries if a row changed. The adapter and list wiring are set up in
 * onActivityCreated, which needs the view from onCreateView to exist already.
 */
package com.pr.software.beppegrillo.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pr.software.beppegrillo.BeppeDefs;
import com.pr.software.beppegrillo.R;
import com.pr.software.beppegrillo.adapter.PostsListCursorAdapter;
import com.pr.software.beppegrillo.contentprovider.BeppeDataContract;

public class FavouritesPostsFragment extends FragmentBase implements android.widget.AdapterView.OnItemClickListener {

    private PostsListCursorAdapter mFavoritesAdapter = null;

    /**
     * The Handler binds to the looper of the thread that constructs the fragment, so onChange, and
     * with it the query, runs on that thread.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            updateContent();
        }
    };

    public FavouritesPostsFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance across configuration changes, but the adapter is still rebuilt each
        // time onActivityCreated runs.
        setRetainInstance(true);

        mFavoritesAdapter = new PostsListCursorAdapter();
        mFavoritesAdapter.setAdsEnabled(false);
        setListAdapter(mFavoritesAdapter);

        // Passing true also reports changes to any URI below Posts.CONTENT_URI, so an update
        // addressed to a single post still triggers a requery.
        getSherlockActivity().getContentResolver().registerContentObserver(BeppeDataContract.Posts.CONTENT_URI,
                true, mContentObserver);
        updateContent();

    }

    /**
     * Uses getView(), so it only works after onCreateView has returned the inflated layout; the
     * empty view is shown whenever the adapter has no rows.
     */
    private void setListAdapter(PostsListCursorAdapter adapter) {
        ListView list = (ListView) getView().findViewById(R.id.listView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        TextView emptyView = (TextView) getView().findViewById(R.id.emptyView);
        list.setEmptyView(emptyView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favourites_layout, container, false);
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach while the activity can still be reached; without it the
        // observer would keep calling back into a detached fragment.
        getSherlockActivity().getContentResolver().unregisterContentObserver(mContentObserver);
        super.onDetach();
    }

    private void updateContent() {
        // The observer can fire while the fragment is not attached, and getSherlockActivity()
        // would then give no activity to query through.
        if (isAdded()) {
            String selection = "saved = 1";
            Cursor c = getSherlockActivity().getContentResolver().query(BeppeDataContract.Posts.CONTENT_URI, null,
                    selection, null, null);
            mFavoritesAdapter.setCursor(c);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The base class posts this notification through its handler, so the host receives it
        // after this click handler returns.
        onPostSelected(BeppeDefs.TPostsType.EPostsTypeFav, position, id);
        ContentValues values = new ContentValues();
        values.put("read", 1);

        ContentResolver cResolver = getSherlockActivity().getContentResolver();
        int rowsUpdated = cResolver.update(BeppeDataContract.Posts.CONTENT_URI, values,
                "_id = " + id, null);
        // Requeries only when the update actually matched a row, so a click on an id with no
        // matching row leaves the list unchanged.
        if (rowsUpdated > 0) {
            updateContent();
        }
    }

    @Override
    public String getTitle() {
        return "Preferiti";
    }

}
