/*
 * Base for background jobs run by RunnableExecutorManager. Subclasses supply doPrepare, doRun and
 * doClose, which a pool thread calls in that order. They also supply onComplete, onError and
 * onProgress, which are posted to the caller-thread Handler. A cancel flag and a weakly held
 * observer are offered for subclasses to check.
 */
package com.pr.software.beppegrillo.asyncFramework;

import android.os.Handler;
import android.os.Looper;

import com.pr.software.beppegrillo.api.BeppeApi;

import java.lang.ref.WeakReference;

public abstract class AbstractRunnableExecutorBase {
	
	/**
	 * Held weakly so a pending job does not keep its observer alive; getObserver returns null once
	 * the observer is collected or if none was set.
	 */
	private WeakReference<BeppeApi.IBeppeApiObserver> mObserverRef;
	private Handler mCallerThreadHandler ;
	private Boolean mCanceled = false;
	
	private int mRunnableId;
	
	public abstract void doPrepare();
	public abstract void doRun() throws Exception;
	public abstract void doClose();
	public abstract void onComplete();
	public abstract void onError(Exception ex);
	public abstract void onProgress(long total, long currentPosition, Object... debugInfo);
	
	public AbstractRunnableExecutorBase(){
		// Defaults to the main looper, so callbacks run on the UI thread unless
		// setCallerThreadHandler is called before start.
		mCallerThreadHandler = new Handler(Looper.getMainLooper()) ;
	}
	
	public void setCallerThreadHandler(Handler handler){
		mCallerThreadHandler = handler;
	}
	
	public void setObserver(BeppeApi.IBeppeApiObserver observer){
		if (observer == null)
			mObserverRef = null;
		else
			mObserverRef = new WeakReference<BeppeApi.IBeppeApiObserver>(observer);
	}
	
	public BeppeApi.IBeppeApiObserver getObserver(){
		return mObserverRef == null? null : mObserverRef.get();
	}
	
	public Handler callerThreadHandler(){
		return mCallerThreadHandler;
	}
	
	/**
	 * Only reports the flag; doRun must poll it, because nothing here interrupts a running job.
	 */
	public boolean isCanceled(){
		synchronized (mCanceled) {
			return mCanceled;
		}
	}
	
	protected void setId(int id){
		mRunnableId = id;
	}
	
	public int getId(){
		return mRunnableId;
	}
	
	public void cancel(){
		synchronized (mCanceled) {
			mCanceled = true;
		}
	}
	
	void doNotifyOnComplete(){
		mCallerThreadHandler.post(new Runnable(){
			@Override
			public void run() {
				onComplete();
			}
		});
	}
	
	void notifyOnError(final Exception e){
		mCallerThreadHandler.post(new Runnable(){
			@Override
			public void run() {
				onError(e);
			}
		});
	}
	
	protected void notifyOnProgress(final long total, final long currentPosition, final Object... debugInfo){
		mCallerThreadHandler.post(new Runnable(){
			@Override
			public void run() {
				onProgress(total, currentPosition, debugInfo);
			}
		});
	}
	
	/**
	 * Needs RunnableExecutorManager.Init to have run first. The returned id is the same one the
	 * manager assigns through setId.
	 */
	public int start(){
		RunnableExecutorManager mngr = RunnableExecutorManager.getInstance();
		return mngr.start(this);
	}

}
