// Stand-in for MoPub's native ad request parameters (stubs/): an empty request.
package com.mopub.nativeads;

public class RequestParameters {
	private RequestParameters() {
	}

	public static final class Builder {
		public RequestParameters build() {
			return new RequestParameters();
		}
	}
}
