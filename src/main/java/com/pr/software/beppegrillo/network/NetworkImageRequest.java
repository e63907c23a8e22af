/*
 * Downloads an image over HTTP into an in-memory buffer and decodes it into a bitmap when the
 * transfer completes. runImplementation passes the URL and the download observer to
 * readHttpStream. Each received chunk is appended to the buffer, and if progress notification is
 * on, onProgress is posted to the caller's thread. On completion the bitmap is decoded and the raw
 * bytes go to processRawImageData. Subclasses override that method and the empty onFinished,
 * onFailed and onProgress hooks.
 */
package com.pr.software.beppegrillo.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

public class NetworkImageRequest extends NetworkRequestBase {

	protected Bitmap mBitmap;
	private ByteArrayOutputStream mImageData = new ByteArrayOutputStream();

	IDownloadObserver downloadObserver = new IDownloadObserver() {
		
		@Override
		public void processDownloadedBuffer(byte[] buffer, final int count,
				final double totalByteReadSoFar, final double contentSize, final int perc) {
			// Only the first count bytes of the buffer are valid, so only those are copied.
			mImageData.write(buffer, 0, count);	
			
			if(mEnableProgressNotification){
				// Posted so onProgress runs on the caller's thread instead of the download thread.
				mCallerThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						onProgress(count, totalByteReadSoFar, contentSize, perc);					
					}
				});
			}
			
		}

		@Override
		public void processDownloadComplete() {
			byte[] byteArray = mImageData.toByteArray();

			ByteArrayInputStream is = new ByteArrayInputStream(byteArray);
			// Decoding happens first, so mBitmap is already set when processRawImageData runs. It
			// is null if the bytes do not decode as an image.
			mBitmap = BitmapFactory.decodeStream(is);

			processRawImageData(byteArray);

			try {
				mImageData.close();
				is.close();
			} catch (Exception e) {

			}
		}

		@Override
		public boolean downloadShouldContinue() {
			return true;
		}

	};

	protected void processRawImageData(byte[] byteArray) {

	}

	@Override
	public void onFinished() {

	}

	@Override
	public void onFailed(Exception e) {

	}

	@Override
	protected void processReceivedData() {
		// just to override the default implementation
	}

	@Override
	protected void runImplementation() throws Exception {
		this.readHttpStream(new URL(this.mURL), this.downloadObserver);
	}

	public NetworkImageRequest(String url, NetworkManagerInterface mgr) {
		super(url, mgr);

	}

	@Override
	public void onProgress(int count, double totalByteReadSoFar, double contentSize, int percentage) {
	}

}
