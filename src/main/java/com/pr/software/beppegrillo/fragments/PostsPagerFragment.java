/*
 * Hosts a ViewPager of posts: setType picks a where clause (saved posts, or posts in the preferred
 * language) and restarts a loader whose id, title, link and read columns feed
 * PostsFragmentPagerAdapter. onLoadFinished moves the pager to the remembered selection, resolving
 * it from the post id when the index is negative. Each page change updates the "post N di M"
 * counter, sends an analytics screen view, queues a read-flag update for unread posts and reports
 * the selection through onPostSelected. setCurrentPage stores the selection and only scrolls once
 * data has loaded.
 */
package com.pr.software.beppegrillo.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.pr.software.beppegrillo.BeppeDefs;
import com.pr.software.beppegrillo.BeppeSharedPreferences;
import com.pr.software.beppegrillo.R;
import com.pr.software.beppegrillo.adapter.PostsFragmentPagerAdapter;
import com.pr.software.beppegrillo.contentprovider.BeppeDataContract;

public class PostsPagerFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>
{
	private ViewPager 								mViewPager;
	/**
	 * True once a cursor has been delivered and reset by setType; until then setCurrentPage only
	 * stores the state.
	 */
	private boolean 								mLoaded;
	private TextView								mPostsCounter;
	private	Handler									mInternalNotification;
	private BeppeDefs.TPostsType					mPostsType;
	private PostsFragmentPagerAdapter				mAdapter;
	/**
	 * The page listener writes the new index into this same object, so whatever state was passed
	 * to setCurrentPage is updated in place.
	 */
	private SelectedPostState						mCurrentPage = SelectedPostState.UNKNOWN;
	/**
	 * Built by setType and read by onCreateLoader, so it must be set before the loader starts.
	 */
	private String									mWhereClause;
			
