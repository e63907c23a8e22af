/*
 * Wraps one job for the pool. It runs doPrepare and then doRun, and posts onComplete or onError
 * depending on whether either threw. In every case it then calls doClose and reports to the
 * manager so its task count drops.
 */
package com.pr.software.beppegrillo.asyncFramework;

class RunnableExecutor implements Runnable {
	
	private AbstractRunnableExecutorBase mRunnableExecutor;
	private RunnableExecutorManager mExecutorManager;
	
	public RunnableExecutor(AbstractRunnableExecutorBase executor, RunnableExecutorManager executorManager){
		mRunnableExecutor = executor;
		mExecutorManager = executorManager;
	}

	@Override
	public void run() {
		
		Exception e = null;
		
		try {
			mRunnableExecutor.doPrepare();
			mRunnableExecutor.doRun();
			mRunnableExecutor.doNotifyOnComplete();
		} catch (Exception ex) {
			
			e = ex;
			
			mRunnableExecutor.notifyOnError(ex);
		}
		finally{
			mRunnableExecutor.doClose();
			mExecutorManager.executorCompleted(this, e);
		}
		
	}

}
