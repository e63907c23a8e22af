/*
 * Lets a request register with its manager and report completion.
 */
package com.pr.software.beppegrillo.network;

public interface NetworkManagerInterface {

	public  int startRequest(NetworkRequestBase req);
	
	public int newRequestId();

	boolean requestCompleted(NetworkRequestBase request);
	

}