	// -------------------------------------------------------------------------
    /*
     *  @name Life cycle
     */
    // -------------------------------------------------------------------------
    //@{

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (mAdapter != null)
		{
			mAdapter.setData(null);
		}
	}

	@Override
    public void onDestroyView() 
    {
		mInternalNotification.removeCallbacks(null);
		// Nulled so the page listener, which checks for null, stops queuing read updates once the
		// view is gone.
		mInternalNotification = null;
        super.onDestroyView();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mInternalNotification = new Handler();
		View mainView = inflater.inflate(R.layout.postsswipelayout, container, false);
		
		mPostsCounter = (TextView)mainView.findViewById(R.id.postsCount);
		mPostsCounter.setText("");

		mViewPager = (ViewPager) mainView.findViewById(R.id.pager);
		return mainView; 
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		mLoaded 			= false;
		// Starting at Unknown makes the first setType call differ and start the loader.
		mPostsType 			= BeppeDefs.TPostsType.EPostsTypeUnknown;

		FragmentManager mngr = getSherlockActivity().getSupportFragmentManager();
		mAdapter = new PostsFragmentPagerAdapter(mngr);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
		    @Override
		    public void onPageScrollStateChanged(int state) {}
		
		    @Override
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		
		    @Override
		    public void onPageSelected(int index)
		    {
		    	mCurrentPage.mCurrentSelectedIndex = index;
		    	updatePostsCounter(index);
		    	
		    	String link = mAdapter.getPostLink(mCurrentPage.mCurrentSelectedIndex);

		    	Tracker easyTracker = EasyTracker.getInstance(getActivity());
				// Sets the screen name to the post link for the app-view hit sent next.
				easyTracker.set("&cd", link);
				easyTracker.send(MapBuilder.createAppView().build());
		    	

	    		long id = mAdapter.getPostId(index);
	    		
				// Only unread posts are written, and the provider update is posted to run on a
				// later pass of the main loop rather than inside the page callback.
				if (!mAdapter.isPostRead(index) && mInternalNotification != null)
				{
					mInternalNotification.post(new UpdateReadState(id, getActivity()));
				}

				PostsPagerFragment.this.onPostSelected(mPostsType, index, id);
		    }
		});
	}

    
    //@}
    
    private void updatePostsCounter(int index)
    {
    	StringBuilder text = new StringBuilder();

    	if (mAdapter != null)
    	{
    		text.append("post ");
			text.append(index + 1);
			text.append(" di ");
			text.append(mAdapter.getCount());

			// Index plus one asks for the next post's title. Example: index 2 of 10 with a next
			// title gives "post 3 di 10, segue <b>title</b>"; an empty title leaves just "post 3
			// di 10".
			CharSequence title = mAdapter.getPageTitle(index + 1);
    		if (!TextUtils.isEmpty(title))
    		{        
    			text.append(", segue ");
    			text.append("<b>");
    			text.append(title);
    			text.append("</b>");
    		}
    	}
    	
    	mPostsCounter.setText(Html.fromHtml(text.toString()));
    }


    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
        // Returns a new CursorLoader
        CursorLoader loader = new CursorLoader(getSherlockActivity(), 			// Parent activity context
        										BeppeDataContract.Posts.CONTENT_URI,    // Table to query
                								new String[] {"_id", 
                											  "title",
                											  "link",
                											  "read" }, 	// Projection to return
                								mWhereClause,     							// selection clause
                								null,     								// selection arguments
                								null);           						// Default sort order
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		mLoaded = true;
		
		mAdapter.setData(cursor);
		
    	// A negative index means only the post id is known; the adapter maps the id to its
    	// position in the new cursor.
    	if (mCurrentPage.mCurrentSelectedIndex < 0)
    		mCurrentPage.mCurrentSelectedIndex = mAdapter.getPostIndex(mCurrentPage.mCurrentSelectedId);

		mViewPager.setCurrentItem(mCurrentPage.mCurrentSelectedIndex);     
		// ViewPager does not call onPageSelected for the page it already shows
		updatePostsCounter(mCurrentPage.mCurrentSelectedIndex);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
	}

	public void setCurrentPage(SelectedPostState state)
	{
		if (mLoaded)
			mViewPager.setCurrentItem(state.mCurrentSelectedIndex, true);     
		
		mCurrentPage = state;
	}

	/**
	 * Keeps the application context rather than the activity, so a queued update holds no
	 * activity; a null context makes run do nothing.
	 */
	private static class UpdateReadState implements Runnable
	{
		private Context mApplicationContext;
		private long 	mId;

		UpdateReadState(long id, Context context)
		{
			mApplicationContext = context != null ? context.getApplicationContext() : null;
			mId = id;
		}

		@Override
		public void run()
		{
			if (mApplicationContext != null)
			{
				ContentValues vals = new ContentValues();
	        	vals.put("read", 1);
	        	ContentResolver cr = mApplicationContext.getContentResolver();
	        	cr.update(BeppeDataContract.Posts.CONTENT_URI, 
	        			  vals, 
	        			  "_id = " + mId, 
	        			  null);
			}
		}
	}

	public void setType(BeppeDefs.TPostsType type)
	{
		if (mPostsType != type)
		{
			mPostsType = type;
			
			// Favorites select saved=1; every other type filters on the language from preferences,
			// quoted into the clause.
			if (mPostsType == BeppeDefs.TPostsType.EPostsTypeFav)
			{
				mWhereClause = "saved = 1"; 
			}
			else
			{
				// Look up language
				final String lan = BeppeSharedPreferences.getLanguage();
				mWhereClause = "language = '" + lan + "'"; 
			}
			
			mLoaded = false;
	    	
	        LoaderManager loadManager = getLoaderManager();
	    	// The loader id is this fragment's hash code; restarting drops the old query and runs
	    	// one with the new where clause.
	    	loadManager.restartLoader(this.hashCode(), null, this);
			
			
		}
	}
  
	@Override
	public String getTitle()
	{
		return "";
	}
}
