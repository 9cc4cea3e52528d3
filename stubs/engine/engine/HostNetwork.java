// Stand-in for this machine's network, test scope: https requests for a host that route() names go to a
// stand-in server on this machine (plain http on localhost); every other URL keeps the JDK's own handlers.
package engine;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class HostNetwork {
	private static final String ROUTE = "engine.route.";

	// The factory can be set once per JVM; the routes live in system properties so that every start shares them.
	public static synchronized void route(String host, int port) {
		System.setProperty(ROUTE + host, String.valueOf(port));
		try {
			URL jdkHttps = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					String local = System.getProperty(ROUTE + u.getHost());
					if (local == null)
						return new URL(jdkHttps, u.toExternalForm()).openConnection();
					return new URL("http", "localhost", Integer.parseInt(local), u.getFile()).openConnection();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier start in this JVM
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}
}
