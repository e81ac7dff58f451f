/*
 * Builds OkHttp clients with 120-second connect, read and write timeouts and a TLS socket factory
 * backed by the platform's default trust store. createSslSocketFactory is also the call that
 * assigns the trustManager field. It therefore has to run before builder.sslSocketFactory receives
 * that field, an order that createHttpClient keeps.
 */
package com.pelrofen.salesforcecard.util;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class HttpClientFactory {

	private X509TrustManager trustManager;

	public OkHttpClient createHttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(120, TimeUnit.SECONDS)
				.readTimeout(120, TimeUnit.SECONDS)
				.writeTimeout(120, TimeUnit.SECONDS);

		SSLSocketFactory sslSocketFactory = this.createSslSocketFactory();

		// Host names are checked by OkHttp's default verifier
		builder.sslSocketFactory(sslSocketFactory, trustManager);

		return builder.build();
	}

	private SSLSocketFactory createSslSocketFactory() {
		SSLSocketFactory ssfFactory = null;
		try {
			// Use the platform's trusted certificates
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the system's default CA certificates.
			trustManagerFactory.init((KeyStore) null);
			// Takes the first trust manager and casts it to X509TrustManager. Any exception in
			// this block is printed and leaves the method returning null.
			this.trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new TrustManager[]{
					this.trustManager
			}, new SecureRandom());
			ssfFactory = sc.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when any setup step threw.
		return ssfFactory;
	}

	public static class TrustAllManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
