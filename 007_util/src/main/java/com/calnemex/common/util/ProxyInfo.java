package com.calnemex.common.util;

/**
 * Proxy host, port and type for a connection, with the proxy user and password when set. A user
 * name of the form <code>DOMAIN</code> backslash <code>user</code> carries the domain for NTLM authentication.
 */
public class ProxyInfo {

	private final String fProxyHost;
	private int fProxyPort;
	private final String fProxyType;
	private String fProxyUser = "";
	private String fProxyPassword = "";
	private String fProxyDomain = "";
	private boolean fComplete;

	public ProxyInfo(String pProxyHost, int pProxyPort, String pProxyType) {
		fProxyHost = pProxyHost;
		fProxyPort = pProxyPort;
		fProxyType = pProxyType;
	}

	public ProxyInfo(String pProxyHost, String pProxyType) {
		this(pProxyHost, -1, pProxyType);
	}

	public String getProxyHost() {
		return fProxyHost;
	}

	public int getProxyPort() {
		return fProxyPort;
	}

	public void setProxyPort(int pProxyPort) {
		checkNotComplete();
		fProxyPort = pProxyPort;
	}

	public String getProxyType() {
		return fProxyType;
	}

	public void setUserName(String pUserName) {
		checkNotComplete();
		String userName = pUserName == null ? "" : pUserName;
		int index = userName.indexOf('\\');
		fProxyDomain = index < 0 ? "" : userName.substring(0, index);
		fProxyUser = userName.substring(index + 1);
	}

	public void setPassword(String pPassword) {
		checkNotComplete();
		fProxyPassword = pPassword == null ? "" : pPassword;
	}

	public String getProxyUser() {
		return fProxyUser;
	}

	public String getProxyPassword() {
		return fProxyPassword;
	}

	public String getProxyDomain() {
		return fProxyDomain;
	}

	public boolean isProxyUserSet() {
		return !fProxyUser.isEmpty();
	}

	public boolean isProxyDomainSet() {
		return !fProxyDomain.isEmpty();
	}

	/**
	 * Marks the proxy information as complete: it can no longer be changed.
	 */
	public void setIsComplete() {
		fComplete = true;
	}

	private void checkNotComplete() {
		if (fComplete) {
			throw new IllegalStateException("proxy info is complete");
		}
	}
}
