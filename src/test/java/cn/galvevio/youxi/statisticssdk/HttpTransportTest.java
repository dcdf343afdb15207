/*
 * Tests the statistics SDK's HTTP transport. The first test runs a TLS server on a loopback port
 * and checks that TrustAllSocketFactory completes a handshake with it when built from the server's
 * own key store, but refuses it when built from the JDK's default store. It also checks that
 * TrustAllManager built with a null store rejects the same certificate. The second test traces
 * which failures HttpRetryHandler will retry.
 */
package cn.galvevio.youxi.statisticssdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;

public class HttpTransportTest {

	@Test
	public void onlyAServerInTheGivenOrSystemTrustStoreIsTrusted() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore serverStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
			serverStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverStore, password);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);
		// Port 0 picks a free port. A backlog of 2 and the two-pass accept loop below match the
		// two handshakes this test makes.
		try (SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
				.createServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			// The server side starts each handshake itself. When the client refuses the
			// certificate, the IOException is swallowed so the loop still serves the second
			// connection.
			new Thread(() -> {
				for (int i = 0; i < 2; i++) {
					try (Socket accepted = server.accept()) {
						((SSLSocket) accepted).startHandshake();
					} catch (IOException e) {
						// the client refused the certificate
					}
				}
			}).start();
			// The JDK's cacerts store, opened without a password; the server's certificate is not
			// in it, so this factory must fail the handshake.
			KeyStore systemStore = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);

			assertTrue(handshake(new TrustAllSocketFactory(serverStore), server.getLocalPort()));
			assertFalse(handshake(new TrustAllSocketFactory(systemStore), server.getLocalPort()));
		}
		// The first alias's certificate from the server store, used as a one-element chain.
		X509Certificate[] chain = { (X509Certificate) serverStore.getCertificate(serverStore.aliases().nextElement()) };
		assertThrows(CertificateException.class, () -> new TrustAllManager(null).checkServerTrusted(chain, "ECDHE_ECDSA"));
	}

	/**
	 * autoClose is true, so closing the SSL socket also closes the plain one. getSession runs the
	 * handshake and returns an invalid session when it fails rather than throwing, so both a
	 * thrown error and a failed handshake give false.
	 */
	private static boolean handshake(TrustAllSocketFactory factory, int port) throws IOException {
		Socket plain = new Socket(InetAddress.getLoopbackAddress(), port);
		try (Socket socket = factory.createSocket(plain, "localhost", port, true)) {
			return ((SSLSocket) socket).getSession().isValid();
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void retriesUnansweredAndBodilessRequestsAtMostThreeTimes() {
		HttpRetryHandler handler = new HttpRetryHandler();
		HttpContext get = new BasicHttpContext();
		get.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpGet("http://localhost/"));
		HttpContext post = new BasicHttpContext();
		post.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpPost("http://localhost/"));

		// Traced cases: a GET with no answer at attempt 1 and a reset at attempt 2 are both
		// retried. A reset on a POST, which encloses a body, is not. A handshake failure is not. A
		// third attempt is refused even for an unanswered GET.
		assertTrue(handler.retryRequest(new NoHttpResponseException("no answer"), 1, get));
		assertTrue(handler.retryRequest(new IOException("reset"), 2, get));
		assertFalse(handler.retryRequest(new IOException("reset"), 1, post));
		assertFalse(handler.retryRequest(new SSLHandshakeException("untrusted"), 1, get));
		assertFalse(handler.retryRequest(new NoHttpResponseException("no answer"), 3, get));
	}
}
