/*
 * Wraps the platform's default X509 trust manager so that each certificate check is logged at
 * debug level and then handed to it. Each instance looks up its delegate once. If the lookup
 * fails, or none of the returned managers is an X509TrustManager, both client and server checks
 * throw CertificateException and no accepted issuers are reported.
 */
package es.evsabex.restclient;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EvsabexSSLContext {
	public static class DefaultTrustManager implements X509TrustManager {

		private final Log log;

		private final X509TrustManager delegate;

		public DefaultTrustManager() {
			this.log = LogFactory.getLog(EvsabexSSLContext.class);
			this.delegate = findPlatformTrustManager();
		}

		/** Looks up the platform's default X509 trust manager, or null if none is available. */
		private static X509TrustManager findPlatformTrustManager() {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trust store.
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						return (X509TrustManager) tm;
					}
				}
			} catch (GeneralSecurityException e) {
				LogFactory.getLog(EvsabexSSLContext.class).error("cannot load default trust manager", e);
			}
			// Reached when the lookup throws and also when no returned manager implements
			// X509TrustManager.
			return null;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			log.debug("checking client trusted");
			if (delegate == null) {
				throw new CertificateException("No trust manager available");
			}
			delegate.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			log.debug("checking server trusted");
			if (delegate == null) {
				throw new CertificateException("No trust manager available");
			}
			delegate.checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			// With no delegate this returns an empty array rather than null.
			return delegate == null ? new X509Certificate[0] : delegate.getAcceptedIssuers();
		}
	}
}
