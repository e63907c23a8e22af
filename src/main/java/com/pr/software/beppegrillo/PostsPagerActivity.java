/*
 * Shows posts one per page in a PostsPagerFragment, opened on a selected post, and only stays open
 * in portrait. In landscape, onCreate and onResume finish the activity. Before finishing, onCreate
 * returns a restored selection as result data, or forwards the launching intent's selection to
 * BeppeGrilloMainPagerFragmentActivity. mSelectedPostState is the single selection record:
 * restored from saved state or read from the intent, replaced by onNewIntent and onPostSelected,
 * updated in place by onPageSelected, saved in onSaveInstanceState and pushed to the fragment in
 * onResume. Back and Up both navigate to the main activity.
 */
package com.pr.software.beppegrillo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pr.software.beppegrillo.fragments.FragmentBase;
import com.pr.software.beppegrillo.fragments.PostsPagerFragment;
import com.pr.software.beppegrillo.fragments.SetTextSizeDialogFragment;

public class PostsPagerActivity extends BeppeGrilloBaseActivity
{
	// menu item id of the text size option
	private static final int ITEM_TXT_ID = BeppeDefs.txtSize;

	/**
	 * Null until it is restored in onCreate or read from the intent in onResume or onNewIntent.
	 */
	private FragmentBase.SelectedPostState mSelectedPostState = null;
	private PostsPagerFragment mPostsPagerFragment;
	private FrameLayout mBanner;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
       
        if (null != savedInstanceState && savedInstanceState.containsKey(BeppeDefs.SELECTED_POST_STATE))
        	mSelectedPostState = savedInstanceState.getParcelable(BeppeDefs.SELECTED_POST_STATE);
        
        Intent intent = getIntent();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {       	
        	// A restored selection is attached as result data for the activity that started this
        	// one; the result code is RESULT_CANCELED even though data is attached.
        	if (null != mSelectedPostState)
        	{
        		Intent data = new Intent();
        		data.putExtra(BeppeDefs.SELECTED_POST_STATE, mSelectedPostState);
        		setResult(Activity.RESULT_CANCELED, data);
        	}
        	else if (intent.getExtras() != null)
        	{
        		mSelectedPostState = intent.getExtras().getParcelable(BeppeDefs.SELECTED_POST_STATE);
        		// The extra is removed from the stored intent so later getIntent calls no longer
        		// see this selection.
        		intent.removeExtra(BeppeDefs.SELECTED_POST_STATE);
        		setIntent(intent);
        		
        		Intent data = new Intent(this, BeppeGrilloMainPagerFragmentActivity.class);
        		// CLEAR_TOP brings an existing main activity to the front and finishes the
        		// activities above it, instead of stacking a new instance.
        		data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		data.putExtra(BeppeDefs.SELECTED_POST_STATE, mSelectedPostState);
        		startActivity(data);
        	}
        	
            finish();
        }
        else
        {
            setContentView(R.layout.posts_pager_fragment_layout);
            
            mBanner = (FrameLayout) findViewById(R.id.mainFrame);
          
            mPostsPagerFragment = (PostsPagerFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_posts_pager);
            
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            this.setSupportProgressBarIndeterminateVisibility(false);
        }
    }

	@Override
	public void onResume()
	{
		super.onResume();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	finish();
        }
		else
		{
	        // When nothing was restored, the launching intent must carry SELECTED_POST_STATE.
	        // Otherwise getExtras() or the state is null and this throws.
	        if (null == mSelectedPostState)
	        	mSelectedPostState = getIntent().getExtras().getParcelable(BeppeDefs.SELECTED_POST_STATE);
	               	    	
	    	// The fragment is positioned before its type and the subtitle are set; the subtitle is
	    	// "Preferiti" for favourite posts and "Recenti" for every other type.
	    	mPostsPagerFragment.setCurrentPage(mSelectedPostState);
	    	
	    	BeppeDefs.TPostsType type = mSelectedPostState.mPostsType;
	    	mPostsPagerFragment.setType(type);
	    	if (type == BeppeDefs.TPostsType.EPostsTypeFav)
	    	{
	    		getSupportActionBar().setSubtitle("Preferiti");
	    	}
	    	else
	    	{
	    		getSupportActionBar().setSubtitle("Recenti");
	    	}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Replaced first so that later getIntent calls, including the one in onResume, see the
		// newest request.
		setIntent(intent);
		
		// The new intent must carry SELECTED_POST_STATE, because it replaces the current
		// selection outright.
		mSelectedPostState = getIntent().getExtras().getParcelable(BeppeDefs.SELECTED_POST_STATE);
    	mPostsPagerFragment.setCurrentPage(mSelectedPostState);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
    	// Only a non-null selection is saved, so the containsKey check in onCreate fails when
    	// nothing was selected.
    	if (null != mSelectedPostState)
    		outState.putParcelable(BeppeDefs.SELECTED_POST_STATE, mSelectedPostState);
	}
	
	public void setSelected(int postId)
	{
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	boolean displayed = false;
  	    	
    	if (BeppeApp.hasTextSize())
    	{
    		displayed = true;
    		MenuItem item = FragmentBase.DisplayMenuOption(menu, ITEM_TXT_ID, R.drawable.ic_action_font_size, "A+/-");
    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	}
        
    	// Returning false keeps the menu hidden when text sizing is unavailable.
    	return displayed;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;
    	
        switch (item.getItemId())
        {
	        // A case label must be a compile-time constant, so BeppeDefs.txtSize has to stay a
	        // constant value for this switch to compile.
	        case ITEM_TXT_ID:
	        	FragmentManager fm = getSupportFragmentManager();
	        	
	            SetTextSizeDialogFragment settextSize = new SetTextSizeDialogFragment();
	            settextSize.show(fm, "SetTextSizeDialogFragment");
	            
	        	handled = true;
	            break;
	        
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                NavUtils.navigateUpTo(this, new Intent(this, BeppeGrilloMainPagerFragmentActivity.class));
        		handled = true;
                break;
        }
    	
    	return handled;
    }

	@Override
	public void onPostSelected(FragmentBase source, FragmentBase.SelectedPostState post) 
	{
		// Replaces the record outright, so later onPageSelected calls modify the object supplied
		// by the fragment.
		mSelectedPostState = post;
	}

	@Override
	public void onLoaderFinished(FragmentBase source, int id, long selectedId) 
	{
	}

	@Override
	public void onLoaderReset(FragmentBase source, int id)
	{
	}

	@Override
	public boolean isDoublePaneMode()
	{
		return false;
	}
	
	@Override
	public void onPageSelected(int position, long id)
	{
		// Writes into the current selection record in place, so this index and id are what
		// onSaveInstanceState stores; mSelectedPostState must be non-null when the pager reports a
		// page.
		mSelectedPostState.mCurrentSelectedIndex = position;
		mSelectedPostState.mCurrentSelectedId = id;
	}
	
    @Override
    public void onBackPressed()
    {
    	// super.onBackPressed is not called, so Back always goes to the main activity instead of
    	// just finishing this one.
    	NavUtils.navigateUpTo(this, new Intent(this, BeppeGrilloMainPagerFragmentActivity.class));
    }
}
