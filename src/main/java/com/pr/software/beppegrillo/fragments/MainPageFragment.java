/*
 * Hosts the main ViewPager and fills it with a MainPagerFragmentAdapter. The adapter is built on
 * the activity's support fragment manager, so the pages are fragments of the activity. The current
 * page index is written to the saved state, and setSelectedPage lets callers move the pager with a
 * smooth scroll. onCreateView must run before the other methods, because each of them uses
 * mViewPager.
 */
package com.pr.software.beppegrillo.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.pr.software.beppegrillo.R;
import com.pr.software.beppegrillo.adapter.MainPagerFragmentAdapter;

public class MainPageFragment extends SherlockFragment {

    public static final String TAG = "MainPageFragment";

    private static String saveIndex = "saveIndex";

    private ViewPager mViewPager;
    private MainPagerFragmentAdapter mMainPagerAdapter;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSavedInstanceState");
        // Uses the pager found in onCreateView, so the state can only be saved after the view
        // exists.
        int current = mViewPager.getCurrentItem();
        outState.putInt(saveIndex, current);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View mainView = inflater.inflate(R.layout.mainpagerlayout, container, false);
        mViewPager = (ViewPager) mainView.findViewById(R.id.pager);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // Creates a new adapter each time the activity is created, built on the activity's
        // fragment manager rather than this fragment's child manager.
        mMainPagerAdapter = new MainPagerFragmentAdapter(getSherlockActivity().getSupportFragmentManager());
        mViewPager.setAdapter(mMainPagerAdapter);

        if (savedInstanceState != null) {
            int currentIndex = savedInstanceState.getInt(saveIndex);

        }
    }

    /**
     * Passing true animates the scroll to the page; an index outside the adapter's range is
     * handled by the ViewPager itself.
     */
    public void setSelectedPage(int pageIndex) {
        mViewPager.setCurrentItem(pageIndex, true);
    }
}
