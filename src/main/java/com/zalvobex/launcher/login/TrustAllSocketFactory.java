/*
 * Supplies SSL sockets for the Apache HTTP client from its own TLS context, checking each wrapped
 * socket's host name with the inherited verifier.
 */
package com.zalvobex.launcher.login;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 得到https的请求的Factory
 */
public class TrustAllSocketFactory extends SSLSocketFactory {
	/**
	 * Initialized before the constructor body runs, so a missing TLS provider surfaces as the
	 * NoSuchAlgorithmException the constructor declares.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		// Null arguments select the platform's default key managers, trust managers and random
		// source.
		sslContext.init(null, null, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
									  boolean autoClose) throws IOException {
		Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
		// The verifier throws when the certificate does not match host, so a mismatched socket is
		// not returned.
		getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket from the same context.
		return sslContext.getSocketFactory().createSocket();
	}

}
