/*
 * Two tests check that HttpClientUtils builds an Apache client which reaches a loopback HTTPS
 * server holding a freshly generated self-signed certificate only after CustomTrustManagerUtils
 * lists the host, and only when the certificate names the host that was dialed. serve builds each
 * server from a new key pair, a PKCS12 key store and a TLS context, and answers every request with
 * "ok". Each test points ssl.certificates.path at its own temporary directory, where the first
 * test expects the accepted certificate to be saved.
 */
package com.calnemex.common.httpclient43.lib;

import static org.junit.jupiter.api.Assertions.*;

import com.calnemex.common.ssl.CertificateUtils;
import com.calnemex.common.ssl.CustomTrustManagerUtils;
import com.calnemex.common.ssl.TestCerts;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class HttpClientUtilsTest {

	@Test
	void reachesALocalHttpsServerOnlyWhenTheHostIsTrusted(@TempDir Path pDir) throws Exception {
		// A JVM-wide setting that is not reset afterwards; each test sets it again before making
		// any client.
		System.setProperty("ssl.certificates.path", pDir.toString());
		HttpsServer server = serve("localhost");
		try {
			URI uri = URI.create("https://localhost:" + server.getAddress().getPort() + "/");
			try (CloseableHttpClient client = HttpClientUtils.getApacheHttpClient(uri)) {
				// Before the host is listed, the handshake fails and the self-signed certificate
				// is rejected.
				assertThrows(SSLException.class, () -> client.execute(new HttpGet(uri)));
			}
			CustomTrustManagerUtils.updateCustomTrustManager(null, "localhost");
			// A new client is built after the update; its request must now return the body.
			try (CloseableHttpClient client = HttpClientUtils.getApacheHttpClient(uri); CloseableHttpResponse response = client.execute(new HttpGet(uri))) {
				assertEquals("ok", EntityUtils.toString(response.getEntity()));
			}
			// Accepting the host records it for the session and saves its certificate as
			// localhost.crt under the certificate directory.
			assertTrue(CertificateUtils.isSessionTrustedHost("localhost"));
			assertTrue(Files.exists(pDir.resolve("localhost.crt")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void refusesATrustedHostWhoseCertificateNamesAnotherHost(@TempDir Path pDir) throws Exception {
		System.setProperty("ssl.certificates.path", pDir.toString());
		HttpsServer server = serve("other.invalid");
		try {
			CustomTrustManagerUtils.updateCustomTrustManager(null, "127.0.0.1,other.invalid"); // leaves "localhost" to the test above
			URI uri = URI.create("https://127.0.0.1:" + server.getAddress().getPort() + "/");
			try (CloseableHttpClient client = HttpClientUtils.getApacheHttpClient(uri)) {
				// The dialed address and the certificate's name are both listed, yet the call
				// still fails, so the name mismatch alone rejects the connection.
				assertThrows(SSLException.class, () -> client.execute(new HttpGet(uri)));
			}
		} finally {
			server.stop(0);
		}
	}

	/** an HTTPS server on the loopback answering "ok", with a new self-signed certificate for pHost */
	private static HttpsServer serve(String pHost) throws Exception {
		KeyPair keys = TestCerts.keys(2048);
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null initialises an empty store, which setKeyEntry needs first.
		store.load(null, null);
		store.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), new Certificate[] { TestCerts.cert(pHost, keys, 30) });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Must be the password the key entry was stored with, or the key cannot be recovered.
		keyManagers.init(store, "pw".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only the key managers matter on the server side; the null trust managers and random
		// source fall back to defaults.
		context.init(keyManagers.getKeyManagers(), null, null);

		// Port 0 picks a free port, which the tests read back from getAddress().
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange -> {
			// The length 2 matches the two bytes of "ok".
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		return server;
	}
}
