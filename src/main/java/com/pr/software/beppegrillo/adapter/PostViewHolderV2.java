/*
 * View holder for one post row in the posts list. It looks up the row's child views once and
 * stores itself as the view's tag so recycled views can find it again. On setData it moves the
 * adapter's shared cursor to a row and copies the title, read state, date, categories and image
 * URL into those views.
 */
package com.pr.software.beppegrillo.adapter;

import android.graphics.Color;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.pr.software.beppegrillo.R;
import com.pr.software.beppegrillo.view.NetworkImageView;

class PostViewHolderV2
{
	private final CursorInterface mPostsListAdapter;
	private View mMainView;
	private TextView mDayHeader = null;
	private TextView mTitle = null;
	private TextView mSummary = null;
	private TextView mCategory = null;
	private NetworkImageView mImageView = null;
	
	
	protected PostViewHolderV2(CursorInterface postsListCursorAdapter, View view)
	{
		mMainView = view;
		mPostsListAdapter = postsListCursorAdapter;
		
		mDayHeader = (TextView)view.findViewById(R.id.postDay);
		mTitle = (TextView)view.findViewById(R.id.title);
		mSummary = (TextView)view.findViewById(R.id.summary);
		mCategory = (TextView)view.findViewById(R.id.category);
		mImageView = (NetworkImageView)view.findViewById(R.id.postimage);
		mImageView.setShowOverlay(false);
		mImageView.setAspectRatio(false);
		view.setTag(PostViewHolderV2.this);
	}

	public void setData(int position) 
	{
		CursorWrapper cursor = mPostsListAdapter.getCursor();
		// Moving the shared cursor changes its position for every other reader; if the row does
		// not exist, the views keep whatever they showed before.
		if(cursor.moveToPosition(position))
		{
			mDayHeader.setVisibility(View.GONE);
			
			String title = cursor.getString("title");
			mTitle.setText(Html.fromHtml(title));
			// Read posts are greyed out; the color is set in both branches because a recycled view
			// still carries the previous row's color.
			if(cursor.getBoolean("read"))
				mTitle.setTextColor(Color.GRAY);
			else
				mTitle.setTextColor(Color.BLACK);
			
			long time = cursor.getLong("pubDayMilliseconds");
			final String dateFormat = "EEE, dd MMM yyyy kk:mm:ss";
			CharSequence formattedDate = DateFormat.format(dateFormat, time);
			mSummary.setText(formattedDate);
			
			String cat = cursor.getString("categories");
			mCategory.setText(cat);
			
			String imageUrl = cursor.getString("image");
			mImageView.setImageUrl(imageUrl);
		}
	}

}
