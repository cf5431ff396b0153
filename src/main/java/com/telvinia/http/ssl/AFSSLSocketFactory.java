package com.telvinia.http.ssl;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Apache HttpClient socket factory whose two createSocket overrides take their sockets from
 * sslContext instead of from the parent's setup.
 */
public class AFSSLSocketFactory extends SSLSocketFactory
{
    /**
     * This initialiser runs after super() and before each constructor body, so the truststore
     * constructor always has a TLS context to initialise.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");
	
    public AFSSLSocketFactory( KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
    {
        super(truststore);
		
        // validate server certificates against the given trust store (or the system default when null)
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        // No key managers are given, so no client certificate is offered. The null random source
        // selects the default.
        sslContext.init( null, tmf.getTrustManagers(), null);
    }
	
    public AFSSLSocketFactory(SSLContext context) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException
    {
    	// The parent gets no trust store. The context passed in here is what createSocket uses.
    	super( (KeyStore) null);
        this.sslContext = context;
    }
	
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
    {
    	// Layers TLS over an already connected socket. autoClose decides whether closing the TLS
    	// socket also closes that socket. The host name is checked against the certificate with
    	// the parent's verifier, as the parent's own layered socket is.
    	SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket( socket, host, port, autoClose);
    	getHostnameVerifier().verify(host, sslSocket);
    	return sslSocket;
    }
	
    @Override
	public Socket createSocket() throws IOException
    {
        return sslContext.getSocketFactory().createSocket();
    }
}
