/*
 * Sends JSON requests to licensing-server URLs with Apache HttpClient and turns the replies into
 * org.json objects. post, put and patch all go through request. request, get and delete each build
 * their request with the same fixed headers, then choose a proxied or direct client according to
 * the proxy preference. Each executes once and closes both response and client before returning.
 * Any status other than 200 becomes an Exception carrying the response body. Both client factories
 * install an SSL socket factory built from a custom trust manager and a host name verifier, and
 * fall back to the library default if that setup throws.
 */
package com.calnemex.common.licensing.requester;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.calnemex.common.licensing.config.Config;
import com.calnemex.common.licensing.util.Preferences;
import com.calnemex.common.machine.Machine;
import com.calnemex.common.ssl.CertificateUtils;
import com.calnemex.common.ssl.CustomTrustManagerUtils;
import com.calnemex.common.ssl.CustomX509TrustManager;
import com.calnemex.common.util.NetUtils;
import com.calnemex.common.util.ProxyInfo;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.Assert;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call builds and closes its own client, so nothing is pooled between requests; the only
 * instance state is the product, which supplies the server URL and the timeout.
 */
public abstract class AbstractRequester implements Parameters {

	/**
	 * Only body-carrying verbs are listed because request casts every request it builds to an
	 * entity-enclosing type.
	 */
	public enum MethodName {
		POST, PUT, PATCH,
	}

	private static final Logger logger = LoggerFactory.getLogger(AbstractRequester.class);
	public final static JsonFactory JSON_FACTORY = new JacksonFactory();
	private static final String APPLICATION_JSON = "application/json";
	
	/** The product that on whose behalf this instance is making requests */
	protected Config.Product product;
	
	/**
	 * Initializes me with the product I'm making requests on behalf of
	 * @param product	the product
	 */
	public AbstractRequester(Config.Product product) {
		this.product = product;
	}
	
	public String getServerUrl() {
		return this.product.getServerUrl();
	}

	public JSONObject post(String path, JSONObject json) throws Exception {
		return request(MethodName.POST, path, json);
	}

	public JSONObject put(String path, JSONObject json) throws Exception {
		return request(MethodName.PUT, path, json);
	}

	public JSONObject patch(String path, JSONObject json) throws Exception {
		return request(MethodName.PATCH, path, json);
	}

	/**
	 * path is handed straight to the request constructor, so it must be a full URL. Returns the
	 * parsed reply, or null when the body is empty or the literal text null. Any failure,
	 * including a non-200 status, is logged and rethrown as a plain Exception carrying only the
	 * original message, so the cause is not attached.
	 */
	public JSONObject request(MethodName method, String path, JSONObject json) throws Exception {

		// This runs before the try block, so a null method surfaces as the assertion failure
		// itself rather than being rewrapped.
		Assert.isNotNull(method);

		CloseableHttpClient httpClient =null;
		
		// determine the method type
		boolean isPost = method == AbstractRequester.MethodName.POST;
		boolean isPut = method == AbstractRequester.MethodName.PUT;
		
		try {
			// Anything that is neither POST nor PUT becomes a PATCH; all three extend
			// HttpEntityEnclosingRequestBase, which is what lets the cast below succeed.
			HttpRequestBase request = isPost ? new HttpPost(path) : isPut ? new HttpPut(path) : new HttpPatch(path);

			request.addHeader("access_token", "YOUR_ACCESS_TOKEN");
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");

			// A null json throws NullPointerException here; the outer catch rethrows it as an
			// Exception whose message is null.
			StringEntity entity = new StringEntity(json.toString(), ContentType.APPLICATION_JSON);

			((HttpEntityEnclosingRequestBase) request).setEntity(entity);

			ProxyInfo proxy = null;
			// The proxy is looked up only when the preference enables it; if NetUtils returns
			// null, a direct client is still built.
			if (Preferences.getIsUseProxy()) { 
				proxy = NetUtils.getProxyInfo(path);
			}
			
			httpClient = 
					proxy != null 
						? createProxiedHttpClient(proxy) : createDefaultHttpClient();
			
			CloseableHttpResponse response = httpClient.execute(request);
			try {
				// The body is read before the status is checked so that the thrown Exception can
				// carry the server's reply text.
				String res = EntityUtils.toString(response.getEntity());
				if(!isResponseOK(response))
					throw new Exception(res);

				return buildJsonObject(res);
			} finally {
				if (response != null)
					response.close();
			}
		} catch (Throwable t) {
			logger.error(t.getMessage());
			// Only the message survives, so callers see no stack trace or exception type from the
			// original failure.
			throw new Exception(t.getMessage());
		} finally {
			// Closing the client releases its connection manager; since a fresh client is built
			// per call, this runs on every path, including failures.
			if(httpClient!=null)
				httpClient.close();
		}
	}

