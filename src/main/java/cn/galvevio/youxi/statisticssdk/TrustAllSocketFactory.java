/*
 * An Apache SSLSocketFactory subclass that creates sockets from its own TLS context, whose trust
 * managers come from the given trust store. It checks the host name on layered sockets with the
 * inherited verifier.
 */
package cn.galvevio.youxi.statisticssdk;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TrustAllSocketFactory extends SSLSocketFactory {

	// TLS context that validates certificate chains against the given trust store
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	/**
	 * The sslContext initialiser runs after super(truststore) and before this body.
	 * SSLContext.getInstance there is one source of the declared NoSuchAlgorithmException.
	 */
	public TrustAllSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);
		// Only the trust managers are supplied; the key managers and random source are left to the
		// context's defaults.
		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	@Override
	public Socket createSocket() throws IOException {
		// The socket is unconnected and no host is known yet, so no host name check happens here.
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		Socket sslSocket = sslContext.getSocketFactory().createSocket(socket,
				host, port, autoClose);
		// verify throws on a host name mismatch, so the layered socket is returned only for a
		// matching host.
		getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
		return sslSocket;
	}

}
