/*
 * Opens an unconnected HttpURLConnection for a URL; the caller sets it up and connects it.
 */
package com.syrerel.mia.spg.conn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class HttpManager {

	// proxy为true时按系统代理设置连接,否则直连
	public static HttpURLConnection getConnection(String url, boolean proxy) throws IOException {
		// A malformed URL throws MalformedURLException, which is an IOException.
		URL u = new URL(url);
		return (HttpURLConnection) (proxy ? u.openConnection() : u.openConnection(Proxy.NO_PROXY));
	}
}
