package com.norvivio.cleanser.http;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Registers the https scheme (port 443, the system's trusted certificates and host name check)
 * on a client's connection manager.
 */
public class SSLSocketFactoryEx {

	public static void registerHttps(Context context, HttpClient httpClient) {
		httpClient.getConnectionManager().getSchemeRegistry()
				.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	}
}
