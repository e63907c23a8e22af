/*
 * A process-wide singleton that runs jobs on a cached thread pool, giving each job a rising
 * integer id and counting how many are in flight. Init must run once with any Context before
 * getInstance is used; later Init calls are ignored.
 */
package com.pr.software.beppegrillo.asyncFramework;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RunnableExecutorManager {
	
	private Integer mTaskCounter;
	private Context mApplicationContext;
	private ExecutorService mExecutor;
	private int mTaskIdSeed;
	
	private static RunnableExecutorManager sInstance;
	
	public static synchronized void Init(Context context){
		if (sInstance == null){
			sInstance = new RunnableExecutorManager(context);
		}
	}
	
	RunnableExecutorManager(Context context) {
		// Keeps only the application context, so passing an Activity does not tie the manager to
		// that Activity's lifetime.
		mApplicationContext = context.getApplicationContext();
		mExecutor = Executors.newCachedThreadPool();
		mTaskCounter = 0;
	}
	
	private synchronized int getIdForTask(){
		return mTaskIdSeed++;
	}
	
	static RunnableExecutorManager getInstance(){
		return sInstance;
	}
	
	void executorCompleted(RunnableExecutor runnableExecutor, Exception e) {
		synchronized (this) {
			mTaskCounter--;
		}
	}
	
	public int start(AbstractRunnableExecutorBase runnable){
		
		// Ids start at 0 and rise by one per start call; for example, the third job gets 2.
		int id = getIdForTask();
		RunnableExecutor exec = new RunnableExecutor(runnable, this);
		runnable.setId(id);
		mExecutor.execute(exec);
		
		synchronized (this) {
			mTaskCounter++;
		}
		
		return id;
	}

}
