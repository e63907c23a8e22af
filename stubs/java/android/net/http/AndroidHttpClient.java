// Stand-in for android.net.http.AndroidHttpClient, which android-all 15 no longer has (stubs/):
// a thin class over Apache httpclient 4.5 with a pooled, thread-safe connection manager. Like the
// platform's class it hands redirects back to the caller instead of following them.
package android.net.http;

import org.apache.http.HttpRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreProtocolPNames;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

	private AndroidHttpClient(String userAgent) {
		super(new PoolingClientConnectionManager());
		getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		HttpClientParams.setRedirecting(getParams(), false);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	public void close() {
		getConnectionManager().shutdown();
	}
}
