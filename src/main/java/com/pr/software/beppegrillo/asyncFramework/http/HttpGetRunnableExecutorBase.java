/*
 * Downloads a URL with HTTP GET into memory and hands the bytes to a subclass's doProcessData,
 * which turns them into the typed result that getDownloadedObject returns. All instances share one
 * AndroidHttpClient. doPrepare counts a user in and creates the client for the first one; doClose
 * counts one out and closes the client at zero, so doRun only works between those calls.
 * readToByteArray follows 301 and 302 redirects recursively, asks for gzip and unzips it, and
 * fails with an IOException on any other non-200 status.
 */
package com.pr.software.beppegrillo.asyncFramework.http;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.pr.software.beppegrillo.asyncFramework.AbstractRunnableExecutorBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

public abstract class HttpGetRunnableExecutorBase<T> extends AbstractRunnableExecutorBase {

        /**
         * Number of redirects followed before giving up: a call at depth 0 may chain to depths 1
         * through 5, and a sixth redirect, reaching depth 6, throws.
         */
        private final static int REDIRECTION_LIMIT = 5;
        private static final String USERAGENT = "Agent";

        /**
         * All instances share one client. doPrepare and doClose count its users in
         * sInstanceCounter, under the class lock.
         */
        protected static AndroidHttpClient sHttpClient;
        protected static Integer sInstanceCounter = 0;

        protected final String mUrl;
        /**
         * Result set by doProcessData; null until then.
         */
        protected T mObject;
        
        public HttpGetRunnableExecutorBase(String url) {
        	mUrl = url;
        }

    @Override
    public void doPrepare() {
    	
        // The class lock makes the count update and the null-check-then-create one step, so two
        // first users can't each build a client.
        synchronized (HttpGetRunnableExecutorBase.class) {
            sInstanceCounter++;
            Log.d("HttpGet", "Requests count: " + sInstanceCounter);
            if (sHttpClient == null) {
                sHttpClient = AndroidHttpClient.newInstance(USERAGENT);
                workAroundReverseDnsBugInHoneycombAndEarlier(sHttpClient);
            }
        }
    }

    @Override
    public void doClose() {
        synchronized (HttpGetRunnableExecutorBase.class) {
            sInstanceCounter--;
            Log.d("HttpGet", "[Close] Requests count: " + sInstanceCounter);
            // Only the last user closes the client; setting the field back to null lets the next
            // doPrepare build a fresh one.
            if (sInstanceCounter == 0) {
                if (sHttpClient != null) {
                    sHttpClient.close();
                    sHttpClient = null;
                }
            }
        }
    }

    public void doRun() throws Exception {
		Log.d("HttpGet", "get url " + mUrl);
		// Starts at redirect depth 0.
		ByteArrayOutputStream outputStream = readToByteArray(mUrl, 0);
		byte[] uncompressedBuffer = outputStream.toByteArray();
		outputStream.close();
		
		doProcessData(uncompressedBuffer);
	}


    /**
     * Receives the whole body, already unzipped; whatever it leaves in mObject is what
     * getDownloadedObject returns.
     */
    public abstract void doProcessData(byte[] uncompressedBuffer) throws Exception;

    /**
     * Empty hook; nothing in this class calls it.
     */
    public void onDataReceived(byte[] readed, int count) {
    }

    /**
     * Returns the downloaded object of type T.
     */
    public T getDownloadedObject() {
    	return mObject;
    }

    private static ByteArrayOutputStream readToByteArray(String url, int redirectionCount) throws Exception {
        if (redirectionCount > REDIRECTION_LIMIT) {
            throw new IOException("HTTP Error: Too many redirects");
        }
        final HttpGet getRequest = new HttpGet(url);
        // Adds an Accept-Encoding gzip header, which is why the Content-Encoding check below may
        // need to unzip the body.
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(getRequest);
        try {
            HttpResponse response = sHttpClient.execute(getRequest);

            int statusCode = response.getStatusLine().getStatusCode();

            // Only 301 and 302 are followed, using the first Location header. A redirect without a
            // Location falls through to the status check and fails there. The redirecting request
            // is aborted so its connection is released before the next request.
            if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                Header[] headers = response.getAllHeaders();
                for (Header header : headers)
                    if (header.getName().equalsIgnoreCase("Location")) {
                        String newUrl = header.getValue();
                        Log.d("Redirect URL", newUrl);
                        getRequest.abort();
                        return readToByteArray(newUrl, redirectionCount + 1);
                    }
            }

            // Any other status, including other 3xx codes, ends the download with an IOException.
            if (statusCode != HttpStatus.SC_OK) {
                throw new IOException("HTTP Error " + statusCode + " while retrieving " + url);
            }

            final HttpEntity responseEntity = response.getEntity();
            ByteArrayOutputStream bos = null;
            // bos stays null when the response carries no entity.
            if (responseEntity != null) {
                boolean isStreamEncoded = false;
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // Using contains rather than equals also accepts values that list gzip among other
                // tokens.
                if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
                    isStreamEncoded = true;
                }

                InputStream inStream = null;
                try {
                    inStream = responseEntity.getContent();
                    inStream = isStreamEncoded ? new GZIPInputStream(inStream) : inStream;

                    bos = new ByteArrayOutputStream();
                    int bytesReadCount;
                    byte[] readBytes = new byte[1024];
                    while ((bytesReadCount = inStream.read(readBytes)) != -1) {
                        bos.write(readBytes, 0, bytesReadCount);
                    }

                } finally {
                    // Closing the stream and consuming the entity run even when reading fails, so
                    // the connection goes back to the client's manager.
                    if (inStream != null) {
                        inStream.close();
                    }
                    responseEntity.consumeContent();
                }
            }
            return bos;
        } catch (Exception e) {
            // Every failure, including the status IOException above, aborts the request and is
            // rethrown unchanged.
            getRequest.abort();
            throw e;
        }
    }

    // Registers an https scheme that sets the host name on the socket address, so no reverse DNS lookup is made
    private static void workAroundReverseDnsBugInHoneycombAndEarlier(HttpClient client) {
        // Delegates everything to the standard SSL socket factory except layering, where it first
        // stamps the target host name onto the socket's address.
        SocketFactory socketFactory = new LayeredSocketFactory() {
            private SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();

            @Override
            public Socket createSocket() throws IOException {
                return delegate.createSocket();
            }

            @Override
            public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
                return delegate.connectSocket(sock, host, port, localAddress, localPort, params);
            }

            @Override
            public boolean isSecure(Socket sock) throws IllegalArgumentException {
                return delegate.isSecure(sock);
            }

            @Override
            public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                injectHostname(socket, host);
                return delegate.createSocket(socket, host, port, autoClose);
            }

            // Writes the private hostName field of InetAddress by reflection. If the field is
            // missing or inaccessible, the exception is ignored and the socket is layered as is.
            private void injectHostname(Socket socket, String host) {
                try {
                    Field field = InetAddress.class.getDeclaredField("hostName");
                    field.setAccessible(true);
                    field.set(socket.getInetAddress(), host);
                } catch (Exception ignored) {
                }
            }
        };
        // Replaces the client's https scheme on port 443 with this factory.
        client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));
    }

}
