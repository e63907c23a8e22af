/*
 * Pager adapter that shows one PostFragment per cursor row. setData installs the cursor and closes
 * the one it replaces. getItem hands each fragment the row's _id and position in a
 * SelectedPostState bundle, and the helper methods answer title, read, saved and link queries by
 * moving that cursor to a row.
 */
package com.pr.software.beppegrillo.adapter;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pr.software.beppegrillo.BeppeDefs;
import com.pr.software.beppegrillo.fragments.FragmentBase;
import com.pr.software.beppegrillo.fragments.PostFragment;

public class PostsFragmentPagerAdapter extends FragmentPagerAdapter
{
	private Cursor mCursor;
	
	public PostsFragmentPagerAdapter(FragmentManager fm)
	{
		super(fm);
	}

	@Override
	public Fragment getItem(int position)
	{
		long postId = getPostId(position);
		
		FragmentBase.SelectedPostState selectedPost = new FragmentBase.SelectedPostState();
		selectedPost.mCurrentSelectedId = postId;
		selectedPost.mCurrentSelectedIndex = position;
		
		Bundle args = new Bundle();
		args.putParcelable(BeppeDefs.SELECTED_POST_STATE, selectedPost);
		
		PostFragment fragment = new PostFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public CharSequence getPageTitle(int position)
	{
		CharSequence ret = "";
		// Without a cursor or a valid row the title is an empty string.
		if(mCursor != null && mCursor.moveToPosition(position))
		{
			int titleIndex = mCursor.getColumnIndex("title");
			ret = mCursor.getString(titleIndex);
		}
		return ret;
	}
	
	@Override
	public int getCount()
	{
		return mCursor != null ? mCursor.getCount() : 0;
	}
	
	/**
	 * Scans from before the first row, counting rows until the _id matches. If none matches, the
	 * result equals the row count. The cursor is left on the matching row, or after the last one.
	 */
	public int getPostIndex(long postId)
	{
		int postIndex = 0;
		int index = mCursor.getColumnIndex("_id");
		mCursor.moveToPosition(-1);
		for(; mCursor.moveToNext(); ++postIndex)
		{
			long id = mCursor.getLong(index);
			if(id == postId)
				break;
		}
		
		return postIndex;
	}
	
	public long getPostId(int index) 
	{
		mCursor.moveToPosition(index);
		int pos = mCursor.getColumnIndex("_id");
		return mCursor.getLong(pos);
	}

	public boolean isPostRead(int position)
	{
		boolean ret = true;
		// A missing cursor or row reports false; otherwise only a stored 1 counts as true.
		if(mCursor != null && mCursor.moveToPosition(position))
		{
			int pos = mCursor.getColumnIndex("read");
			int val = mCursor.getInt(pos);
			ret = (val == 1);
		}
		else
		{
			ret = false;
		}
		return ret;
	}
	
	public boolean isPostSaved(int position)
	{
		boolean ret = true;
		if(mCursor != null && mCursor.moveToPosition(position))
		{
			int pos = mCursor.getColumnIndex("saved");
			int val = mCursor.getInt(pos);
			ret = (val == 1);
		}
		else
		{
			ret = false;
		}
		return ret;
	}
	
	public String getPostLink(int position)
	{
		String ret;
		if(mCursor != null && mCursor.moveToPosition(position))
		{
			int pos = mCursor.getColumnIndex("link");
			ret = mCursor.getString(pos);
		}
		else
		{
			// Rows that cannot be reached yield the literal no_link.
			ret = "no_link";
		}
		return ret;
	}
	
	public void setData(Cursor cursor) 
	{
		// The adapter owns the cursor: a replaced one is closed, while passing the same cursor
		// again only triggers a refresh.
		if(mCursor != cursor && mCursor != null)
		{
			mCursor.close();
		}
		mCursor = cursor;
		notifyDataSetChanged();
	}
}