	/**
	 * Same flow as request but with no body, returning the raw response text instead of parsed
	 * JSON. Unlike request, the failure is logged with its stack trace and rethrown with the
	 * original Throwable as the cause.
	 */
	public String get(String path) throws Exception {

		CloseableHttpClient httpclient = null;
		CloseableHttpResponse response = null;

		try {
			HttpRequestBase request = new HttpGet(path);
			request.addHeader("access_token", "YOUR_ACCESS_TOKEN");
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");
			ProxyInfo proxy = null;
			if (Preferences.getIsUseProxy()) {
				proxy = NetUtils.getProxyInfo(path);
			}
			
			httpclient = 
					proxy != null 
						? createProxiedHttpClient(proxy) : createDefaultHttpClient();
			
			response = httpclient.execute(request);
			String result = EntityUtils.toString(response.getEntity());
			if(!isResponseOK(response))
				throw new Exception(result);
			return result;
		} catch (Throwable t) {
			logger.error("Failed to execute a GET request", t);
			throw new Exception(t);
		} finally {
			// The response is closed before the client, and both are closed even when execute or
			// the status check threw.
			if (response != null)
				response.close();
			if (httpclient != null)
				httpclient.close();
		}	
	}

	/**
	 * Only exactly 200 counts as success; 201, 204 and every other code take the error path in
	 * request, get and delete.
	 */
	private boolean isResponseOK(HttpResponse response) {
		if (response.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_OK)
			return true;
		return false;
	}

	/**
	 * Sends a bodyless DELETE and parses the reply as request does, so an empty or null body
	 * yields null instead of an error.
	 */
	public JSONObject delete(String path) throws Exception {
		
		CloseableHttpClient httpclient = null;
		
		try {
			HttpDelete httpdelete = new HttpDelete(path);
			httpdelete.addHeader("access_token", "YOUR_ACCESS_TOKEN");
			httpdelete.setHeader("Accept", "application/json");
			httpdelete.setHeader("Content-type", "application/json");
			ProxyInfo proxy = null;
			if (Preferences.getIsUseProxy()) {
				proxy = NetUtils.getProxyInfo(path);
			}
			
			httpclient = 
					proxy != null 
						? createProxiedHttpClient(proxy) : createDefaultHttpClient();
			
			CloseableHttpResponse response = httpclient.execute(httpdelete);
			try {
				String res = EntityUtils.toString(response.getEntity());
				if(!isResponseOK(response))
					throw new Exception(res);

				return buildJsonObject(res);
			} finally {
				if (response != null)
					response.close();
			}
		} catch (Throwable t) {
			logger.error("Failed to execute a DELETE request", t);
			throw new Exception(t);
		} finally {
			if (httpclient != null)
				httpclient.close();
		}
	}
	
	/**
	 * Returns an empty string for a null or empty map, otherwise a query string starting with '?'.
	 * Keys are appended as they are and only values are URL-encoded as UTF-8; for {a=1 b, c=x} the
	 * result is ?a=1+b&c=x, in the map's iteration order. A null value makes URLEncoder.encode
	 * throw.
	 */
	public String generateParametersString(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder combinedParams = new StringBuilder();
		if (params != null && !params.isEmpty()) {
			
			combinedParams.append("?");
			
			for (Map.Entry<String, String> entry : params.entrySet()) {
				
				String paramString = new StringBuilder(String.valueOf(entry.getKey()))
					.append("=")
					.append(URLEncoder.encode(entry.getValue(), "UTF-8"))
					.toString();
				
				// A length above 1 means a pair already follows the '?', so this pair needs an '&'
				// before it.
				if (combinedParams.length() > 1) {
					combinedParams.append("&").append(paramString);
				}
				else {
					combinedParams.append(paramString);
				}
			}
		}
		
		return combinedParams.toString();
	}

	public JSONArray buildJsonArray(String js) throws ParseException {
		// The literal comes first in the equals check so a null js is tested without throwing;
		// null, empty and the text null all map to null.
		return !"null".equals(js) && js != null && !js.isEmpty() ? new JSONArray(js) : null;
	}

	public JSONObject buildJsonObject(String js) throws ParseException {
		return !"null".equals(js) && js != null && !js.isEmpty() ? new JSONObject(js) : null;
	}
		
