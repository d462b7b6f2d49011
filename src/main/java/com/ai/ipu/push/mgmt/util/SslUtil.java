/*
 * Builds two TLS socket factories at class load from JKS keystores on the classpath. Both trust
 * the certificates in the server keystore. ssl2 also presents the client keystore's keys for
 * two-way authentication, while ssl1 offers no client certificate. Any failure during setup is
 * logged, and that factory stays null.
 */
package com.ai.ipu.push.mgmt.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SslUtil {
    protected final static transient ILogger log = IpuLoggerFactory.createLogger(SslUtil.class);

	/**
	 * Classpath locations of the certificate and keystore files, plus the passwords used to open
	 * the keystores.
	 */
	public static class ssl {
		public static final String SERVER_CER = "keystore/ipuDmpServer.cer";
		public static final String CLIENT_CER = "keystore/ipuDmpClient.cer";
		public static final String SERVER_JKS = "keystore/ipuDmpServer.jks";
		public static final String CLIENT_JKS = "keystore/ipuDmpClient.jks";
		public static final String SERVER_AUTH = "<SERVER_KEYSTORE_PASSWORD>";
		public static final String CLIENT_AUTH = "<CLIENT_KEYSTORE_PASSWORD>";
	}

	/**
	 * Both factories are created during static initialization, so each keystore is loaded twice.
	 */
	public final static SSLSocketFactory ssl1 = getSSLSocketFactory(1);
	public final static SSLSocketFactory ssl2 = getSSLSocketFactory(2);

	/** type 2:双向，使用客户端证书初始化 */
	private static SSLSocketFactory getSSLSocketFactory(int type) {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");

			TrustManagerFactory mf = TrustManagerFactory.getInstance("SunX509");
			KeyStore kstr = KeyStore.getInstance("JKS");
			// The server keystore becomes the trust store. KeyStore.load with a null stream
			// creates an empty keystore, so a missing resource leaves nothing trusted.
			kstr.load(SslUtil.class.getClassLoader().getResourceAsStream(SslUtil.ssl.SERVER_JKS),
					SslUtil.ssl.SERVER_AUTH.toCharArray());
			mf.init(kstr);

			KeyManagerFactory kf = KeyManagerFactory.getInstance("SunX509");
			KeyStore ckstr = KeyStore.getInstance("JKS");
			// The client keystore is loaded and the key manager initialized even for type 1, which
			// then discards them.
			ckstr.load(SslUtil.class.getClassLoader().getResourceAsStream(SslUtil.ssl.CLIENT_JKS),
					SslUtil.ssl.CLIENT_AUTH.toCharArray());
			kf.init(ckstr, SslUtil.ssl.CLIENT_AUTH.toCharArray());
			// Only type 2 passes key managers. Any other value, such as 1, passes null, and the
			// null random source selects the default.
			if (type == 2) {
				sc.init(kf.getKeyManagers(), mf.getTrustManagers(), null);
			} else {
				sc.init(null, mf.getTrustManagers(), null);
			}

			return sc.getSocketFactory();
		} catch (Exception e) {
			log.error("dmp-mgmt初始化ssl错误："+e.getMessage());
		}
		return null;
	}
}
