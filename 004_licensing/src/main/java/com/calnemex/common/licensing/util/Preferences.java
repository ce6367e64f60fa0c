/*
 * Reads and writes proxy settings and per-license access tokens in the Eclipse instance-scope
 * preference node PREF_ROOT_ID, caching that root node in a static field on first use. Proxy
 * values live in the child node PREF_PROXY_ID. Each getter supplies a default when a key is
 * absent. Each setter writes its value but flushes to the backing store only when save is true, so
 * unsaved changes stay in memory until a later flush.
 */
package com.calnemex.common.licensing.util;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public class Preferences {
	// IEclipsePreferences(root Preferences node for this application)
	private static IEclipsePreferences preferences;
	public static final String PREF_ROOT_ID = "com.calnemex.common.licensing.util.Preferences";
	public static final String PREF_PROXY_ID = "com.calnemex.oas3.ui.requester.ProxyData.PREFS";

	public static IEclipsePreferences getRootPreferences() {
		if (preferences == null) {
			preferences = InstanceScope.INSTANCE
					.getNode(PREF_ROOT_ID);
		}
		return preferences;
	}

	/**
	 * Absent keys give an empty string for host, username and password, 8080 for the port, "HTTP"
	 * (Urls.HTTP) for the scheme, and false for the use-proxy flag.
	 */
	public static String getProxyHost() {
		return getRootPreferences().node(PREF_PROXY_ID).get("host", "");
	}

	public static void setProxyHost(String host_, boolean save)
			throws BackingStoreException {
		getRootPreferences().node(PREF_PROXY_ID).put("host", host_);
		if (save)getRootPreferences().node(PREF_PROXY_ID).flush();
	}

	public static Integer getProxyPort() {
		return getRootPreferences().node(PREF_PROXY_ID).getInt("port", 8080);
	}

	public static void setProxyPort(int port_, boolean save)
			throws BackingStoreException {
		getRootPreferences().node(PREF_PROXY_ID).putInt("port", port_);
		if (save)getRootPreferences().node(PREF_PROXY_ID).flush();
	}

	public static String getProxyUsername() {
		return getRootPreferences().node(PREF_PROXY_ID).get("username", "");
	}

	public static void setProxyUsername(String username_, boolean save)
			throws BackingStoreException {
		getRootPreferences().node(PREF_PROXY_ID).put("username", username_);
		if (save)getRootPreferences().node(PREF_PROXY_ID).flush();
	}

	public static String getProxyPassword() {
		return getRootPreferences().node(PREF_PROXY_ID).get("password", "");
	}

	public static void setProxyPassword(String password_, boolean save)
			throws BackingStoreException {
		getRootPreferences().node(PREF_PROXY_ID).put("password", password_);
		if (save)getRootPreferences().node(PREF_PROXY_ID).flush();
	}

	public static String getProxyHttpScheme() {
		return getRootPreferences().node(PREF_PROXY_ID).get("http.scheme",
				Urls.HTTP);
	}

	public static void setProxyHttpScheme(String httpScheme_, boolean save)
			throws BackingStoreException {
		getRootPreferences().node(PREF_PROXY_ID).put("http.scheme", httpScheme_);
		if (save)getRootPreferences().node(PREF_PROXY_ID).flush();
	}

	public static Boolean getIsUseProxy() {
		return getRootPreferences().node(PREF_PROXY_ID)
				.getBoolean("is.use.proxy", false);
	}

	public static void setIsUseProxy(boolean isUseProxy_, boolean save)
			throws BackingStoreException {
		getRootPreferences().node(PREF_PROXY_ID).putBoolean("is.use.proxy",
				isUseProxy_);
		if (save)getRootPreferences().node(PREF_PROXY_ID).flush();
	}

	private static final String SEATS_MANAGER_ACCESS_TOKEN_ = "seats.manager.access.token.";

	/**
	 * Tokens sit directly in the root node, one key per license, so license key "K1" maps to
	 * "seats.manager.access.token.K1". This returns null when no token is stored, and a null
	 * license key fails the Eclipse Assert check.
	 */
	public static String getLicenseSeatManagerAccessToken(String licenseKey) {
		Assert.isNotNull(licenseKey);
		return getRootPreferences().get(SEATS_MANAGER_ACCESS_TOKEN_ + licenseKey, null);
	}

	public static void setLicenseSeatManagerAccessToken(String licenseKey,
			String licenseSeatsManagerAccessToken)
			throws BackingStoreException {
		Assert.isNotNull(licenseKey);
		getRootPreferences().put(SEATS_MANAGER_ACCESS_TOKEN_ + licenseKey,
				licenseSeatsManagerAccessToken);
		// Unlike the proxy setters, this always flushes, so the token reaches the backing store
		// before returning, or a BackingStoreException is thrown.
		getRootPreferences().flush();
	}
}