	/**
	 * Unlike createProxiedHttpClient, the proxy and timeouts go onto target's own config, and the
	 * returned client gets no default request config. Credentials are registered only when both
	 * user name and password are non-blank, scoped to the proxy host and port.
	 */
	CloseableHttpClient buildProxyHttpClient(ProxyData proxyData, HttpRequestBase target) {

		// Check for proxy credentials
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		
		if (proxyData.getUserName() != null && !proxyData.getUserName().trim().isEmpty() && 
				proxyData.getPassword() != null && !proxyData.getPassword().trim().isEmpty()) {
			credsProvider.setCredentials(
					new AuthScope(proxyData.getHost(), proxyData.getPort()),
					new UsernamePasswordCredentials(proxyData.getUserName(), proxyData.getPassword()));
		}
		
		CloseableHttpClient httpclient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).build();
		HttpHost proxy = new HttpHost(proxyData.getHost(), proxyData.getPort(), proxyData.getProxyHttpScheme());
		// The product timeout is used for both the connect and the socket timeout, which
		// RequestConfig reads as milliseconds.
		RequestConfig config = RequestConfig.custom().setProxy(proxy)
				.setConnectTimeout(this.product.getTimeOut())
				.setSocketTimeout(this.product.getTimeOut())
				.build();
		target.setConfig(config);

