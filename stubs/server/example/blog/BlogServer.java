// Stand-in for the blog's web server (stubs/): a static HTTP server on 127.0.0.1:80 that serves the
// RSS feeds and images under stubs/blog (the folder named by the system property blog.root).
// While the system property blog.down is set it answers 503, as a server that is down would.
package example.blog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class BlogServer implements HttpHandler {
	private final File mRoot;

	private BlogServer(File root) {
		mRoot = root;
	}

	/**
	 * Starts the server unless one already listens on the port (tests may load this class more
	 * than once in one JVM).
	 */
	public static void ensureStarted() throws IOException {
		File root = new File(System.getProperty("blog.root", "stubs/blog"));
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", new BlogServer(root));
			server.start();
		} catch (BindException alreadyServing) {
			// the running server serves the same folder
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		File file = new File(mRoot, exchange.getRequestURI().getPath());
		boolean inside = file.getCanonicalPath().startsWith(mRoot.getCanonicalPath() + File.separator);
		int status = System.getProperty("blog.down") != null ? 503 : (inside && file.isFile() ? 200 : 404);
		byte[] body = status == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
		String name = file.getName();
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".png") ? "image/png" : "application/octet-stream");
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
