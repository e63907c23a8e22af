// Stand-in for MoPub's banner view (stubs/): a plain grey box with the word "AD". loadAd() makes
// no request; it posts onBannerLoaded to the listener, as a served ad would.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A grey box labelled "AD" stands in for the banner. Unlike MoPub's view, loadAd() requests
 * nothing; once its posted task runs, it reports the banner as loaded to whatever listener is set.
 */
public class MoPubView extends FrameLayout {

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		void onBannerClicked(MoPubView banner);
		void onBannerExpanded(MoPubView banner);
		void onBannerCollapsed(MoPubView banner);
	}

	private BannerAdListener mListener;
	private String mAdUnitId;

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView label = new TextView(context);
		label.setText("AD");
		label.setGravity(Gravity.CENTER);
		label.setTextColor(0xFF424242);
		label.setBackgroundColor(0xFFE0E0E0);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return mAdUnitId;
	}

	public void setBannerAdListener(BannerAdListener listener) {
		mListener = listener;
	}

	public void loadAd() {
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onBannerLoaded(MoPubView.this);
				}
			}
		});
	}

	public void destroy() {
		mListener = null;
		removeAllViews();
	}

	public Activity getActivity() {
		Context context = getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