		return httpclient;
	}
	
	/**
	 * Builds a direct client with the custom SSL socket factory and the product timeout as its
	 * default request config. If the custom factory cannot be built, the library default factory
	 * is used and only an error line is logged.
	 */
	private CloseableHttpClient createDefaultHttpClient() {
		HttpClientBuilder clientBuilder = HttpClients.custom();
		
		SSLConnectionSocketFactory sslSocketFactory = null;

		try {
			sslSocketFactory = getCustomSslSocketFactory();
		} catch (Exception e) {
			logger.error("failed to setup the custom SSL socket factory with custom trust manager, " + 
					"the default SSL socket factory will be used");
			sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory(); // default
		}
		
		clientBuilder.setSSLSocketFactory(sslSocketFactory);
		
		// Create default request configuration
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(this.product.getTimeOut())
				.setSocketTimeout(this.product.getTimeOut())
				.build();
		clientBuilder.setDefaultRequestConfig(config);
		return clientBuilder. build();
	}

	/**
	 * The proxy is set both on the route planner and in the default request config, so requests
	 * are routed through it either way.
	 */
	private CloseableHttpClient createProxiedHttpClient(ProxyInfo proxyInfo) {
		HttpClientBuilder clientBuilder = HttpClients.custom();
		
		SSLConnectionSocketFactory sslSocketFactory = null;

		try {
			sslSocketFactory = getCustomSslSocketFactory();
		} catch (Exception e) {
			logger.error("failed to setup the SSL socket factory with custom trust manager, " + 
					"the default SSL socket factory will be used");
			sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory(); // default
		}
		
		clientBuilder.setSSLSocketFactory(sslSocketFactory);
		
		// Create route planner
		HttpHost proxy = new HttpHost(proxyInfo.getProxyHost(), proxyInfo.getProxyPort() , proxyInfo.getProxyType().toLowerCase());
		DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
		clientBuilder.setRoutePlanner(routePlanner);
		
		// Check if we have user/password
		if (proxyInfo.isProxyUserSet()) {
			Credentials credentials = null;
			
			CredentialsProvider credentialProvider = new BasicCredentialsProvider();
			AuthScope authscope = new AuthScope(proxyInfo.getProxyHost(), proxyInfo.getProxyPort());
			
			// Is there a domain specified?
			if (proxyInfo.isProxyDomainSet()) {
				// Yes, use NTCredentials
				String localHost = "localhost";
				try {
					// If the local canonical name cannot be resolved, 'localhost' is kept, so
					// proxy authentication setup does not abort.
					localHost = InetAddress.getLocalHost().getCanonicalHostName();
				}
				catch(Throwable e) {
					logger.error("Failed to get local host name, using 'localhost'", e);
				}
				credentials = new NTCredentials(proxyInfo.getProxyUser(), proxyInfo.getProxyPassword(),localHost, proxyInfo.getProxyDomain());
				credentialProvider.setCredentials(authscope, credentials);
			}
			else {
				// No, use username and password
				credentials = new UsernamePasswordCredentials(proxyInfo.getProxyUser(), proxyInfo.getProxyPassword());
			}
			credentialProvider.setCredentials(authscope, credentials);
			
			// Set the credentials provider
			clientBuilder.setDefaultCredentialsProvider(credentialProvider);
		}
		
		// Extract Proxy and timeouts to request configuration and set them
		RequestConfig.Builder configBuilder = RequestConfig.custom();
		configBuilder.setProxy(proxy);
		configBuilder.setConnectTimeout(this.product.getTimeOut()).setSocketTimeout(this.product.getTimeOut());
		RequestConfig requestConfig = configBuilder.build();
		clientBuilder.setDefaultRequestConfig(requestConfig);

		// Build and return HttpClient
		return clientBuilder. build();
	}
	
	/**
	 * Checks only the form of the stored key: it must be non-null, not blank and exactly 36
	 * characters long. No server call is made.
	 */
	protected boolean isValidLicenseKey() {
		String l = LicenseManager.of(this.product).getLicenseKey();

		if (l == null || l.trim().isEmpty() || l.length() != 36) {
			return false;
		}

		return true;
	}

	/**
	 * Resolves the local host name and returns its address as text; throws UnknownHostException if
	 * that name cannot be resolved.
	 */
	protected String getIpAddress() throws UnknownHostException {
		return Inet4Address.getLocalHost().getHostAddress();
	}

	/**
	 * license_key is sent only when it passes the form check, lower-cased. machine_id comes from
	 * LicenseManager, which creates and saves a random one on first use. last_usage is the current
	 * time in epoch milliseconds.
	 */
	public JSONObject buildTouchRequestBody() throws UnknownHostException {

		JSONObject requestBody = new JSONObject();

		if (isValidLicenseKey()) {
			requestBody.put("license_key", LicenseManager.of(this.product).getLicenseKey().toLowerCase());
		}

		requestBody.put("machine_id", LicenseManager.of(this.product).getMachineId().toLowerCase());
		requestBody.put("hardware_id", Machine.getID());
		requestBody.put("ip_address", getIpAddress());
		requestBody.put("os_user_name", Machine.getOsUsername());
		requestBody.put("product_name", this.product.getName());
		requestBody.put("product_version", this.product.getVersion());
		requestBody.put("last_usage", new Date().getTime());
		requestBody.put("os", Machine.getOsName());

		return requestBody;
	}
	
	 /**
     * Get a custom SSL socket factory to use when remote connections happen via HTTPS.
     * The factory installs the custom trust manager and a host name verifier that
     * falls back to the trusted hosts when the standard verification fails.
     *
     * @return custom SSL socket factory
     */
    private static SSLConnectionSocketFactory getCustomSslSocketFactory() throws Exception {

        // The shared custom trust manager is used when CustomTrustManagerUtils provides one;
        // otherwise a new CustomX509TrustManager is created.
        X509TrustManager customTm = CustomTrustManagerUtils.getCustomTrustManagerInstance();

        if (customTm == null)
            customTm = new CustomX509TrustManager();

        // custom default host verifier
        HostnameVerifier hostVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostName, SSLSession session) {
                try {
                    // Standard host-name matching is tried first against certs[0], the peer's own
                    // leaf certificate. getPeerCertificates throws SSLPeerUnverifiedException, a
                    // subclass of SSLException, so a missing peer chain also reaches the
                    // trusted-host check.
                    Certificate[] certs = session.getPeerCertificates();
                    X509Certificate x509 = (X509Certificate) certs[0];
                    (new DefaultHostnameVerifier()).verify(hostName, x509);

                    // Verification passed
                    return true;
                } catch (SSLException e) {
                    // Verification failed, accept only hosts marked as trusted
                	if (CertificateUtils.isTrustedHost(hostName)) {
                		return true;
                	}

					// With debug logging on, the full stack trace is written at error level;
					// otherwise a one-line warning names the host and the message.
					if (logger.isDebugEnabled()) {
						logger.error(e.getMessage(), e);
					} else {
						logger.warn(new StringBuilder("failed to verify or trust host: '").append(hostName)
								.append("', msg = ").append(e.getMessage()).toString());
					}
                    return false;
                }
            }
        };

        SSLContext sslContext = SSLContext.getInstance(CertificateUtils.getDefaultSSLContextProtocol());
        // Null key managers mean no client certificate is offered, and a null SecureRandom leaves
        // the platform default source in place.
        sslContext.init(null, new TrustManager[]{customTm}, null);
        // Enabled protocols come from CertificateUtils; passing null for cipher suites keeps the
        // default suite list.
        return new SSLConnectionSocketFactory(sslContext,
        		CertificateUtils.getSupportedSSLProtocols(), null, hostVerifier);
    }

}
