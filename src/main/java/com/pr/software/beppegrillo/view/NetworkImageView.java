/*
 * ImageView that loads a bitmap by URL through the shared ImageManagerV2 and shows a placeholder
 * until it arrives. setImageUrl checks the memory cache first. When network download is turned off
 * globally, it falls back to a preloaded substitute image. Otherwise it requests the download with
 * an observer that applies the bitmap only if the URL still matches the view's current one. The
 * view can also size itself to its drawable's aspect ratio and draw a centered overlay bitmap.
 */
package com.pr.software.beppegrillo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pr.software.beppegrillo.R;
import com.pr.software.beppegrillo.asyncFramework.http.images.IImageManagerObserver;
import com.pr.software.beppegrillo.asyncFramework.http.images.ImageManagerV2;

public class NetworkImageView extends ImageView {

	private static final String IMAGE_NO_NETWORK_DOWNLOAD = "IMAGE_NO_NETWORK_DOWNLOAD";
	/**
	 * Static, so the switch applies to every instance; it is read on each setImageUrl call.
	 */
	private static Boolean sEnableNetworkDownload = true;
	
	private String mUrl;
	private boolean mShowOverlay,mAspectRatio;
	private Bitmap mOverlay;
	
	public static void setDownloadImagesDisabledBmp(Bitmap bmp){
		ImageManagerV2 imgmanager = ImageManagerV2.instance();
		// Caches the substitute under a fixed key that setImageUrl looks up when downloads are
		// off. If it was not loaded first, the view receives a null bitmap.
		imgmanager.loadImageInCache(IMAGE_NO_NETWORK_DOWNLOAD, bmp);
	}
	
	public static void setNetworkDownloadEnabled(boolean networkDownloadEnabled){
		sEnableNetworkDownload = networkDownloadEnabled;
	}
	
	

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable currentDrawable = getDrawable();
		if (currentDrawable!= null && mAspectRatio){
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Height follows the drawable's aspect ratio at the given width. Example: width 300
			// and a 640x360 drawable give ceil(168.75) = 169.
			int height = (int) Math.ceil((float) width * (float) currentDrawable.getIntrinsicHeight() /(float) currentDrawable.getIntrinsicWidth());
		    setMeasuredDimension(width, height);
		}else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		layoutSubViews();
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		layoutSubViews();
	}
	
	public int convertDipToPixels(float dips) {
	    // Adding 0.5 before truncating rounds to nearest: 10 dp at density 1.5 gives 15.5, then
	    // 15.
	    return (int) (dips * getContext().getResources().getDisplayMetrics().density + 0.5f);
	}
	
	private void layoutSubViews() {
		mOverlay = BitmapFactory.decodeResource(getResources(),R.drawable.youtube);
		// Aspect-ratio sizing is on by default.
		mAspectRatio = true;
		
		// In a layout editor the image manager is not used, so a placeholder and the overlay give
		// the preview some content.
		if(isInEditMode()){			
			setImageResource(R.drawable.thumb_place_holder_no_border);
			setShowOverlay(true);
		}
	}
	
	private IImageManagerObserver mInternalImageObserver = new IImageManagerObserver() {
		
		@Override
		public void onImageAvailable(String url, Bitmap image, boolean fromCache) {
			// Drops results for a URL this view no longer shows.
			if(url.equalsIgnoreCase(mUrl))
				setImageBitmap(image);
		}

		@Override
		public void onImageDownloading( String url) {}

		@Override
		public void onImageDownloadingProgress(long totalSize, long currentDownloadedSize, int percentage) {}

		@Override
		public void onImageDownloadFailed(String url, Bitmap image, boolean fromCache) {}

		@Override
		public void onProgressUpdate(String url, int count, double totalByteReadSoFar, double contentSize, int percentage) {}
		
	};
	
	public void setShowOverlay(boolean show){
		if(show != mShowOverlay){
			mShowOverlay = show;
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(mShowOverlay && mOverlay!= null){
			// Centers the overlay; one larger than the canvas gets negative offsets and is cropped
			// on both sides.
			int x = (canvas.getWidth()-mOverlay.getWidth())/2;
			int  y = (canvas.getHeight()-mOverlay.getHeight())/2;
			canvas.drawBitmap(mOverlay, x, y, null);
		}
	}
	
	public void setAspectRatio(boolean enabled){
		mAspectRatio = enabled;
	}
	
	public void setImageUrl(String url){
		// Setting the same URL again, null included, does nothing, so there is no placeholder
		// flash and no new request.
		if (!TextUtils.equals(url, mUrl)){
			setImageResource(R.drawable.thumb_place_holder);
			// The previous URL is passed to the manager along with the new request.
			String oldUrl = mUrl;
			mUrl = url;
			ImageManagerV2 imageMngr = ImageManagerV2.instance();
			// A cache hit is applied immediately, without going through the manager's download
			// path.
			Bitmap bmp = imageMngr.getImageFromMemoryCache(mUrl);
			if (bmp != null)
				mInternalImageObserver.onImageAvailable(mUrl, bmp, true);
			else if (!sEnableNetworkDownload) {
				// set the default img and return
				Bitmap noNetworkBitmap = imageMngr.getImageFromMemoryCache(IMAGE_NO_NETWORK_DOWNLOAD);
				// mUrl becomes the fixed key so the observer's URL check passes. A later call with
				// the real URL then counts as a change.
				mUrl = IMAGE_NO_NETWORK_DOWNLOAD;
				mInternalImageObserver.onImageAvailable(mUrl, noNetworkBitmap, true);
			}else
				imageMngr.getImage(url, mInternalImageObserver, oldUrl);
		}
	}

}
