/*
 * Ties each pager fragment to a host activity that acts as its FragmentCallBack: the host is cast
 * in onAttach and cleared in onDetach. The notify methods capture their arguments and post a
 * Runnable to a Handler. Each Runnable checks the callback again when it runs, because the
 * fragment can detach between post and run. Queries about pane mode and ads fall back to defaults
 * while detached. SelectedPostState is the parcelable value handed to the host, with UNKNOWN as
 * its 'nothing selected' sentinel.
 */
package com.pr.software.beppegrillo.fragments;

import android.app.Activity;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pr.software.beppegrillo.BeppeDefs;
import com.pr.software.beppegrillo.BeppeSharedPreferences;

/**
 * Base for the pager fragments. The host activity must implement FragmentCallBack, and every
 * notification to it is posted through mNotifyHandler rather than called directly.
 */
public abstract class FragmentBase extends SherlockFragment {

    /**
     * Each notification method receives the sending fragment, so a single host can tell its pages
     * apart.
     */
    public interface FragmentCallBack {
        public void onPostSelected(FragmentBase frag, SelectedPostState postState);

        public boolean isDoublePaneMode();

        public void onPageSelected(int page, long postId);

        public void onLoaderFinished(FragmentBase frag, int loaderId, long firstItemId);

        public void onLoaderReset(FragmentBase frag, int loaderId);
    }

    private FragmentCallBack mCallback;
    /**
     * Created with the constructor, so it posts to the looper of the thread that built the
     * fragment.
     */
    private final Handler mNotifyHandler = new Handler();

    public FragmentBase() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time, with a message
            // naming the activity, instead of failing later at the first notification.
            mCallback = (FragmentCallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FragmentCallBack");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Runnables already queued see null here and drop their notification.
        mCallback = null;
    }

    public abstract String getTitle();

    public void onPostSelected(final BeppeDefs.TPostsType postType, int currentIndex, long currentId) {

        // The state is built before posting, and the Runnable captures it, so later changes to the
        // caller's variables do not affect what the host receives.
        final SelectedPostState selectedPost = new SelectedPostState();
        selectedPost.mCurrentSelectedId = currentId;
        selectedPost.mCurrentSelectedIndex = currentIndex;
        selectedPost.mPostsType = postType;

        // With no host attached, nothing is queued at all.
        if (mCallback != null) {
            mNotifyHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again at run time because onDetach may have cleared the callback
                    // after the post.
                    if (mCallback != null) {
                        mCallback.onPostSelected(FragmentBase.this, selectedPost);
                    }
                }
            });
        }
    }

    public void onLoaderFinished(final int loaderId, final long firstItemId) {

        if (mCallback != null) {
            mNotifyHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onLoaderFinished(FragmentBase.this, loaderId, firstItemId);
                    }
                }
            });
        }
    }

    public void onLoaderReset(final int loaderId) {
        if (mCallback != null) {
            mNotifyHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onLoaderReset(FragmentBase.this, loaderId);
                    }
                }
            });
        }
    }

    /**
     * A detached fragment reports single-pane mode.
     */
    public boolean isDoublePane() {
        if (mCallback != null) {
            return mCallback.isDoublePaneMode();
        }
        return false;
    }

    /**
     * Ads are shown only in single-pane mode and only when the preference allows them; while
     * detached, the preference alone decides.
     */
    public boolean displayAds() {
        return !isDoublePane() && BeppeSharedPreferences.getDisplayAdvertisement();
    }

    public static class SelectedPostState implements Parcelable {

        public int mCurrentSelectedIndex;
        public long mCurrentSelectedId;
        public BeppeDefs.TPostsType mPostsType;

        public static final SelectedPostState UNKNOWN = new SelectedPostState();

        /**
         * These defaults equal UNKNOWN field by field, so a freshly built state reports isKNOWN()
         * as false.
         */
        public SelectedPostState() {
            mPostsType = BeppeDefs.TPostsType.EPostsTypeUnknown;
            mCurrentSelectedIndex = -1;
            mCurrentSelectedId = -1;
        }

        /**
         * Reads must follow the write order in writeToParcel: the int index, then the long id,
         * then the serialized type.
         */
        public SelectedPostState(Parcel in) {

            mCurrentSelectedIndex = in.readInt();
            mCurrentSelectedId = in.readLong();
            mPostsType = (BeppeDefs.TPostsType) in.readSerializable();

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(mCurrentSelectedIndex);
            out.writeLong(mCurrentSelectedId);
            out.writeSerializable(mPostsType);
        }

        public static final Parcelable.Creator<SelectedPostState> CREATOR = new Creator<SelectedPostState>() {

            @Override
            public SelectedPostState createFromParcel(Parcel source) {
                return new SelectedPostState(source);
            }

            @Override
            public SelectedPostState[] newArray(int size) {
                return new SelectedPostState[size];
            }
        };
        
        /**
         * Compares all three fields against UNKNOWN; for example, index -1, id -1 and type
         * EPostsTypeFav counts as known because the type differs.
         */
        public boolean isKNOWN() {
            return !equals(UNKNOWN);
        }

        @Override
        public boolean equals(Object o) {
            // Any object that is not a SelectedPostState, null included, is unequal.
            if (o instanceof SelectedPostState) {
                SelectedPostState compareTo = (SelectedPostState) o;
                return (compareTo.mCurrentSelectedId == mCurrentSelectedId
                        && compareTo.mCurrentSelectedIndex == mCurrentSelectedIndex
                        && compareTo.mPostsType == mPostsType);
            }
            return false;
        }

    }

    /**
     * Updates the icon and title of an existing item with this id; otherwise adds a new item in
     * group 0 with order 0, so repeated calls never create duplicates.
     */
    public static MenuItem DisplayMenuOption(Menu menu, int menuId, int icon, String title) {

        MenuItem item = menu.findItem(menuId);
        if (item == null) {
            item = menu.add(0, menuId, 0, title).setIcon(icon);
        } else {
            item = item.setIcon(icon).setTitle(title);
        }

        return item;
    }
}
