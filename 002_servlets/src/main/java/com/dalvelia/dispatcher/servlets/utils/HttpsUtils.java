/*
 * Helpers for HTTPS connections that skip certificate and host name checks, plus a one-time switch
 * that turns off the SNI extension through a JSSE system property.
 */
package com.dalvelia.dispatcher.servlets.utils;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsUtils {
	protected static boolean disabledSNI = false;
	
	/**
	 * After the first call sets the property, the flag makes later calls return at once.
	 */
	public static void init() {
		if(disabledSNI)
			return;
		System.setProperty("jsse.enableSNIExtension", "false");
		disabledSNI = true;
	}
	
	/**
	 * Accepts any client or server chain, because both checks return without throwing.
	 */
	private static class TrustAllManager implements X509TrustManager {
		@Override
		public X509Certificate[] getAcceptedIssuers() { return null; }
		@Override
		public void checkClientTrusted(final X509Certificate[] certs, final String authType) {}
		@Override
		public void checkServerTrusted(final X509Certificate[] certs, final String authType) {}
	}

	/**
	 * Builds a TLS context with that manager, the default key managers (null) and a fresh
	 * SecureRandom.
	 */
	public static SSLSocketFactory createTrustAllFactory() throws Exception {
		final TrustManager[] trustAllCerts = { new TrustAllManager() };
		final SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, trustAllCerts, new SecureRandom());
		return ctx.getSocketFactory();
	}

	/**
	 * Accepts every host name for any session.
	 */
	private static class TrustAllVerifyer implements HostnameVerifier {
		@Override
		public boolean verify(String arg0, SSLSession arg1) {
	        return true;
		}
	}

	public static HostnameVerifier createTrustallVerifyer() {
		return new TrustAllVerifyer();
	}
}
