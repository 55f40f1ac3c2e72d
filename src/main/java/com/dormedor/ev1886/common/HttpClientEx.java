/*
 * Creates a DefaultHttpClient whose connection manager knows the http scheme on port 80 and the
 * https scheme on port 443, using the platform's default SSL socket factory.
 */
package com.dormedor.ev1886.common;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;

/**
 * HttpClient that serves both http and https addresses.
 */
@SuppressWarnings("deprecation")
public class HttpClientEx {

	/**
	 * Each call builds a new client on a BasicClientConnectionManager, which manages a single
	 * connection, so one client must not serve parallel requests.
	 */
	public static DefaultHttpClient getNewHttpClient() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
		// Default parameters and cookie handling, so the shared cookie store keeps the session.
		return new DefaultHttpClient(new BasicClientConnectionManager(registry));
	}
}
