/*
 * Builds an HTTPS client from an existing one by registering the https scheme on port 443 in that
 * client's connection manager and wrapping the manager and parameters in a new DefaultHttpClient.
 */
package com.telvinia.afengine.utils;

import com.telvinia.http.ssl.AFSSLSocketFactory;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientUtils {

	// A wrapper method for HttpClient to register an HTTPS scheme
	public static HttpClient getHttpsClient(HttpClient client) {
		try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments select the platform's default key managers, trust managers and random
            // source.
            sslContext.init(null, null, null);
			
            SSLSocketFactory sf = new AFSSLSocketFactory(sslContext);			
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			ClientConnectionManager ccm = client.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", sf, 443));
			return new DefaultHttpClient(ccm, client.getParams());
		} catch (Exception ex) {
			// Any failure yields null, so callers must check the result.
			return null;
		}
	}
}
