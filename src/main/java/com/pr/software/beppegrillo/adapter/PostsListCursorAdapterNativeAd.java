/*
 * Builds the row list for a ListView of posts from a database cursor, placing advertising banners
 * between post rows. setCursor or reloadData rebuilds the item list in updateDaysCache, and
 * getItemViewType lets the list recycle post rows, standard banner rows and larger banner rows
 * separately in getView. Each new ad row gets an inner listener stored as the view's tag. That
 * listener requests its banner once and drops its item from the list if loading fails. Every
 * banner view created is kept in mMopubBanners so that clearBanners can detach and destroy them
 * when the list is torn down.
 */
package com.pr.software.beppegrillo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.pr.software.beppegrillo.BeppeSharedPreferences;
import com.pr.software.beppegrillo.R;

import java.util.ArrayList;

public class PostsListCursorAdapterNativeAd extends BaseListItemAdapter {

    private Cursor mCursor = null;
    /**
     * Every MoPubView this adapter has inflated, kept so clearBanners can destroy them. Entries
     * are only removed by clearBanners.
     */
    private ArrayList<MoPubView> mMopubBanners = new ArrayList<MoPubView>();
    /**
     * Combined with the stored advertisement preference. A change takes effect only at the next
     * rebuild by setCursor or reloadData.
     */
    private boolean mAdsEnabled = true;


    public PostsListCursorAdapterNativeAd(Context context) {
        super(context, 0);
    }

    /**
     * Only post items are selectable
     */
    @Override
    public boolean isEnabled(int position) {
        // Ad rows return false here, so list clicks reach only posts.
        CursorInterface.ListItem item = getItem(position);
        return (item instanceof CursorInterface.PostItem);
    }

    public void setCursor(Cursor cursor) {
        // Passing the cursor already held does nothing. Otherwise the old cursor is closed, so the
        // adapter owns the last cursor it was given. A null cursor leaves an empty list.
        if (cursor != mCursor) {
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = cursor;
            updateDaysCache();
            notifyDataSetChanged();
        }
    }

    public void setAdsEnabled(boolean enabled){
        mAdsEnabled = enabled;
    }

    /**
     * iterate saved posts and insert ads
     */
    private void updateDaysCache() {
        // Items are rebuilt from scratch, so ad items removed after a failed load come back on
        // every rebuild.
        clear();
        if (mCursor != null) {
            // Row binding may have moved the cursor, so it is rewound to before the first row for
            // moveToNext to start at row 0.
            mCursor.moveToPosition(-1);
            final int postIdIndex = mCursor.getColumnIndex("_id");
            // At most ten ad slots per rebuild.
            int adLimitCount = 10;
            int i = 0;
            boolean displayAd = mAdsEnabled && BeppeSharedPreferences.getDisplayAdvertisement();
            int nativeAds = 0;
            while (mCursor.moveToNext()) {
                // An ad goes before each post whose counter is a multiple of six. Example with 14
                // posts and ads on: a banner before post 0, the larger banner before post 6 and a
                // banner before post 12, giving 17 items. With 70 posts, the limit of ten ends
                // with the ad before post 54.
                if (0 < adLimitCount && displayAd && (i%6 == 0 || i==0)){
                    if(i==6) {
                        add(new CursorInterface.MopubMpuBannerItem());
                    } else if (i!=0 && nativeAds!=0 ){
                        --nativeAds;
                        add(new CursorInterface.NativeAdItem());
                    }
                    else {
                        add(new CursorInterface.MopubBannerItem());
                    }
                    --adLimitCount;
                }
                long id = mCursor.getLong(postIdIndex);
                // Keeps the row's cursor position, which getPostView hands to the holder for
                // binding, and its _id for getItemId.
                add(new CursorInterface.PostItem(mCursor.getPosition(), id));
                ++i;
            }
        }
    }

