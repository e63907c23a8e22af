/*
 * Posts list adapter that mixes cursor rows with MoPub banner slots. setCursor and reloadData
 * rebuild mItems, the flat entry list that every list position indexes. getView renders a post
 * through PostViewHolderV2 at the entry's cursor row and renders a banner as a MoPubView. Created
 * banners stay in mBanners until clearBanners destroys them, and a failed banner removes its
 * entry.
 */
package com.pr.software.beppegrillo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.pr.software.beppegrillo.BeppeSharedPreferences;
import com.pr.software.beppegrillo.R;

import java.util.ArrayList;

public class PostsListCursorAdapter extends BaseAdapter implements ListAdapter, CursorInterface
{
	private Cursor mCursor = null;
	private ArrayList<ListItem> mItems = new ArrayList <ListItem>();
	private ArrayList<MoPubView> mBanners = new ArrayList<MoPubView>();
	private boolean mAdsEnabled = true;
	
	
	@Override
	public boolean isEnabled(int position) 
	{
		// Only post rows can be selected or clicked; banner rows are disabled.
		ListItem item = mItems.get(position);
		return item instanceof PostItem;
	}
	
	public PostsListCursorAdapter()
	{
	}
	
	public void setCursor(Cursor cursor)
	{
		// Takes ownership of the cursor and closes the previous one. Passing the same cursor again
		// does nothing, so rebuilding from unchanged data goes through reloadData.
		if(cursor != mCursor)
		{
			if(mCursor != null)
				mCursor.close();
				
			mCursor = cursor;
			
			updateDaysCache();
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * The flag is only stored here; the list changes once updateDaysCache runs again, through
	 * setCursor with a new cursor or through reloadData.
	 */
	public void setAdsEnabled(boolean enabled)
	{
		mAdsEnabled = enabled;
	}
	
	private void updateDaysCache() 
	{
		mItems.clear();
		if(mCursor != null)
		{
			mCursor.moveToPosition(-1);
			int idIndex = mCursor.getColumnIndex("_id");
			int adsCount = 0;
			int count = 0;
			boolean showAds = mAdsEnabled && BeppeSharedPreferences.getDisplayAdvertisement();
			int step = 20; // a banner is placed before every step posts, at most 4 in the list
			while(mCursor.moveToNext())
			{
				// Example with 100 posts and ads shown: banners go before posts 0, 20, 40 and 60,
				// landing at list positions 0, 21, 42 and 63, for 104 entries. With 10 posts there
				// is one banner at position 0.
				if (adsCount < 4 && showAds && (count % step == 0 || count == 0))
				{
					mItems.add(new MopubBannerItem());
					++adsCount;
				}
				long postId = mCursor.getLong(idIndex);
				// Stores the cursor row index rather than the list position, because banners shift
				// list positions away from cursor rows.
				ListItem item = new PostItem(mCursor.getPosition(), postId);
				mItems.add(item);
				++count;
			}
			
		}
	}
	
	@Override
	public int getCount() 
	{
		return mItems.size();
	}

	@Override
	public ListItem getItem(int position) 
	{
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		long ret = 0;
		
		if(mItems.size() > position)
		{
			ListItem item = mItems.get(position);
			ret = item.getId();
		}
		
		return ret;
	}

	@Override
	public int getItemViewType(int position) 
	{
		ListItem item = mItems.get(position);
		// Type 0 is a post row and 1 a banner row. The values must stay below getViewTypeCount so
		// that each recycled view is only reused for rows of the same kind.
		return item instanceof PostItem ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() 
	{
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ListItem item = mItems.get(position);
		if(item instanceof PostItem)
		{
			return getPostView((PostItem)item, convertView, parent);
		}
		else
		{
			// Non-post entries are cast to MopubBannerItem; updateDaysCache adds only posts and
			// banners.
			return getMopubBannerView((MopubBannerItem)item, convertView, parent);
		}
	}
	
	private View getPostView(PostItem postItem, View convertView, ViewGroup parent)
	{
		PostViewHolderV2 holder = null;
		View view = null;
		// A new row view creates its holder, which tags itself onto the view; a recycled view gets
		// its holder back from the tag.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.post_list_item_small, null);
			holder = new PostViewHolderV2(this, view);
		}
		else
		{
			view = convertView;
			holder = (PostViewHolderV2)view.getTag();
		}
		
		holder.setData(postItem.mIndex);
		
		return view;
	}
	
	private View getBannerView(MopubBannerItem bannerItem, View convertView, ViewGroup parent)
	{
		
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.ad_banner, parent, false);
		}
		
		return convertView;

	}
	
	private View getMopubBannerView(MopubBannerItem bannerItem, View convertView, ViewGroup parent)
	{
		
		// A recycled banner view keeps its ad and listener. Only a new view gets an ad unit id, a
		// listener bound to this entry and an ad request, and is then added to mBanners.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.mopub_view, parent, false);
			MoPubView moPubView = (MoPubView)view.findViewById(R.id.adview);
			moPubView.setAdUnitId(view.getResources().getString(R.string.mopub_ad_50));

			moPubView.setBannerAdListener(new MopubAdListener(bannerItem, view));

			moPubView.loadAd();
			convertView = view;
			mBanners.add(moPubView);
		}
		
		return convertView;

	}

	@Override
	public CursorWrapper getCursor() 
	{
		// Returns a new wrapper around the current cursor on each call; all wrappers share the
		// cursor's position.
		return new CursorWrapper(mCursor);
	}
	
	public void clearBanners()
	{
		for(MoPubView ad : mBanners)
		{
			ad.setBannerAdListener(null);
			ad.destroy();
		}
		mBanners.clear();
	}
	
	public void reloadData()
	{
		updateDaysCache();
		notifyDataSetChanged();
	}
	
//*****************************************************************************/
// 		INNER CLASSES
//*****************************************************************************/
	
	private class MopubAdListener implements MoPubView.BannerAdListener 
	{
		private MopubBannerItem mBannerItem;
		private MoPubView mAd;
		private ProgressBar mProgress;
		
		MopubAdListener(MopubBannerItem bannerItem, View parent)
		{
			mBannerItem = bannerItem;
			mAd = (MoPubView)parent.findViewById(R.id.adview);
			mProgress = (ProgressBar)parent.findViewById(R.id.progressBar);
		}
		
		@Override
		public void onBannerClicked(MoPubView moPubView) 
		{
		}

		@Override
		public void onBannerCollapsed(MoPubView moPubView)
		{
		}

		@Override
		public void onBannerExpanded(MoPubView moPubView) 
		{
			
		}

		@Override
		public void onBannerFailed(MoPubView moPubView, MoPubErrorCode errorCode) 
		{
			// Removes the banner entry when its ad fails; notifyDataSetChanged runs only if an
			// entry was actually removed.
			if(mItems.remove(mBannerItem))
				notifyDataSetChanged();
		}

		@Override
		public void onBannerLoaded(MoPubView moPubView)
		{
			mProgress.setVisibility(View.GONE);
			mAd.setVisibility(View.VISIBLE);
		}
		
	}

}
