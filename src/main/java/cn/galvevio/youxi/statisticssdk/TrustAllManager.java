/*
 * An X509 trust manager that passes its server-certificate checks to the first trust manager from
 * the platform's default TrustManagerFactory.
 */
package cn.galvevio.youxi.statisticssdk;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {

	// Server certificates are checked by the platform's default trust manager
	private final X509TrustManager systemManager;

	TrustAllManager(TrustAllSocketFactory factory) throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initialising with a null KeyStore loads the platform's default set of trusted
		// certificates. The first manager returned is then used for every server check.
		tmf.init((KeyStore) null);
		systemManager = (X509TrustManager) tmf.getTrustManagers()[0];
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] cert,
			String authType) {

	}

	@Override
	public final void checkServerTrusted(X509Certificate[] cert,
			String authType) throws CertificateException {
		// Throws CertificateException when the chain does not validate against the default store,
		// which aborts the handshake.
		systemManager.checkServerTrusted(cert, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