    /**
     * The post's own id, as PostsListCursorAdapter gives: -1 for an ad slot, 0 past the end.
     */
    @Override
    public long getItemId(int position) {
        return position < getCount() ? getItem(position).getId() : 0;
    }

    /**
     * @return The number of different totally different views that can be returned by getView(int, View, ViewGroup)
     */
    @Override
    public int getViewTypeCount() {
        // Must exceed every value getItemViewType returns, which run from 1 to 4.
        return 5;
    }

    /**
     * Given a position in the list, return the type of the view that will be returned from getView at that position.
     * This method is needed to help ListView's view recycling.
     */
    @Override
    public int getItemViewType(int position) {
        CursorInterface.ListItem item = getItem(position);
        // A distinct type per row kind keeps ListView from passing a post view as convertView to a
        // banner row, and the reverse. The tag casts in the view builders rely on this.
        return item instanceof CursorInterface.MopubBannerItem ? 1 : item instanceof CursorInterface.NativeAdItem ? 2 :
                item instanceof CursorInterface.MopubMpuBannerItem ? 3 : 4;
    }

    /**
     * Returning the correct view for position within the list
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        CursorInterface.ListItem item = getItem(position);
        if (item instanceof CursorInterface.PostItem) {
            view = getPostView((CursorInterface.PostItem)item, convertView, parent);
        }
        else if(item instanceof CursorInterface.MopubMpuBannerItem){
            view = getMpuBannerView((CursorInterface.MopubMpuBannerItem) item, convertView, parent);
        }
        else {
            // Any item that is neither a post nor the larger banner is built as a standard banner.
            view = getMopubBannerView((CursorInterface.MopubBannerItem)item, convertView, parent);
        }

        return view;
    }

    private View getPostView(CursorInterface.PostItem item, View convertView, ViewGroup parent){
        PostViewHolderV2 holder;
        if (convertView == null) {
            // Initiate holder pattern
            final Context context = parent.getContext();
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.post_list_item_small, null);
            // The else branch reads this holder back from the view's tag.
            holder = new PostViewHolderV2(this, convertView);
        }
        else {
            holder = (PostViewHolderV2)convertView.getTag();
        }
        // Binding runs for new and recycled views alike, from the item's cursor position.
        holder.setData(item.mIndex);
        return convertView;
    }

    private View getMpuBannerView(final CursorInterface.MopubMpuBannerItem item, View convertView, ViewGroup parent) {
        InternalMpuMopubAdListener listener;
        if (convertView == null) {
            // Initiate holder pattern
            final Context context = parent.getContext();
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.mopub_mpu_view, parent, false);
            // The listener tags the new view with itself. Its MoPubView is registered for
            // clearBanners.
            listener = new InternalMpuMopubAdListener(item, convertView);
            MoPubView moPubView = listener.getAdView();
            mMopubBanners.add(moPubView);
        }
        // load the ad
        listener = (InternalMpuMopubAdListener) convertView.getTag();
        listener.loadAd();
        return convertView;
    }

    private View getMopubBannerView(final CursorInterface.MopubBannerItem item, View convertView, ViewGroup parent) {
        InternalMopubAdListener listener;
        if (convertView == null) {
            // Initiate holder pattern
            final Context context = parent.getContext();
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.mopub_view, parent, false);
            // Same setup as the larger banner row, with the standard banner layout and listener.
            listener = new InternalMopubAdListener(item, convertView);
            MoPubView moPubView = listener.getAdView();
            mMopubBanners.add(moPubView);
        }
        // load the ad
        listener = (InternalMopubAdListener) convertView.getTag();
        listener.loadAd();
        return convertView;
    }

    @Override
    public CursorWrapper getCursor() {
        // Wraps the current cursor, which may be null, in a new wrapper on every call.
        return new CursorWrapper(mCursor);
    }

    public void clearBanners() {
        for (MoPubView ad : mMopubBanners){
            // The listener is detached first, so a destroyed banner cannot call back into the
            // adapter.
            ad.setBannerAdListener(null);
            ad.destroy();
        }
        mMopubBanners.clear();
    }

    public void reloadData() {
        // Rebuilds items from the current cursor without replacing it, for example to apply
        // setAdsEnabled.
        updateDaysCache();
        notifyDataSetChanged();
    }

    private class InternalMopubAdListener implements MoPubView.BannerAdListener {

        private MoPubView mAd;
        private CursorInterface.MopubBannerItem mBannerItem;
        private ProgressBar mProgress;
        /**
         * Load state: 0 means not requested or failed, 1 means a request is in flight, and 2 means
         * loaded.
         */
        private int mAdLoaded;

