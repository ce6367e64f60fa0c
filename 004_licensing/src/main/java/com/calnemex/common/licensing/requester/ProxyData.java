/*
 * Gives a chainable access layer over the proxy settings stored through Preferences. Each getter
 * reads the current setting, and each setter writes it and returns this. The save flag is passed
 * straight to Preferences on every set, and a failed write to the backing store surfaces as
 * BackingStoreException. The class has no instance fields, so every instance reads and writes the
 * same settings.
 */
package com.calnemex.common.licensing.requester;

import com.calnemex.common.licensing.util.Preferences;

import org.osgi.service.prefs.BackingStoreException;

@SuppressWarnings("javadoc")
public class ProxyData {

  public static final String PREF_ID = "com.calnemex.oas3.ui.requester.ProxyData.PREFS";
  public static final String PORT = "port";
  public static final String PASSWORD = "password";
  public static final String USER_NAME = "username";
  public static final String HOST = "host";
  public static final String HTTP_SCHEME = "http.scheme";
  public static final String IS_USE_PROXY = "is.use.proxy";

  public String getHost() {
    return Preferences.getProxyHost();
  }


  public String getUserName() {
    return Preferences.getProxyUsername();
  }


  public String getPassword() {
    return Preferences.getProxyPassword();
  }


  public int getPort() {
    return Preferences.getProxyPort();
  }


  /**
   * Because each setter returns this, calls can be chained, for example new ProxyData().setHost(h,
   * false).setPort(8080, true).
   */
  public ProxyData setHost(String host, boolean save) throws BackingStoreException {
    Preferences.setProxyHost(host, save);
    return this;
  }


  public ProxyData setUserName(String username, boolean save) throws BackingStoreException {
    Preferences.setProxyUsername(username, save);
    return this;
  }


  public ProxyData setPassword(String password, boolean save) throws BackingStoreException {
    Preferences.setProxyPassword(password, save);
    return this;
  }


  public ProxyData setPort(int port, boolean save) throws BackingStoreException {
    Preferences.setProxyPort(port, save);
    return this;
  }

  public String getProxyHttpScheme() {
    return Preferences.getProxyHttpScheme();
  }

  public ProxyData setProxyHttpScheme(String httpScheme, boolean save)
      throws BackingStoreException {
    Preferences.setProxyHttpScheme(httpScheme, save);
    return this;
  }


  /**
   * Returns the boxed Boolean as Preferences provides it, without converting it to a primitive.
   */
  public Boolean getIsUseProxy() {
    return Preferences.getIsUseProxy();
  }


  public ProxyData setIsUseProxy(boolean isUseProxy, boolean save) throws BackingStoreException {
    Preferences.setIsUseProxy(isUseProxy, save);
    return this;
  }

}
