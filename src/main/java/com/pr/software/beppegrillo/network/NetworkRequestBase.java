/*
 * Runs a network job on a worker thread and reports the outcome on the thread that created the
 * request. Start hands the request to the manager and takes an id from it. When run executes, it
 * calls runImplementation and then processReceivedData. Success or any thrown exception becomes a
 * Runnable posted to the creator's Handler. The worker then blocks until that callback has marked
 * the request complete. The two readHttpStream helpers fetch a URL over HTTP, either into memory
 * or chunk by chunk to an observer.
 */
package com.pr.software.beppegrillo.network;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;

public abstract class NetworkRequestBase implements Runnable {

	private final static int FINISHED = 1;
	private final static int FAILED = 2;
	protected boolean mEnableProgressNotification = false;
	protected Handler mCallerThreadHandler = null;
	NetworkManagerInterface mNetworkManager = null;
	private boolean mCompleted = false;
	String mURL;
	int mId;

	public NetworkRequestBase(String url,
			NetworkManagerInterface networkManager) {
		mURL = url;
		// new Handler() binds to the Looper of the constructing thread, so the request must be
		// built on a thread that has one; every completion callback is posted there.
		mCallerThreadHandler = new Handler();
		mNetworkManager = networkManager;
		mId = 0;
	}

	public int Start() {
		// The id comes from the manager; until Start is called mId is 0.
		mId = mNetworkManager.startRequest(this);
		return mId;
	}

	protected void enableProgressNotification() {
		mEnableProgressNotification = true;
	}

	protected abstract void runImplementation() throws Exception;

	protected abstract void processReceivedData();

	public abstract void onFinished();

	public abstract void onFailed(Exception error);

	public abstract void onProgress(int n, double total, double contentLength,
			int percentage);

	@Override
	public void run() {
		Runnable result = null;
		try {
			runImplementation();
			processReceivedData();

			result = new Runnable() {
				@Override
				public void run() {
					finishedInternal();
				}
			};

		} catch (final Exception e) {
			e.printStackTrace();
			result = new Runnable() {
				@Override
				public void run() {
					failedInternal(e);
				}
			};
		}
		// Both outcomes go through the creator's Handler, so onFinished and onFailed never run on
		// the worker thread.
		mCallerThreadHandler.post(result);
		// Holds the worker until finishedInternal or failedInternal has called notifyCompletion.
		waitForCompletion(); // wait until the caller thread end his routines
	}

	private void finishedInternal() {
		// onFinished runs only if the manager accepts the completion, but notifyCompletion runs
		// either way; skipping it would leave the worker waiting forever.
		if (mNetworkManager.requestCompleted(this))
			onFinished();
		notifyCompletion();
	}

	private void failedInternal(Exception e) {
		if (mNetworkManager.requestCompleted(this))
			onFailed(e);
		notifyCompletion();
	}

	private void notifyCompletion() {
		synchronized (this) {
			mCompleted = true;
			notify();
		}
	}

	private void waitForCompletion() {
		synchronized (this) {
			try {
				// The loop covers spurious wakeups and a notify that arrives before the wait
				// starts. An interrupt ends the wait without marking completion.
				while (!mCompleted)
					wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	ByteArrayOutputStream readHttpStream(URL url) throws IOException {
		URLConnection urlconnection = url.openConnection();
		HttpURLConnection httpUrlconnection = (HttpURLConnection) urlconnection;
		httpUrlconnection.connect();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		int responseCode = httpUrlconnection.getResponseCode();
		try {
			// Any status other than 200, even another 2xx, raises an IOException carrying the code
			// and URL; the finally block still disconnects.
			if ((responseCode != 200)) {
				httpUrlconnection.disconnect();
				throw new IOException("HTTP(" + responseCode + "):" + url.toString());
			}
			byte[] buffer = new byte[1024];
			BufferedInputStream bufferinstream = new BufferedInputStream(
					httpUrlconnection.getInputStream(), 1024);

			int n = -1;
			// Copies the body in 1024-byte chunks until end of stream, so the whole response is
			// held in memory.
			while ((n = bufferinstream.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			bufferinstream.close();
			return bos;

		} finally {
			httpUrlconnection.disconnect();
		}
	}

	void setId(int id) {
		mId = id;
	}

	public interface IDownloadObserver {

		public boolean downloadShouldContinue();

		public void processDownloadComplete();

		public void processDownloadedBuffer(byte[] ibuffer, int n,
				double totalByte, double contentLength, int percentage);

	}

	/**
	 * Streams the body to the observer instead of buffering it, reporting the running byte count
	 * and a percentage after each chunk.
	 */
	void readHttpStream(URL url, IDownloadObserver downloadObserver)
			throws IOException {
		if (downloadObserver == null)
			throw new InvalidParameterException(
					"IDownloadObserver observer can't be null");

		URLConnection urlconnection = url.openConnection();
		HttpURLConnection httpUrlconnection = (HttpURLConnection) urlconnection;
		httpUrlconnection.connect();

		int responseCode = httpUrlconnection.getResponseCode();

		try {
			if ((responseCode != 200)) {
				httpUrlconnection.disconnect();
				throw new IOException("HTTP(" + responseCode + "):" + url.toString());
			}
			
			int contentSize = -1;

			Map<String, List<String>> map = httpUrlconnection.getHeaderFields();
		    // Header names are matched case-insensitively. Without Content-Length, contentSize
		    // stays -1 and percentage stays 0.
		    for (Map.Entry<String, List<String>> entry : map.entrySet())
		    {
		        if ( "Content-Length".equalsIgnoreCase(entry.getKey()))
		        	contentSize = Integer.decode(entry.getValue().get(0));
		    }
			
			
			byte[] buffer = new byte[1024];
			BufferedInputStream bufferinstream = new BufferedInputStream(
					httpUrlconnection.getInputStream(), 1024);

			int percentage = 0;
			int count;
			int n = 0;
			while ((count = bufferinstream.read(buffer)) != -1) {
				n += count;
				if (contentSize > 0)
					percentage = (int) (100L * n / contentSize);
				// The same buffer is reused for every chunk, so the observer must copy the first
				// count bytes before returning.
				downloadObserver.processDownloadedBuffer(buffer, count, n,
						contentSize, percentage);
				// Cancellation is checked after each chunk and surfaces as an IOException, so
				// processDownloadComplete is skipped.
				if (!downloadObserver.downloadShouldContinue())
					throw new IOException("HTTP( Canceled ):" + url.toString());
			}
			bufferinstream.close();
		} finally {
			httpUrlconnection.disconnect();
		}
		// Reached only when the stream ended without an exception, after the connection is closed.
		downloadObserver.processDownloadComplete();

	}
}
