/*
 * Builds Apache HttpClient clients for a target URI, sending requests through a proxy when
 * NetUtils reports one, and using an SSL socket factory whose trust and hostname checks come from
 * the project's certificate utilities. getApacheHttpClient is the public entry: it checks the URI,
 * delegates to createHttpClient, and if that throws, logs the error and returns a plain client
 * with no proxy and the library's own SSL handling. Each client built here follows up to 5
 * redirects and uses 300-second connect, pool-lease and socket timeouts taken from defaultTimeout.
 * Whether the proxy is addressed as https is decided once, when the class loads, from a system
 * property.
 */
package com.calnemex.common.httpclient43.lib;

import com.calnemex.common.ssl.CertificateUtils;
import com.calnemex.common.ssl.CustomTrustManagerUtils;
import com.calnemex.common.ssl.CustomX509TrustManager;
import com.calnemex.common.util.NetUtils;
import com.calnemex.common.util.ProxyInfo;
import com.calnemex.common.util.StringUtils;
import com.calnemex.common.util.Validate;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtils {

	private static final Logger logger = LoggerFactory.getLogger(HttpClientUtils.class);
	/**
	 * Read once when the class loads: true only when the system property omx.httpsProxy equals
	 * "true", ignoring case. It then makes createHttpClient address the proxy with the https
	 * scheme instead of http.
	 */
	private static boolean isHttpsProxy = Boolean.getBoolean("omx.httpsProxy");
	/**
	 * Seconds. Each RequestConfig multiplies it by 1000 because HttpClient timeouts are in
	 * milliseconds, so 300 gives 300000 ms for connecting, leasing a pooled connection and socket
	 * reads.
	 */
	private static int defaultTimeout = 300;

	/**
	 * always use static (utility) methods
	 */
	private HttpClientUtils() {
	}

	/**
	 * Convenience overload; passing null lets the builder create its own pooled connection
	 * manager.
	 */
	public static CloseableHttpClient getApacheHttpClient(URI uri) {
		return getApacheHttpClient(uri, null);
	}

	/**
	 * get an httpClient, falling back to a default client when the customized one cannot be created
	 * 
	 * @return CloseableHttpClient
	 */
	public static CloseableHttpClient getApacheHttpClient(URI uri, HttpClientConnectionManager connectionManager) {
		Validate.isNotNull(uri, "URI must be set");
		try {

			CloseableHttpClient httpClient = createHttpClient(uri, connectionManager);
			return httpClient;

		} catch (Exception e) {
			// Any exception from createHttpClient lands here, including proxy lookup or SSL
			// context setup. The fallback client ignores the proxy, the custom trust manager and
			// the given connection manager.
			logger.error("failed creating HttpClient with customized SSL certificate handler, action = returning default http client, cause = "
					+ StringUtils.extractMessage(e), e);
			HttpClientBuilder clientBuilder = HttpClients.custom();

			clientBuilder.setMaxConnTotal(100);
			clientBuilder.setMaxConnPerRoute(100);
			RequestConfig config = RequestConfig.custom()
					.setRedirectsEnabled(true)
					.setMaxRedirects(5)
					.setConnectTimeout(defaultTimeout * 1000)
					.setConnectionRequestTimeout(defaultTimeout * 1000)
					.setSocketTimeout(defaultTimeout * 1000).build();
			clientBuilder.setDefaultRequestConfig(config);
			CloseableHttpClient httpClient = clientBuilder.build();
			return httpClient;
		}
	}

	static CloseableHttpClient createHttpClient(URI uri) throws Exception {
		return createHttpClient(uri, null);
	}

	/**
	 * Throws when the SSL context cannot be created; getApacheHttpClient turns that into the
	 * fallback client.
	 */
	static CloseableHttpClient createHttpClient(URI uri, HttpClientConnectionManager connectionManager) throws Exception {

		HttpClientBuilder clientBuilder = HttpClients.custom();

		clientBuilder.setMaxConnTotal(200);

		// A null result means a direct connection, which the else branch configures.
		ProxyInfo proxyData = NetUtils.getProxyInfo(uri);

		if (proxyData != null) {

			HttpHost proxy = new HttpHost(proxyData.getProxyHost(), proxyData.getProxyPort(),
					isHttpsProxy ? "https" : "http");
			RequestConfig config = RequestConfig.custom()
					.setProxy(proxy)
					.setRedirectsEnabled(true)
					.setMaxRedirects(5)
					.setConnectTimeout(defaultTimeout * 1000)
					.setConnectionRequestTimeout(defaultTimeout * 1000)
					.setSocketTimeout(defaultTimeout * 1000).build();

			// The route planner sends every request through this proxy, and the request config
			// carries the same proxy.
			DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);

			clientBuilder.setRoutePlanner(routePlanner);

			if (proxyData.isProxyUserSet()) {
				Credentials credentials = null;
				CredentialsProvider credentialProvider = new BasicCredentialsProvider();
				// Scoping the credentials to the proxy's host and port matches them to challenges
				// from that proxy.
				AuthScope authscope = new AuthScope(proxyData.getProxyHost(), proxyData.getProxyPort());

				// A domain selects NTLM credentials. NTCredentials also needs a workstation name,
				// which is the local canonical host name, or 'localhost' when that lookup fails.
				if (proxyData.isProxyDomainSet()) {
					String localHost = "localhost";
					try {
						localHost = InetAddress.getLocalHost().getCanonicalHostName();
					} catch (Exception e) {
						logger.error("failed to get local host name, using 'localhost'", e);
					}
					credentials = new NTCredentials(proxyData.getProxyUser(), proxyData.getProxyPassword(),
							localHost, proxyData.getProxyDomain());
					credentialProvider.setCredentials(authscope, credentials);
				} else {
					credentials = new UsernamePasswordCredentials(proxyData.getProxyUser(), proxyData.getProxyPassword());
				}
				credentialProvider.setCredentials(authscope, credentials);

				clientBuilder.setDefaultCredentialsProvider(credentialProvider);
			}

			clientBuilder.setDefaultRequestConfig(config);
		} else {
			RequestConfig config = RequestConfig.custom()
					.setRedirectsEnabled(true)
					.setMaxRedirects(5)
					.setConnectTimeout(defaultTimeout * 1000)
					.setConnectionRequestTimeout(defaultTimeout * 1000)
					.setSocketTimeout(defaultTimeout * 1000).build();
			clientBuilder.setDefaultRequestConfig(config);
		}

		// These are the limits the builder gives the pool it creates itself: 100 connections in
		// all and 50 per route.
		clientBuilder.setMaxConnTotal(100);
		clientBuilder.setMaxConnPerRoute(50);

		// A supplied manager is used as it is, so the pool limits above and the SSL factory below
		// are not applied to it.
		if (connectionManager != null)
			clientBuilder.setConnectionManager(connectionManager);

		SSLConnectionSocketFactory sslFactory = getCustomSslSocketFactory();
		clientBuilder.setSSLSocketFactory(sslFactory);

		CloseableHttpClient httpClient = clientBuilder.build();
		return httpClient;
	}

	/**
	 * Pairs the registered X509 trust manager, or a new CustomX509TrustManager when none is
	 * registered, with a hostname check that first requires the host to be on CertificateUtils'
	 * trusted list.
	 */
	private static SSLConnectionSocketFactory getCustomSslSocketFactory() throws Exception {

		X509TrustManager customTrustManagerInstance = CustomTrustManagerUtils.getCustomTrustManagerInstance();
		if (customTrustManagerInstance == null)
			customTrustManagerInstance = new CustomX509TrustManager();

		SSLConnectionSocketFactory sslFactory = null;

		// a trusted host must also be a name of its certificate
		X509HostnameVerifier nameVerifier = SSLConnectionSocketFactory.STRICT_HOSTNAME_VERIFIER;
		X509HostnameVerifier hostVerifier = new X509HostnameVerifier() {
			@Override
			public boolean verify(String hostName, SSLSession session) {
				// A listed host still has to pass the strict name match. An unlisted host is
				// logged and rejected without its certificate being examined.
				if (CertificateUtils.isTrustedHost(hostName))
					return nameVerifier.verify(hostName, session);
				else {
					logger.warn(String.format("failed to trust host: '%s', reason = host is not listed as trusted", hostName));
					return false;
				}
			}

			@Override
			public void verify(String hostName, SSLSocket socket) throws IOException {
				// Delegates to the session overload so both paths share one trust and name rule; a
				// false result becomes an SSLException.
				SSLSession session = socket.getSession();
				if (!verify(hostName, session))
					throw new SSLException(String.format("host '%s' is not listed as trusted or not named by its certificate", hostName));
			}

			@Override
			public void verify(String hostName, X509Certificate certificate) throws SSLException {
				// The certificate and name-list overloads make the same list check, then let the
				// strict verifier throw on a name mismatch.
				if (!CertificateUtils.isTrustedHost(hostName))
					throw new SSLException(String.format("host '%s' is not listed as trusted", hostName));
				nameVerifier.verify(hostName, certificate);
			}

			@Override
			public void verify(String hostName, String[] cns, String[] subjectAlts) throws SSLException {
				if (!CertificateUtils.isTrustedHost(hostName))
					throw new SSLException(String.format("host '%s' is not listed as trusted", hostName));
				nameVerifier.verify(hostName, cns, subjectAlts);
			}
		};

		// The protocol name and the list of enabled protocols both come from CertificateUtils.
		// Passing null key managers and a null random source leaves those to the JSSE defaults.
		SSLContext context = SSLContext.getInstance(CertificateUtils.getDefaultSSLContextProtocol());
		context.init(null, new TrustManager[]{customTrustManagerInstance}, null);
		// Null cipher suites keep the socket's default suites.
		sslFactory = new SSLConnectionSocketFactory(context, CertificateUtils.getSupportedSSLProtocols(), null, hostVerifier);
		return sslFactory;
	}

}
