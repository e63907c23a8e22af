/*
 * Shows one post read from the posts content provider: a CursorLoader keyed by the post index
 * queries the row whose _id is in the fragment arguments, and setData fills the title, image, HTML
 * body and the text-to-speech request from it. Listen and stop buttons start and cancel
 * ReadPostService, and a broadcast receiver registered between onAttach and onDetach keeps their
 * visibility in step with whichever post the service is reading. A preference listener, registered
 * from onStart to onStop, re-applies text zoom. The options menu toggles the saved column and
 * shares the link, and the nested listener drives a MoPub banner through a three-state load flag.
 */
package com.pr.software.beppegrillo.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.pr.software.beppegrillo.BeppeApp;
import com.pr.software.beppegrillo.BeppeDefs;
import com.pr.software.beppegrillo.BeppeSharedPreferences;
import com.pr.software.beppegrillo.Config;
import com.pr.software.beppegrillo.R;
import com.pr.software.beppegrillo.ReadPostService;
import com.pr.software.beppegrillo.contentprovider.BeppeDataContract;
import com.pr.software.beppegrillo.view.NetworkImageView;

public class PostFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private TextView 						mTitle;
	private TextView						mContent;
	private View 							mListen;
	private View							mStopListen;
	private NetworkImageView				mImageView;
	private LinearLayout 					mLoadingView;
	private LinearLayout	 				mMainView;
	private ScrollView						mScrollView;
	private InternalMopubAdListener			mInternalAdListener;
    /**
     * Id of the shown post, taken from the arguments; compared with
     * ReadPostService.getCurrentPostId to pick the visible button, and used in the save update's
     * where clause.
     */
    private long 							mPostId;
    /**
     * Used as the loader id in onStart and onStop, since all post fragments share the activity's
     * LoaderManager and need distinct ids.
     */
    private int 							mPostIndex;
    /**
     * Mirrors the saved column: set from the cursor in setData and flipped only when the provider
     * reports an updated row; picks the star icon.
     */
    private boolean							mSaved;
    private String							mPostContentHTML;
    /**
     * Built in onCreate; the id is filled in onActivityCreated, and the title and plain text in
     * setData, before speakPost receives it.
     */
    ReadPostService.ReadPostRequest			mReadRequest;
    /**
     * Post URL from setData, used by share, open-site and the analytics events.
     */
    String									mLink;
    /**
     * Empty or null means the post has no video, and image taps are ignored.
     */
    String									mVideoUrl;
    
    
    /**
     * Only a change to the text zoom key re-applies zoom; other preference keys are ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			if (key.equalsIgnoreCase(BeppeDefs.PREF_TEXT_ZOOM))
			{ 
				updateFontZoom();
			}
		}
    };
    
    /**
     * Any ReadPostService broadcast just re-evaluates which button to show, so the buttons follow
     * playback started or stopped elsewhere.
     */
    BroadcastReceiver mTTSReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateListenButton();
		}
    };
    
	// -------------------------------------------------------------------------
    /*
     *  @name Life cycle
     */
    // -------------------------------------------------------------------------
    //@{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Created here so it exists before onActivityCreated and setData write into it.
    	mReadRequest = new ReadPostService.ReadPostRequest();
    	setHasOptionsMenu(true);
    }
    
    @Override
    public void onAttach(Activity activity)
    {
    	super.onAttach(activity);
    	// register for notification
    	ReadPostService.registerForUpdates(mTTSReceiver, activity);
    }
    
    @Override
    public void onDetach()
    {
		// unregister notification observer
    	ReadPostService.unregisterForUpdates(mTTSReceiver, this.getActivity());
    	super.onDetach();
    }

    /**
     * The guard covers broadcasts that arrive before onCreateView or after detach. Example: the
     * service reads post 42 and this fragment shows 42, so stop is visible and listen hidden; any
     * other id shows listen.
     */
    private void updateListenButton()
    {
    	if (mListen != null && mStopListen != null && getActivity() != null)
    	{
	    	// update button state
			final long id = ReadPostService.getCurrentPostId(this.getActivity());
	    	if (mPostId == id)
	    	{
	    		mStopListen.setVisibility(View.VISIBLE);
	    		mListen.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		mListen.setVisibility(View.VISIBLE);
	    		mStopListen.setVisibility(View.GONE);
	    	}
    	}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    
    	// The arguments must carry SELECTED_POST_STATE, or state is null and the next line
    	// throws.
    	FragmentBase.SelectedPostState state = getArguments().getParcelable(BeppeDefs.SELECTED_POST_STATE);
		mPostIndex 	= state.mCurrentSelectedIndex;
		mPostId 	= state.mCurrentSelectedId;	
		
		// update request params
		mReadRequest.mPostId = mPostId;
		
		// load advertisement banner
		if (mInternalAdListener != null)
			mInternalAdListener.loadAd();

		// update button state
    	updateListenButton();
    }

    /**
     * Applies the stored zoom to the body text only, and only when BeppeApp.hasTextSize() allows
     * it; called from onStart and from the preference listener.
     */
    private void updateFontZoom()
    {
    	if (BeppeApp.hasTextSize())
    	{
	    	final int textZoom = BeppeSharedPreferences.getTextZoom();
			BeppeSharedPreferences.applyTextZoom(mContent, textZoom);
    	}
    }

    @Override
    public void onStart()
    {
    	super.onStart();
    	// update zoom factor
    	updateFontZoom();
    	// register listeners
    	BeppeSharedPreferences.registerObserver(mPrefListener);
     	// initialize loader
    	LoaderManager loadMngr = getSherlockActivity().getSupportLoaderManager();
		// Passes the fragment arguments so onCreateLoader reads the same selected post; if a
		// loader with this id already exists its cursor is reused.
		loadMngr.initLoader(mPostIndex, getArguments(), this);
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	// unregister listener
    	BeppeSharedPreferences.unregisterObserver(mPrefListener);
     	// destroy loader
    	LoaderManager loadMngr = getSherlockActivity().getSupportLoaderManager();
		// Destroying the loader here makes the next onStart run a fresh query instead of reusing
		// the old one.
		loadMngr.destroyLoader(mPostIndex);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// Inflated with no parent, so layout params of the XML root are not applied.
		mMainView 			= (LinearLayout)inflater.inflate(R.layout.postdetailslayout_v2, null);
		mLoadingView		= (LinearLayout)mMainView.findViewById(R.id.loading); 
		mScrollView			= (ScrollView) mMainView.findViewById(R.id.scrollView);
		View adContainer	= mMainView.findViewById(R.id.ad_container);
		// The listener binds to the container's ad and progress views here, before
		// onActivityCreated asks it to load.
		mInternalAdListener = new InternalMopubAdListener(adContainer);		
		
		if (!BeppeSharedPreferences.getDisplayAdvertisement())
			adContainer.setVisibility(View.GONE);
		
		mTitle				= (TextView)mMainView.findViewById(R.id.title);
		mImageView			= (NetworkImageView)mMainView.findViewById(R.id.postimage);
		

		mImageView.setOnClickListener(new View.OnClickListener() 
		{  
			public void onClick(View v) 
			{  
				// Before the cursor arrives or for posts without a video URL, the tap does
				// nothing.
				if (!TextUtils.isEmpty(mVideoUrl))
				{
		    		Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVideoUrl)); 
		    		startActivity(videoIntent);

		    		// track video open
					EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
					easyTracker.send(MapBuilder
					  .createEvent("post",     // Event category (required)
			       		  mLink,  // Event action (required)
			       		  "video",   // Event label
			       		   null)            // Event value
			       		 .build()
					);
				}
		    }
		});
		
		mContent			= (TextView)mMainView.findViewById(R.id.postContent);
		// Lets links inside the HTML body respond to taps.
		mContent.setMovementMethod(LinkMovementMethod.getInstance()); 
		
		mListen				= mMainView.findViewById(R.id.listen);
		mStopListen				= mMainView.findViewById(R.id.listenStop);
		// Stop starts hidden; updateListenButton corrects this once the fragment knows the service
		// state.
		mStopListen.setVisibility(View.GONE);
		
		mListen.setOnClickListener(new View.OnClickListener() 
		{  
			public void onClick(View v) 
			{  
				// Buttons are swapped at once for feedback; the service broadcast later reconciles
				// them through updateListenButton.
				v.setVisibility(View.GONE);
				mStopListen.setVisibility(View.VISIBLE);
				ReadPostService.speakPost(getActivity(), mReadRequest);
			}
		});
		
		mStopListen.setOnClickListener(new View.OnClickListener() 
		{  
			public void onClick(View v) 
			{  
				v.setVisibility(View.GONE);
				mListen.setVisibility(View.VISIBLE);
				ReadPostService.cancel(getActivity());
			}
		});
		
		 // Button to open link in browser
		 TextView openInWebsite = (TextView)mMainView.findViewById(R.id.viewOriginal);
		 openInWebsite.setOnClickListener(new View.OnClickListener() 
		 {  
		 	public void onClick(View v) 
		    {
		 		final Intent i = new Intent(Intent.ACTION_VIEW);
		 		// The browser activity is cleared from this task when the task is reset.
		 		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		 		i.setData(Uri.parse(mLink));
		 		startActivity(i);

		 		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				easyTracker.send(MapBuilder
				  .createEvent("posts",     	// Event category (required)
		       		   mLink,  			// Event action (required)
		       		  "open_site",   		// Event label
		       		   null)            	// Event value
		       		 .build()
				);
		    }
		});

		return mMainView;
	}
    //@}

	// -------------------------------------------------------------------------
    /*
     *  @name Helpers
     */
    // -------------------------------------------------------------------------
    //@{
	private void setLoading(boolean loading)
	{
		// Spinner and content are mutually exclusive; only setData calls this, with false, once a
		// row is shown.
		mLoadingView.setVisibility(loading? View.VISIBLE: View.GONE);
		mScrollView.setVisibility(loading? View.GONE: View.VISIBLE);
	}

	// -------------------------------------------------------------------------
    /*
     *  @name Menu
     */
    // -------------------------------------------------------------------------
    //@{
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
        // Icon follows mSaved; invalidateOptionsMenu after a save rebuilds the menu so the star
        // matches.
        FragmentBase.DisplayMenuOption(menu, 
        				  BeppeDefs.save, 
        				 (mSaved? R.drawable.ic_menu_star_saved : R.drawable.ic_menu_star), 
        				  "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        FragmentBase.DisplayMenuOption(menu, 
				  		  BeppeDefs.share, 
				 		  R.drawable.ic_menu_share, 
				 		  "Share").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int menuItemId = item.getItemId();
        switch (menuItemId)
        {
	        case BeppeDefs.save:
	        {
	        	ContentValues vals = new ContentValues();
	        	// Writes the opposite of the current flag. Example: mSaved false writes
	        	// saved=true; if one row updates, mSaved becomes true and the "aggiunto" toast
	        	// shows; if none updates, state and icon stay.
	        	vals.put("saved", !mSaved);
	        	ContentResolver cr = getSherlockActivity().getContentResolver();
	        	int rowsUpdated = cr.update(BeppeDataContract.Posts.CONTENT_URI, 
	        								vals, 
	        								"_id = " + mPostId, 
	        								null);
	        	if (rowsUpdated > 0)
	        	{
	        		mSaved = !mSaved;
	        		
	        		String msg;
	        		
	        		if (mSaved)
	        			msg = "Post aggiunto ai Preferiti";
		        	else
		        		msg = "Post rimosso dai Preferiti";
	        		
	        		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		        	
		        	// GA ------------
		        	EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
					easyTracker.send(MapBuilder
							 .createEvent("favorite",     					// Event category (required)
					       		  mSaved ? "save" : "remove", 			// Event action (required)
					       		   mLink,  							// Event label
					       		   null) 							// Event value
					      	 .build()
					);
	        	} 
	        	
	        	// Invalidated whether or not the update succeeded, so the star is redrawn from
	        	// mSaved.
	        	getSherlockActivity().invalidateOptionsMenu();
	        }break;
	        case BeppeDefs.share:
	        {  
	            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            sharingIntent.setType("text/plain");
	            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "beppegrillo.it ," + mTitle.getText());
	            
	            // Share text is the post link, a blank line, then "via " followed by the
	            // configured share prefix and this package name.
	            String link = mLink + "\n\n" + "via " + Config.getShareAppLink() + getActivity().getPackageName();
	    		sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
	    		
	    		startActivity(Intent.createChooser(sharingIntent, "Condividi via:"));
	    		
	    		// GA ---------------
	    		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				easyTracker.send(MapBuilder
				  .createEvent("posts",     // Event category (required)
		       		  "share",  		// Event action (required)
		       		   mLink,   		// Event label
		       		   null)            // Event value
		       		 .build()
				);
	        }break;
	        case BeppeDefs.txtSize:
	        {
	            item.getActionView();
	        }break;
	        default:
	        	break;
        }
        
		// Returns true for every item id, including ones not handled here.
		return true;
	}
	//@}

	// -------------------------------------------------------------------------
    /*
     *  @name View bridge
     */
    // -------------------------------------------------------------------------
    //@{
	private void setData(Cursor cursor)
	{
		// An empty cursor leaves every view and field unchanged and the loading view visible.
		if (cursor != null && cursor.moveToFirst())
		{
			int idx = cursor.getColumnIndex("saved");
			// Saved is stored as an integer; only 1 counts as saved.
			mSaved = cursor.getInt(idx) == 1;

			idx = cursor.getColumnIndex("link");
			mLink = cursor.getString(idx);
			
			idx = cursor.getColumnIndex("video");
			mVideoUrl = cursor.getString(idx);
			mImageView.setShowOverlay(!TextUtils.isEmpty(mVideoUrl));
			
			idx = cursor.getColumnIndex("title");
			String txt = cursor.getString(idx);
			// The raw HTML title is kept in txt and handed to the speech request below, while the
			// view gets the rendered form.
			Spanned sp = Html.fromHtml(txt);
			mTitle.setText(sp);
			
			idx = cursor.getColumnIndex("image");
			String imagelink = cursor.getString(idx);
			if (!TextUtils.isEmpty(imagelink))
			{
				mImageView.setImageUrl(imagelink);
				mImageView.setVisibility(View.VISIBLE);
			}
			else
			{
				mImageView.setVisibility(View.GONE);
			}
			
	    	idx = cursor.getColumnIndex("description");
			mPostContentHTML = cursor.getString(idx);
			sp = Html.fromHtml(mPostContentHTML);
			
			// Rendering the body through Html.fromHtml and then toString gives the speech request
			// plain text with the markup removed.
			SpannableStringBuilder text = new SpannableStringBuilder(); 
			text.append(sp);
			mReadRequest.mContent = text.toString();
			mReadRequest.mTitle = txt;
			mContent.setText(sp);
			setLoading(false);
		}
	}
	//@}

	// -------------------------------------------------------------------------
    /*
     *  @name AdvertisementListener
     */
    // -------------------------------------------------------------------------
	private static class InternalMopubAdListener implements MoPubView.BannerAdListener
	{
		private View 				mContainer;
		private MoPubView  			mAd;
		private ProgressBar 		mProgress;
		// 0 = not loaded, 1 = loading, 2 = loaded
		private int					mAdLoaded;

		/**
		 * Looks up the ad and progress views inside the given container and sets the ad unit id
		 * from a string resource; the container must hold both.
		 */
		InternalMopubAdListener(View container)
		{
			mContainer = container;
			mAd = (MoPubView)container.findViewById(R.id.adview);
	    	mAd.setAdUnitId(container.getResources().getString(R.string.mopub_ad_300)); 
			mProgress = (ProgressBar)container.findViewById(R.id.progressBar);
			mAd.setBannerAdListener(this);
			mAdLoaded		= 0;
		}

		/**
		 * Requests an ad only from state 0, so repeated calls while loading or after success do
		 * nothing; a failure resets to 0 and allows a retry.
		 */
		public void loadAd()
		{
			if (mAdLoaded == 0)
			{
		    	mAdLoaded = 1;
		    	mAd.loadAd();
			}
		}

	    public void onBannerLoaded(MoPubView moPubView) 
	    {
	    	// On success the progress bar is swapped for the banner and a "show" event is sent if
	    	// the view still has an activity.
	    	mAdLoaded = 2;
	    	mProgress.setVisibility(View.GONE);
	    	mAd.setVisibility(View.VISIBLE);
	    	
	    	Activity act = moPubView.getActivity();
	    	if (act != null)
	    	{
	    		EasyTracker easyTracker = EasyTracker.getInstance(act);
				easyTracker.send(MapBuilder
				  .createEvent("banners",     // Event category (required)
		       		  "show",  				// Event action (required)
		       		  "post",   			// Event label
		       		   null)            	// Event value
		       		 .build()
				);
	    	}
	    }

	    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) 
	    {
	    	// A failed load hides the whole ad container.
	    	mAdLoaded = 0;
	    	mContainer.setVisibility(View.GONE);
	    }

	    public void onBannerClicked(MoPubView moPubView) 
	    {
	
	    	Activity act = moPubView.getActivity();
	    	if (act != null)
	    	{
	    		EasyTracker easyTracker = EasyTracker.getInstance(act);
				easyTracker.send(MapBuilder
				  .createEvent("banners",     // Event category (required)
		       		  "clicked",  			// Event action (required)
		       		  "post",               // Event label
		       		   null)            // Event value
		       		 .build()
				);
	    	}
	    }

	    public void onBannerExpanded(MoPubView moPubView) {}

	    public void onBannerCollapsed(MoPubView moPubView) {}

		public MoPubView getAdView()
		{
			return mAd;
		}

		/**
		 * Destroys the banner view; called from onDestroyView because the banner belongs to the
		 * view hierarchy being torn down.
		 */
		public void release()
		{
			if (mAd != null)
				mAd.destroy();
		}
	}

	// -------------------------------------------------------------------------
    /*
     *  @name Loader<Cursor>
     */
    // -------------------------------------------------------------------------
    //@{
	@Override
	public void onDestroyView()
	{
		// The next onCreateView builds a new listener and banner.
		if (mInternalAdListener != null)
			mInternalAdListener.release();
		super.onDestroyView();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The bundle is the one given to initLoader, so it carries the same selected state as the
		// fragment arguments.
		FragmentBase.SelectedPostState state = args.getParcelable(BeppeDefs.SELECTED_POST_STATE);
		long postId = state.mCurrentSelectedId;
		
        // Returns a new CursorLoader
        CursorLoader loader = new CursorLoader(getActivity(), 					// Parent activity context
        										BeppeDataContract.Posts.CONTENT_URI,    // Table to query
                								null,        							// Projection to return
                								"_id = " + postId,  						// selection clause
                								null,     								// selection arguments
                								null);           						// Default sort order
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// Values are copied into the views and fields by setData before the cursor is closed; an
		// already closed cursor is skipped.
		if (!cursor.isClosed())
		{
			setData(cursor);
			cursor.close();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}
	//@}

	public long getPostId()
	{
		return mPostId;
	}
}