        InternalMopubAdListener(CursorInterface.MopubBannerItem bannerItem, View view){
            view.setTag(this);
            //keep an handle to this objects
            mBannerItem = bannerItem;
            // get the view
            mAd = (MoPubView) view.findViewById(R.id.adview);
            // The standard banner uses the mopub_ad_50 unit id string, while the larger banner
            // listener uses mopub_ad_300.
            mAd.setAdUnitId(view.getResources().getString(R.string.mopub_ad_50));
            mProgress = (ProgressBar) view.findViewById(R.id.progressBar);
            //set the listener
            mAd.setBannerAdListener(this);
            mAdLoaded = 0;
        }

        public void loadAd(){
            if(mAdLoaded == 0) {
                mAdLoaded = 1;
                mAd.loadAd();
            }
        }

        @Override
        public void onBannerLoaded(MoPubView moPubView) {
            mAdLoaded = 2;
            mProgress.setVisibility(View.GONE);
            mAd.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
            // Resetting to 0 lets loadAd request again if this view is bound again. The failed
            // item is dropped from the adapter's items.
            mAdLoaded = 0;
            PostsListCursorAdapterNativeAd.this.remove(mBannerItem);
        }

        @Override
        public void onBannerClicked(MoPubView moPubView) {

        }

        @Override
        public void onBannerExpanded(MoPubView moPubView) {

        }

        @Override
        public void onBannerCollapsed(MoPubView moPubView) {

        }

        public MoPubView getAdView() {
            return mAd;
        }
    }

    /**
     * Same load states and failure handling as InternalMopubAdListener, for the larger banner row.
     */
    private class InternalMpuMopubAdListener implements MoPubView.BannerAdListener {

        private MoPubView mAd;
        private CursorInterface.MopubMpuBannerItem mBannerItem;
        private ProgressBar mProgress;
        private int mAdLoaded;

        InternalMpuMopubAdListener(CursorInterface.MopubMpuBannerItem mpuBanner, View view){
            view.setTag(this);
            //keep an handle to this objects
            mBannerItem = mpuBanner;
            // get the view
            mAd = (MoPubView) view.findViewById(R.id.adview);
            mAd.setAdUnitId(view.getResources().getString(R.string.mopub_ad_300));
            mProgress = (ProgressBar) view.findViewById(R.id.progressBar);
            //set the listener
            mAd.setBannerAdListener(this);
            mAdLoaded = 0;
        }

        public void loadAd(){
            if (mAdLoaded == 0){
                mAdLoaded = 1;
                mAd.loadAd();
            }
        }

        @Override
        public void onBannerLoaded(MoPubView moPubView) {
            mAdLoaded = 2;
            mProgress.setVisibility(View.GONE);
            mAd.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
            // Back to 0 so a rebind can retry, and the failed larger banner item is dropped from
            // the adapter's items.
            mAdLoaded = 0;
            PostsListCursorAdapterNativeAd.this.remove(mBannerItem);
        }

        @Override
        public void onBannerClicked(MoPubView moPubView) {

        }

        @Override
        public void onBannerExpanded(MoPubView moPubView) {

        }

        @Override
        public void onBannerCollapsed(MoPubView moPubView) {

        }

        public MoPubView getAdView() {
            return mAd;
        }
    }
}
