/*
 * Runs each network request on a cached thread pool after giving it a sequential id. Each request
 * stays in a map keyed by its hash code until requestCompleted removes it.
 */
package com.pr.software.beppegrillo.network;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkManager implements NetworkManagerInterface {

	private int mRequestId = 0;
	private HashMap<Integer, NetworkRequestBase> mRequests = null;
	
	private ExecutorService mPool;
	
	@Override
	public int newRequestId() {
		// Ids start at 0 and increase by one on each call.
		return mRequestId++;
	} 

	public NetworkManager(){
	   mRequests = new HashMap<Integer, NetworkRequestBase>();
	   mPool = Executors.newCachedThreadPool();
	}
	
	@Override
	public int startRequest(NetworkRequestBase request) {		
		int id = newRequestId();
		request.setId(id);
		mRequests.put(request.hashCode(), request);
		mPool.execute(request);
		
		return id;
	}

	@Override
	public boolean requestCompleted(NetworkRequestBase request){
		mRequests.remove(request.hashCode());
		
		return true;
	}

}
