/*
 * Pager adapter for the main screen's three tabs, in array order: latest posts, favourite posts
 * and options. getItem builds a fresh fragment from the stored class by reflection, and
 * getPageTitle asks such an instance for its title.
 */
package com.pr.software.beppegrillo.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pr.software.beppegrillo.fragments.FavouritesPostsFragment;
import com.pr.software.beppegrillo.fragments.FragmentBase;
import com.pr.software.beppegrillo.fragments.LatestPostsFragment;
import com.pr.software.beppegrillo.fragments.OptionsFragment;

public class MainPagerFragmentAdapter extends FragmentPagerAdapter 
{
	private Class[] mFragments;
	
	public MainPagerFragmentAdapter(FragmentManager fm)
	{
		super(fm);
		
		mFragments = new Class[3];
		mFragments[0] = LatestPostsFragment.class;
		mFragments[1] = FavouritesPostsFragment.class;
		mFragments[2] = OptionsFragment.class;
	}
	
	@Override
	public String getPageTitle (int position)
	{
		// Creates a new fragment instance only to read its title.
		return getItem(position).getTitle();
	}
	
	@Override
	public int getCount()
	{
		return mFragments.length;
	}

	@Override
	public FragmentBase getItem(int position)
	{
		Class fc = mFragments[position];
		FragmentBase frag = null;
		
		try 
		{
			// Each listed class needs an accessible no-argument constructor; on failure the stack
			// trace is printed and null is returned.
			frag = (FragmentBase)fc.newInstance();
		}
		catch (InstantiationException e) 
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		}
		
		return frag;
	}

}
