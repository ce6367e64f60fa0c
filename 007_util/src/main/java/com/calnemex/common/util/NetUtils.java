package com.calnemex.common.util;

import com.googlecode.ipv6.IPv6Address;

import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetUtils {
  private static final Logger logger = LoggerFactory.getLogger(NetUtils.class);

  private static final String LOCAL = "<local>";

  private static final String SOCKS_PROXY_PORT = "socksProxyPort";

  private static final String SOCKS_PROXY_HOST = "socksProxyHost";

  private static final String SOCKS_PROXY_PASSWORD = "java.net.socks.password";

  private static final String SOCKS_PROXY_USER = "java.net.socks.username";

  private static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";

  private static final String HTTP_PROXY_USER = "http.proxyUser";

  private static final String HTTPS_PROXY_PASSWORD = "https.proxyPassword";

  private static final String HTTPS_PROXY_USER = "https.proxyUser";

  private static final String HTTP_PROXY_PORT = "http.proxyPort";

  private static final String HTTP_PROXY_HOST = "http.proxyHost";

  private static final String HTTPS_PROXY_PORT = "https.proxyPort";

  private static final String HTTPS_PROXY_HOST = "https.proxyHost";

  private static final String HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";

  private static final String HTTPS_NON_PROXY_HOSTS = "https.nonProxyHosts";

  private static final String FTP_PROXY_HOST = "ftp.proxyHost";

  private static final String FTP_PROXY_PORT = "ftp.proxyPort";

  private static final String FTP_NON_PROXY_HOSTS = "ftp.nonProxyHosts";

  public static final String BIND_TO_ALL_INTERFACES_ADDRESS = "0.0.0.0";

  public static final String LOCALHOST_NAME = "localhost";

  public static final String IPV4_LOCALHOST_ADDRESS = "127.0.0.1";

  public static final String IPV6_LOCALHOST_ADDRESS = "::ffff:127.0.0.1";

  private static final String IP_V6_ZONE_INDEX_SEPARATOR = "%";

  private static final String IP_V6_PREFIX_SEPARATOR = "/";

  private static final char IP_V6_HEX_GROUP_SEPARATOR_CHAR = ':';

  /**
   * Defines a compiled regular expression pattern for use in IP address validation tests.
   * See {@link #isIp4TypeAddress(String)}
   */
  private static Pattern PATTERN_FOR_IP_V4 = Pattern.compile(
      "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])", Pattern.CASE_INSENSITIVE);

  /**
   * Defines a regex pattern for valid hostnames
   */
  private static final Pattern PERMISSIVE_DOMAIN_NAME_PATTERN = Pattern
      .compile("^[a-zA-Z0-9\\-\\.]{1,255}$");

  private static final Pattern DOMAIN_NAME_PATTERN = Pattern
      .compile("^(?=.{1,255}$)([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$");

  private static List<String> siteLocalIPV4Addresses = null;
  private static List<String> siteLocalIPV6Addresses = null;
  private static List<String> nonSiteLocalIPV4Addresses = null;
  private static List<String> nonSiteLocalIPV6Addresses = null;

  private static List<InetAddress> siteLocalInets = new ArrayList<InetAddress>();
  private static List<InetAddress> nonSiteLocalInets = new ArrayList<InetAddress>();

  /**
   * Read once at class load. When true, isPreferIpv6Addresses always returns false.
   */
  private static final boolean PREFERIPv4STACK = Boolean.getBoolean("java.net.preferIPv4Stack");

  private static Object proxySync = new Object();
  // If running an ipv4 stack, set to false
  private static boolean PREFERIPv6ADDRESSES = PREFERIPv4STACK ? false
      : Boolean.getBoolean("java.net.preferIPv6Addresses");

  /**
   * Becomes true only once, inside the proxySync lock, on the first getProxyInfo call.
   */
  private static volatile boolean isInitProxy = false;

  /**
   * Read once when the class loads, so setting 'omx.nonProxyHosts' later has no effect.
   */
  private static String omxNonProxiedHosts = System.getProperty("omx.nonProxyHosts");

  /**
   * Read once when the class loads. Only when it is true does getProxyInfo fall back to the java
   * system proxy properties.
   */
  private static boolean isOmxFallbackSystemProxy = Boolean.getBoolean("omx.fallbackSystemProxy");

  static boolean isEclipseProxiesSet = false;

  private static String[] nonProxiedHostsOverride = new String[0];

  private static Map<String, String> macAddressesVMs = new HashMap<>();

  private static String[] vmMacAddresses = null;

  private static char[] INT_TO_HEX_CHARS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  static {
    // Installs a JVM-wide default cookie handler that accepts every cookie as soon as this class
    // is loaded. Any HttpURLConnection in the process then stores and resends cookies, not only
    // the ones opened here.
    CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

    macAddressesVMs.put("VMware ESX", "00:50:56");
    macAddressesVMs.put("VMware Server", "00:0C:29");
    macAddressesVMs.put("VMware Workstation+", "00:05:69");
    macAddressesVMs.put("Microsoft Hyper-V+", "00:03:FF");
    macAddressesVMs.put("Parallells Server+", "00:1C:42");
    macAddressesVMs.put("Virtual Iron4", "00:0F:4B");
    macAddressesVMs.put("Novell/Red Hat Xen, XenSource, Oracle VM", "00:16:3E");
    macAddressesVMs.put("Sun VirtualBox", "08:00:27");
    macAddressesVMs.put("Oracle VirtualBox5+", "0A:00:27");

    // Snapshot of the prefixes that isVmAdapter matches. The map keys are never used for matching.
    vmMacAddresses = macAddressesVMs.values().toArray(new String[macAddressesVMs.size()]);
  }

  /**
   * Private constructor to prevent  instantiation of the object
   */
  private NetUtils() {
    super();
  }

  /**
   * validates whether an inputed string is an IPv4 type address.
   *
   * @param ipAddress
   * @return <code>true</code> if valid IPv4 address format, <code>false</code> otherswise.
   */
  public static boolean isIp4TypeAddress(String ipAddress) {

    if (StringUtils.isEmpty(ipAddress)) {
      return false;
    }

    Matcher m1 = PATTERN_FOR_IP_V4.matcher(ipAddress.trim());

    if (m1.matches()) {

      return true;
    }
    return false;
  }

  /**
   * validates whether inputed string is an IPv6 type address.
   *
   * @param ipAddress is the passed address to be tested for ipv6 format
   * @return <code>true</code> if valid IPv6 address format, <code>false</code> otherswise
   */
  public static boolean isIp6TypeAddress(String ipAddress) {

    if (!StringUtils.isEmpty(ipAddress)) {

      // Relies on getExpandedIPv6Address returning "" for anything that does not parse.
      ipAddress = getExpandedIPv6Address(ipAddress.trim());

      if (ipAddress.length() > 0) {
        return true;
      }
    }
    return false;

  }

  /**
   * An informal validation of the possibility that an inputed string could possibly be an IPv6 address.
   * This one uses less strict rules than the isIp6TypeAddress method.  If this method returns true, the string
   * passed is a possible IPv6 type address, but it is not guaranteed to be a valid IPv6 address.  This method
   * intentionally uses a very light weight inspection method to attempt to weed out clearly invalid address
   * formats.
   *
   * @param ipAddress is the passed address to be tested for ipv6 format
   * @return <code>true</code> if a possible IPv6 address format, <code>false</code> otherwise
   */
  public static boolean isIp6TypeAddressLenient(String ipAddress) {

    if (StringUtils.isEmpty(ipAddress)) {
      return false;
    }

    // Brackets must be removed before the zone or prefix is stripped. Stripping first would turn
    // "[fe80::1%eth0]" into "[fe80::1", which no longer has surrounding brackets.
    ipAddress = StringUtils.removeSurroundingSquareBrackets(ipAddress.trim());

    ipAddress = stripZoneOrPrefixIndicator(ipAddress.trim());

    String[] groups = ipAddress.split(":");

    // ipv6 address must have between 3 and 8 groups
    if (groups.length >= 3 && groups.length <= 8) {

      for (int i = 0; i < groups.length; i++) {

        String group = groups[i];

        // allow for short hand compression to occur
        if (group.length() == 0) {
          continue;
        }

        // ipv6 can retain embedded IPv4 address spaces at the end, so we need to test for potentially
        // having to handle that format here
        if (i == groups.length - 1 && isIp4TypeAddress(group)) {
          return true;
        }

        if (group.length() > 4) {
          return false;
        }

        if (!StringUtils.isHexString(group)) {
          return false;
        }

      }

    } else {
      return false;
    }

    // lastly check if the number of colons falls within the correct number
    int occurs = StringUtils.countOccurrences(ipAddress, ':');

    if (occurs >= 2 && occurs <= 7) {

      return true;

    } else {

      return false;
    }

  }

  /**
   * Normalizes the passed ipv6 address to its complete form with full any compressions expanded.  If the
   * passed string is not a valid ipv6 address, an empty string will be returned without exception.
   *
   * @param ipAddress is the IPv6 address to have its compression segments expanded
   * @return the normalized ipv6 address in complete format, never <code>null</code>.
   */
  public static String getExpandedIPv6Address(String ipAddress) {

    if (!StringUtils.isEmpty(ipAddress)) {
      ipAddress = StringUtils.removeSurroundingSquareBrackets(ipAddress.trim());

      ipAddress = stripZoneOrPrefixIndicator(ipAddress.trim());

      try {
        IPv6Address ipv6 = IPv6Address.fromString(ipAddress);

        // Returns the address without "::" compression. Any parse failure becomes "" below, which
        // callers read as "not IPv6".
        return ipv6.toLongString();

      } catch (Exception e) {
        if (logger.isDebugEnabled()) {
          logger.debug(String.format("normalizeIPv6Address detected an invalid IPv6 address: '%s'", ipAddress.trim()));
        }
        return "";
      }
    }

    return "";
  }

  /**
   * Splits off any zone or prefix notation information contained in the passed ipv6 format address.
   * If no such break separators are found, the passed ip address will be returned unaltered.
   *
   * @param ipAddress is the ipv6 address to be stripped of the prefix or zone notation
   * @return the ipv6 address with zone prefixes or notation stripped away.
   */
  private static String stripZoneOrPrefixIndicator(String ipAddress) {

    // A zone index takes precedence, and the prefix separator is searched for only when there is
    // no '%'. Cutting at '%' also drops anything after it. For example, "fe80::1%eth0" gives
    // "fe80::1", and "2001:db8::/32" gives "2001:db8::".
    int loc = ipAddress.lastIndexOf(IP_V6_ZONE_INDEX_SEPARATOR);

    if (loc == -1) {
      loc = ipAddress.lastIndexOf(IP_V6_PREFIX_SEPARATOR);
    }

    // A separator at position 0 leaves the string unchanged.
    if (loc > 0) {
      ipAddress = ipAddress.substring(0, loc);
    }

    return ipAddress;
  }

  /**
   * Validates whether passed ip address is in either IP6 or IP4 format
   *
   * @param ipAddress is the ip address to be tested for conformance to IPv4 or IPv6 format
   * @return <code>true</code> if string is a valid IP address format, <code>false</code> otherwise
   */
  public static boolean isIPAddress(String ipAddress) {

    // IPv6 is checked leniently here, so strings that only look like IPv6 count as IP addresses.
    if (StringUtils.isEmpty(ipAddress) || !(isIp4TypeAddress(ipAddress) || isIp6TypeAddressLenient(ipAddress))) {
      return false;
    }
    return true;
  }

  /**
   * Checks to see whether specified port is available on the local host, which also applies to vm's.
   *
   * @param port number to be tested
   * @return <code>true</code> if port is available, <code>false</code> it it already in use.
   */
  public static boolean isAvailableLocalPort(int port) {

    Socket s = null;

    try {

      // A successful connect means something is listening, so the port is taken. A refused or
      // failed connect counts as available. Only the preferred loopback address is tried.
      s = new Socket(getPreferredLocalHostAddress(), port);
    } catch (IOException e) {

      return true;
    } finally {

      if (s != null) {

        try {
          s.close();
        } catch (IOException e) {
          logger.error(
              String.format("an exception occurred while testing for availability of port: %d on localhost, " +
                  "msg = %s", port, StringUtils.extractMessage(e)), e);
        }
      }
    }

    return false;
  }

  /**
   * Formats the passed host address to be used in a URL.  In other words if a proper ipv6 format address
   * is passed in, it will be enclosed in square brackets
   *
   * @param hostAddress the human readable host name or address
   * @return the passed in the host name or address formatted to be usable in a URL in the case of ipv6 address
   * the address will be enclosed in &#91;and&#93; brackets.
   */
  public static String setupForUrl(String hostAddress) {

    // Brackets are added only to strings that pass the lenient IPv6 check and are not already
    // bracketed, e.g. "fe80::1" becomes "[fe80::1]". Host names, IPv4 addresses and null are
    // returned unchanged.
    if (hostAddress != null && isIp6TypeAddressLenient(hostAddress)) {
      if (!hostAddress.startsWith("[")) {
        return new StringBuilder("[").append(hostAddress).append("]").toString();
      }
    }

    return hostAddress;
  }

  /**
   * Tests whether the passed string has a valid http 'http' or 'https' protocol format.
   *
   * @param str the string to be tested for containing a valid 'http' or 'https' protocol
   * @return <code>true</code> if protocol is a valid 'http' or 'https' protocol, <code>false</code> otherwise.
   */
  public static boolean isValidHttpProtocol(String str) {

    if (str != null && (str.equalsIgnoreCase("http") || str.equalsIgnoreCase("https"))) {
      return true;
    }

    return false;
  }

  /**
   * Check whether provided port number is a valid in the range of '1' to '65535'.
   *
   * @param port the number to be tested for being a valid ip port
   * @return <code>true</code> if the inputted number is a valid port, <code>false</code> otherwise.
   */
  public static boolean isValidIpPort(int port) {

    // 0 is rejected, as is anything above 65535.
    if (port >= 1 && port <= CommonConstants.MAX_PORT_NUMBER) {
      return true;
    }
    return false;
  }

  /**
   * Validates whether passed url is an https protocol.
   *
   * @param urlStr string string representation of a URL
   * @return <code>true</code> if the passed url string is a valid url and the protocol is 'https', otherwise
   * it returns <code>false</code>
   */
  public static boolean isHttpsProtocol(String urlStr) {

    if (!StringUtils.isEmpty(urlStr)) {
      try {
        URL url = new URL(urlStr);

        return url.getProtocol().equalsIgnoreCase("https");

      } catch (MalformedURLException e) {

        logger.error(String.format("Failed test on isHttpsProtocol for url: '%s', reason = url is malformed", urlStr));
        return false;
      }
    }

    return false;
  }

  /**
   * Tests whether the passed host name, could potentially be a local IP address.  The inputed host name can
   * contain a port designation or not.
   *
   * @param hostName is the host name to be tested for being a local host reference.  If this parameter is either
   * <code>null</code> or contains an empty string, then this method returns <code>false</code>
   * @return <code>true</code> if the passed hostname is an IPv4 or IPv6 local ip address, or the reference 'localhost'
   * otherwise <code>false</code>.
   */
  public static boolean isLocalHostType(String hostName) {

    if (StringUtils.isEmpty(hostName)) {
      return false;
    }
    int index = hostName.indexOf("/");
    if (index >= 0) {
      hostName = hostName.substring(index + 1);
    }

    hostName = stripZoneOrPrefixIndicator(hostName);

    // is this an ipv6 address format that is enclose in square brackets?
    hostName = StringUtils.removeSurroundingSquareBrackets(hostName);

    // does this hostname parameter contain a port designation? (an IPv6 address has several ':')
    if (hostName.indexOf(':') == hostName.lastIndexOf(':')) {
      hostName = hostName.split(":")[0];
    }

    if (hostName.equalsIgnoreCase("localhost") || hostName.equals(IPV4_LOCALHOST_ADDRESS) || hostName.equals("::1") ||
        hostName.equals("0:0:0:0:0:0:0:1") || hostName.equals(IPV6_LOCALHOST_ADDRESS)) {

      return true;
    }
    return false;
  }

  /**
   * Returns the local host ip address as a String if provided the local host address.  If inputed host name
   * is not resolvable an empty string will be returned.
   *
   * @param hostName is the inputed host name to be resolved to its IP address
   * @return the ip address of passed in host name, othwise an empty string is returned
   */
  public static String getLocalHostIpAddress(String hostName) {

    try {
      InetAddress inetAddr = InetAddress.getByName(hostName);

      return inetAddr.getHostAddress();

    } catch (UnknownHostException e) {

      logger.warn(new StringBuilder("failed to resolve host name: '").append(hostName).append("'").toString());
      return "";
    }
  }

  /**
   * Resolves the host name corresponding to the passed in IPv4 or IPv6 address through a reverse DNS (PTR)
   * lookup.  If that does not resolve, the canonical host name of the address is looked up instead.
   *
   * @param ipAddress the ip address to be resolved to its hostname.
   * @return the resolved host name or an empty string
   */
  public static String resolveHostAddress(String ipAddress) {
    String reverseDnsDomain = null;

    ArrayList<String> resolved = new ArrayList<String>();
    if (StringUtils.isEmpty(ipAddress)) {
      logger.error(String.format("provided ip address is not an IPv4 or IPv6 address: '%s'", ipAddress));
      return "";
    }
    DirContext ctx = null;
    try {

      if (NetUtils.isIp4TypeAddress(ipAddress)) {

        reverseDnsDomain = iPv4AddressToReverseDnsEntry(ipAddress);

      } else if (NetUtils.isIp6TypeAddress(ipAddress)) {

        reverseDnsDomain = iPv6AddressToReverseDnsEntry(ipAddress);

      } else {
        logger.error(new StringBuilder("provided ip address is not an IPv4 or IPv6 address: '").append(ipAddress)
            .append("'").toString());
        return "";
      }

      Hashtable<String, String> env = new Hashtable<String, String>();
      // Uses the JDK's JNDI DNS provider. No provider URL is set, so the provider's default DNS
      // servers are used.
      env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");

      ctx = new InitialDirContext(env);

      try {

        // Only PTR values ending with '.' are kept, with that dot removed. The first kept value is
        // the result.
        Attributes attrs = ctx.getAttributes(reverseDnsDomain, new String[] { "PTR" });

        String ptrValue = null;

        NamingEnumeration<? extends Attribute> ae = attrs.getAll();
        while (ae.hasMoreElements()) {
          Attribute attr = ae.next();
          String attrId = attr.getID();
          for (Enumeration<?> vals = attr.getAll(); vals.hasMoreElements();) {
            ptrValue = vals.nextElement().toString();
            if ("PTR".equals(attrId)) {
              int len = ptrValue.length();
              if (ptrValue.charAt(len - 1) == '.') {
                // Strip out trailing period
                ptrValue = ptrValue.substring(0, len - 1);
                resolved.add(ptrValue);
              }
            }
          }
        }

      } catch (NameNotFoundException e) {
        if (logger.isDebugEnabled()) {
          logger.debug(String.format("Reverse DNS lookup did not resolve the IP address: '%s'", ipAddress));
        }
      }

      // When nothing was kept, or the lookup failed, execution falls through to the canonical-name
      // fallback below.
      if (!resolved.isEmpty()) {
        return resolved.get(0);
      }

    } catch (Exception e) {
      logger.error(String.format("Exception occurred on reverse DNS lookup for IP address: '%s', message = %s",
          ipAddress, StringUtils.extractMessage(e)));

    } finally {
      if (ctx != null) {
        try {
          ctx.close();
        } catch (Exception e) {
          // ignore
        }
      }
    }

    // In the fallback, the canonical name is returned when nsLookup finds an A record for it, and
    // "" when it does not.
    try {
      InetAddress inetAddr = InetAddress.getByName(ipAddress);

      String hostName = inetAddr.getCanonicalHostName();

      if (StringUtils.isEmpty(hostName)) {
        return "";
      }

      return nsLookup(hostName).isEmpty() ? "" : hostName;

    } catch (UnknownHostException e) {
      logger.debug(String.format("Reverse DNS lookup (getCanonicalHostName) did not resolve IP address: '%s'",
          ipAddress));

      return "";
    }
  }

  /**
   * Converts the passed ipv4 address to the equivalent reverse DNS format so that it can be used
   * as the attribute look up name to the DNS server for reverse DNS name look up.
   *
   * @param ipAddress the ipv4 address to be converted reverse DNS entry format
   * @return the passed ipv4 address converted to reverse DNS format to be used for a look up look up by a dns server
   */
  private static String iPv4AddressToReverseDnsEntry(String ipAddress) {

    String[] bytes = ipAddress.split("\\.");
    // reverse the xxx.xxx.xxx.xxx to xxx.xxx.xxx.xxx.in-addr.arpa and query the dns server
    return new StringBuilder(bytes[3]).append(".").append(bytes[2]).append(".").append(bytes[1]).append(".")
        .append(bytes[0]).append(".in-addr.arpa").toString();
  }

  /**
   * Converts the passed IPv6 address to the equivalent reverse DNS format so that it can be used
   * as the attribute look up name to the DNS server for reverse DNS name look up.
   *
   * @param ipAddress the IPv6 address to be converted reverse DNS entry format
   * @return the passed IPv6 address converted to reverse DNS format to be used for a look up look up by a dns server
   */
  private static String iPv6AddressToReverseDnsEntry(String ipAddress) {

    ipAddress = getExpandedIPv6Address(ipAddress);

    if (ipAddress.length() == 0) {
      return "";
    }

    // Every hex digit becomes its own label, with both groups and digits in reverse order. A last
    // group "abcd" contributes "d.c.b.a." first, and "ip6.arpa" follows the trailing dot. Invalid
    // input yields "".
    String[] groups = ipAddress.split("\\:");

    StringBuilder sb = new StringBuilder();

    for (int i = groups.length - 1; i >= 0; i--) {

      char[] groupChars = groups[i].toCharArray();

      for (int j = groupChars.length - 1; j >= 0; j--) {
        sb.append(groupChars[j]);

        sb.append(".");
      }
    }

    sb.append("ip6.arpa");

    return sb.toString();

  }

  /**
   * This method executes an NS lookup on the domain.
   *
   * @param domain is the domain to lookup
   * @return the IP address for the domain provided or empty string if the domain was not found.
   */
  public static String nsLookup(String domain) {

    Validate.isNotEmpty(domain, "domain to lookup  must be set");

    Hashtable<String, String> env = new Hashtable<>();
    env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");

    DirContext context = null;
    try {
      context = new InitialDirContext(env);

      Attributes dnsLookup = null;

      try {

        // Only A (IPv4) records are requested. The first returned record is the result, and any
        // others are only logged.
        dnsLookup = context.getAttributes(domain, new String[] { "A" });

      } catch (NamingException e) {
        if (logger.isDebugEnabled()) {
          logger.debug(String.format("nsLookup; no DNS entry found for domain: '%s'", domain));
        }
        // A name that does not exist or cannot be queried gives "" rather than an exception.
        return "";
      }

      Attribute records = dnsLookup.get("A");

      if (records == null || records.size() == 0) {
        if (logger.isDebugEnabled()) {
          logger.debug(String.format("nsLookup; no DNS records found for domain: '%s'", domain));
        }
        return "";
      }

      for (int i = 0; i < records.size(); i++) {
        if (logger.isDebugEnabled()) {
          logger.debug(String.format("nsLookup; %s: %s", domain, records.get(i)));
        }
      }

      return records.get(0).toString();

    } catch (NamingException e) {
      logger.error(String.format("nsLookup failed with an exception for domain: '%s', reason = %s", domain,
          StringUtils.extractMessage(e)));

      return "";
    } finally {

      if (context != null) {
        try {
          context.close();
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }

  /**
   * Returns the local host's LAN address.  Site-local addresses of the physical network interfaces are
   * preferred over non-site-local ones; within each group the ipv4 address is taken first, unless the JVM
   * prefers ipv6 addresses.  Link-local ipv6 addresses are skipped.  If no such address is found, the address
   * returned by <code>InetAddress.getLocalHost()</code> is used.
   *
   * @return the preferred local host LAN address
   * @throws UnknownHostException if no IP address for the
   * <code>localhost</code> could be found.
   */
  public static synchronized InetAddress getLocalHostLANAddress() throws UnknownHostException {
    try {

      // Callers depend on this side effect: it rebuilds the four cached address lists that the
      // get...AddressList methods return, so every call refreshes them.
      setupLocalInetAddresses();

      InetAddress siteLocalIPv4 = null;
      InetAddress siteLocalIPv6 = null;
      if (!siteLocalInets.isEmpty()) {

        // Site-local addresses win over all others. Among them, the first IPv4 address is returned
        // at once unless IPv6 is preferred. When IPv6 is preferred, the first non-link-local IPv6
        // address is returned at once instead. If the preferred family is absent, the other family
        // serves as the fallback below.
        for (InetAddress inetAddr : siteLocalInets) {

          if (inetAddr instanceof Inet4Address) {
            if (siteLocalIPv4 == null) {
              siteLocalIPv4 = inetAddr;

              if (!isPreferIpv6Addresses()) {
                return siteLocalIPv4;
              }
            }
          } else if (!inetAddr.isLinkLocalAddress()) {
            if (siteLocalIPv6 == null) {
              siteLocalIPv6 = inetAddr;

              if (isPreferIpv6Addresses()) {
                return siteLocalIPv6;
              }
            }
          }
        }
      }

      if (siteLocalIPv4 != null) {
        return siteLocalIPv4;
      }

      if (siteLocalIPv6 != null) {
        return siteLocalIPv6;
      }

      InetAddress nonSiteLocalIPv4 = null;
      InetAddress nonSiteLocalIPv6 = null;
      if (!nonSiteLocalInets.isEmpty()) {
        for (InetAddress inetAddr : nonSiteLocalInets) {
          if (inetAddr instanceof Inet4Address) {
            if (nonSiteLocalIPv4 == null) {
              nonSiteLocalIPv4 = inetAddr;

              if (!isPreferIpv6Addresses()) {
                return nonSiteLocalIPv4;
              }
            }
          } else if (!inetAddr.isLinkLocalAddress()) {
            if (nonSiteLocalIPv6 == null) {
              nonSiteLocalIPv6 = inetAddr;

              if (isPreferIpv6Addresses()) {
                return nonSiteLocalIPv6;
              }
            }
          }

          // Scanning stops once one address of each family is known, since later ones cannot
          // change the result.
          if (nonSiteLocalIPv4 != null && nonSiteLocalIPv6 != null) {
            break;
          }
        }
      }

      if (nonSiteLocalIPv4 != null) {
        return nonSiteLocalIPv4;
      }

      if (nonSiteLocalIPv6 != null) {
        return nonSiteLocalIPv6;
      }
    } catch (Exception e) {
      logger.error(
          String.format("failed to determine local host LAN address through getNetworkInterfaces(), reason = %s",
              StringUtils.extractMessage(e)), e);
    }

    InetAddress jdkSuppliedAddress = InetAddress.getLocalHost();
    if (jdkSuppliedAddress == null) {
      throw new UnknownHostException("InetAddress.getLocalHost() unexpectedly returned null.");
    }
    return jdkSuppliedAddress;
  }

  /**
   * Collects the addresses of all network interfaces that are neither VM adapters, loopback, virtual nor
   * point-to-point into the site-local and non-site-local ipv4 and ipv6 address lists.
   */
  private static synchronized void setupLocalInetAddresses() throws Exception {

    setupAddressVars();

    // iterate through the network interface adaptors.  For each adaptor iterate through their registered
    // ipv4 and ipv6 addresses
    Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();

    while (ifaces.hasMoreElements()) {

      NetworkInterface iface = ifaces.nextElement();

      // VM adapters found by MAC prefix, loopback, virtual sub-interfaces and point-to-point links
      // are skipped. Their addresses never count as local.
      if (isVmAdapter(iface) || iface.isLoopback() || iface.isVirtual() || iface.isPointToPoint()) {
        continue;
      }

      Enumeration<InetAddress> inetAddrs = iface.getInetAddresses();

      while (inetAddrs.hasMoreElements()) {

        InetAddress inetAddr = inetAddrs.nextElement();

        if (inetAddr.isLoopbackAddress()) {
          continue;
        }

        if (inetAddr instanceof Inet4Address) {

          if (inetAddr.isSiteLocalAddress()) {

            siteLocalIPV4Addresses.add(inetAddr.getHostAddress());

            siteLocalInets.add(inetAddr);
          } else {
            nonSiteLocalIPV4Addresses.add(inetAddr.getHostAddress());

            nonSiteLocalInets.add(inetAddr);
          }

        } else {

          if (inetAddr.isSiteLocalAddress()) {

            // IPv6 addresses are cached in the form returned by getExpandedIPv6Address, so lookups
            // against these lists must use that same form. IPv4 addresses are kept as plain dotted
            // text.
            siteLocalIPV6Addresses.add(getExpandedIPv6Address(inetAddr.getHostAddress()));

            siteLocalInets.add(inetAddr);
          } else {

            nonSiteLocalIPV6Addresses.add(getExpandedIPv6Address(inetAddr.getHostAddress()));

            nonSiteLocalInets.add(inetAddr);
          }
        }
      }
    }
  }

  public static boolean isVmAdapter(NetworkInterface iface) {

    if (iface != null) {
      try {
        // An interface without a hardware address, or whose address cannot be read, is treated as
        // not being a VM adapter.
        byte[] macAddress = iface.getHardwareAddress();

        if (macAddress != null) {
          String ifaceMacAddr = buildMACAddressString(macAddress);

          for (String vmMac : vmMacAddresses) {
            // This is a plain prefix match on the formatted address. For example, one starting
            // "08:00:27" matches the VirtualBox entry.
            if (ifaceMacAddr.startsWith(vmMac)) {
              return true;
            }
          }
        } else {
          return false;
        }
      } catch (SocketException e) {
        logger.debug(String.format("failed to get mac address for interface: %s", iface.getDisplayName()));
        return false;
      }

      return false;
    }

    return false;
  }

  public static String buildMACAddressString(byte[] macaddress) {
    // Three chars per byte is one more than needed, because no separator follows the last byte.
    // Only destIndex chars (3n - 1) are used, and an empty array gives "".
    char[] buffer = new char[macaddress.length * 3];
    int destIndex = 0;
    for (int i = 0; i < macaddress.length; i++) {
      // Masking and shifting give indexes 0..15, so negative bytes map correctly; byte -1 (0xFF)
      // gives "FF". The output is uppercase hex with ':' between bytes, the same form as the
      // prefixes in vmMacAddresses.
      byte byteValue = macaddress[i];
      buffer[destIndex++] = INT_TO_HEX_CHARS[(byteValue & 0xF0) >> 4];
      buffer[destIndex++] = INT_TO_HEX_CHARS[byteValue & 0xF];
      if (i < macaddress.length - 1) {
        buffer[destIndex++] = ':';
      }
    }
    return String.valueOf(buffer, 0, destIndex);
  }

  /**
   * The lists are cleared and refilled in place rather than replaced. A list reference handed out
   * earlier by a getter therefore shows the new contents after the next scan. All of this runs
   * under the NetUtils class monitor, which the static synchronized methods share.
   */
  private static void setupAddressVars() {
    if (siteLocalIPV4Addresses == null) {
      siteLocalIPV4Addresses = new ArrayList<>();
    } else {
      siteLocalIPV4Addresses.clear();
    }

    if (nonSiteLocalIPV4Addresses == null) {
      nonSiteLocalIPV4Addresses = new ArrayList<String>();
    } else {
      nonSiteLocalIPV4Addresses.clear();
    }

    if (siteLocalIPV6Addresses == null) {
      siteLocalIPV6Addresses = new ArrayList<String>();
    } else {
      siteLocalIPV6Addresses.clear();
    }

    if (nonSiteLocalIPV6Addresses == null) {
      nonSiteLocalIPV6Addresses = new ArrayList<String>();
    } else {
      nonSiteLocalIPV6Addresses.clear();
    }

    siteLocalInets.clear();

    nonSiteLocalInets.clear();
  }

  /**
   * Determines whether the passed hostAddress is a local address to this machine or not also accounting for
   * loop back and reference to the host name rather than it's ip addresses.
   *
   * @param hostAddress is string representation of a host address in either human name form or ip address form
   * @return <code>true</code> if hostAddress is a local address not a remote address
   */
  public static boolean isLocalAddress(String hostAddress) {

    // Patterns containing the '*' wildcard are rejected before any name lookup.
    if (StringUtils.isEmpty(hostAddress) || hostAddress.contains("*")) {
      return false;
    }

    if (hostAddress.startsWith("/")) {
      hostAddress = hostAddress.substring(1);
    }

    // With a single ':', only the text before it is kept, which drops a ":port" suffix.
    if (hostAddress.indexOf(':') == hostAddress.lastIndexOf(':')) {
      hostAddress = hostAddress.split(":")[0];
    }


    if (!isIPAddress(hostAddress)) {
      try {
        // A host name is resolved to one address, which is then compared with the cached interface
        // addresses. An unresolvable name is not local.
        hostAddress = InetAddress.getByName(hostAddress).getHostAddress();
      } catch (UnknownHostException e) {
        logger.warn(String.format("Failed to resolve host name: '%s', reason = %s", hostAddress,
            StringUtils.extractMessage(e)));
        return false;
      }
    }

    if (isIp4TypeAddress(hostAddress)) {

      if (getSiteLocalIPV4AddressList().contains(hostAddress) || getNonSiteLocalIPV4AddressList().contains(hostAddress)) {
        return true;
      }

    } else if (isIp6TypeAddressLenient(hostAddress)) {

      hostAddress = getExpandedIPv6Address(hostAddress);
      if (getSiteLocalIPV6AddressList().contains(hostAddress) || getNonSiteLocalIPV6AddressList().contains(hostAddress)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks whether the passed source location refers to this machine, either as a local host reference or
   * as one of the ip addresses bound to this machine.
   *
   * @param sourceLocation is either full UR string or an address network address string to the location which
   * is making the ip connection request.
   * @return <code>true</code> if the source location is local to this machine
   */
  public static synchronized boolean isLocallyBoundIpAddress(String sourceLocation) {
    if (sourceLocation == null) {
      return false;
    }

    // Like isLocalHostType, this accepts "name/address" text and tests only the part after the
    // first '/'.
    String[] parts = sourceLocation.split("/");
    String ipAddress = parts[0];
    if (parts.length > 1) {
      ipAddress = parts[1];
    }

    // is address localhost on local machine ie. 127.0.0.1
    if (isLocalHostType(ipAddress)) {
      return true;
    }

    // It's neither loop-back or local host so now check the addresses bound to this machine
    if (isIp4TypeAddress(ipAddress)) {

      List<String> localList = getSiteLocalIPV4AddressList();
      for (String localIpAddress : localList) {
        if (localIpAddress.equals(ipAddress)) {
          return true;
        }
      }

      localList = getNonSiteLocalIPV4AddressList();
      for (String localIpAddress : localList) {
        if (localIpAddress.equals(ipAddress)) {
          return true;
        }
      }

    } else {

      // the IPv6 lists hold the expanded form
      ipAddress = getExpandedIPv6Address(ipAddress);
      List<String> localList = getSiteLocalIPV6AddressList();
      for (String localIpAddress : localList) {
        if (localIpAddress.equals(ipAddress)) {
          return true;
        }
      }

      localList = getNonSiteLocalIPV6AddressList();
      for (String localIpAddress : localList) {
        if (localIpAddress.equals(ipAddress)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Resolves and returns the known site-local IPV4 addresses on this machine.
   *
   * @return the List of the known site-local IPV4 addresses on this machine.
   */
  public static synchronized List<String> getSiteLocalIPV4AddressList() {

    // A null list means no interface scan has run yet, and one scan fills all four lists at once.
    // On failure the list is reset to null, so the next call scans again.
    if (siteLocalIPV4Addresses == null) {
      try {
        getLocalHostLANAddress();

      } catch (Exception e) {
        logger.error(
            String.format("error while resolving site local ipv4 addresses, reason = %s, action = returning empty list",
                e.getMessage()));
        siteLocalIPV4Addresses = null;
        return new ArrayList<String>();
      }
    }
    // This is the shared cached list, not a copy. Changes made by one caller alter what every
    // other caller sees.
    return siteLocalIPV4Addresses;
  }

  /**
   * Resolves and returns the known site-local IPV6 addresses on this machine.
   *
   * @return the List of the known site-local IPV6 addresses on this machine.
   */
  public static synchronized List<String> getSiteLocalIPV6AddressList() {

    if (siteLocalIPV6Addresses == null) {
      try {
        getLocalHostLANAddress();

      } catch (Exception e) {
        logger.error(
            String.format("error while resolving site local ipv6 addresses, reason = %s, action = returning empty list",
                e.getMessage()));
        siteLocalIPV6Addresses = null;
        return new ArrayList<String>();
      }
    }
    return siteLocalIPV6Addresses;
  }

  /**
   * Resolves and returns the known non-site local IPV4 addresses on this machine.
   *
   * @return the List of the known non-site local IPV4 addresses on this machine.
   */
  public static synchronized List<String> getNonSiteLocalIPV4AddressList() {

    if (nonSiteLocalIPV4Addresses == null) {

      try {

        getLocalHostLANAddress();

      } catch (Exception e) {

        logger.error(String.format("error while resolving non-site local ip-addresses, reason = %s, action = " +
            "returning empty list", e.getMessage()));

        // Unlike the site-local getters, a list that the failed call already created is returned
        // as it is, possibly only partly filled.
        if (nonSiteLocalIPV4Addresses == null) {
          return new ArrayList<String>();
        }
      }
    }

    return nonSiteLocalIPV4Addresses;
  }

  /**
   * Resolves and returns the known non-site local IPV6 addresses on this machine.
   *
   * @return the List of the known non-site local IPV6 addresses on this machine.
   */
  public static synchronized List<String> getNonSiteLocalIPV6AddressList() {

    if (nonSiteLocalIPV6Addresses == null) {

      try {

        getLocalHostLANAddress();

      } catch (Exception e) {

        logger.error(String.format("error while resolving non-site local ip-addresses, reason = %s, action = " +
            "returning empty list", e.getMessage()));

        if (nonSiteLocalIPV6Addresses == null) {
          return new ArrayList<String>();
        }
      }
    }

    return nonSiteLocalIPV6Addresses;
  }

  /**
   * Returns the value set for property '-Djava.net.preferIPv4Stack' during JVM start up.
   *
   * @return <code>true</code> if the jvm is set to '-Djava.net.preferIPv4Stack=true'.
   */
  public static boolean isPreferIpv4stack() {

    return PREFERIPv4STACK;
  }

  /**
   * Returns the value set for property '-Djava.net.preferIPv6Addresses', which is ignored when the ipv4 stack
   * is preferred.
   *
   * @return <code>true</code> if the jvm is set to '-Djava.net.preferIPv6Addresses'.
   */
  public static boolean isPreferIpv6Addresses() {

    return PREFERIPv6ADDRESSES;
  }

  /**
   * Returns the local host name as either an IPv4, or IPv6 address, depending which address type is preferred
   * by this JRE.
   *
   * @return the preferred local host address
   */
  public static String getPreferredLocalHostAddress() {

    if (!isPreferIpv6Addresses()) {

      return IPV4_LOCALHOST_ADDRESS;

    } else {

      return IPV6_LOCALHOST_ADDRESS;
    }
  }

  /**
   * Retrieves proxy information for the passed in URI.  Hosts matching the 'omx.nonProxyHosts' filters are
   * never proxied.  Otherwise the eclipse proxy settings are used, falling back to the java system proxy
   * properties when 'omx.fallbackSystemProxy' is set.
   *
   * @param uri is the URI that we are attempting a http connection on
   * @return the ProxyInfo holding the proxy host and port and possibly the proxy user id and password,
   * or <code>null</code> if no proxy applies.
   */
  public static ProxyInfo getProxyInfo(URI uri) {
    if (uri == null) {
      return null;
    }

    synchronized (proxySync) {

      // The flag is set before the setup steps run, so setup is attempted only once even if it
      // throws. The 'omx.nonProxyHosts' filters are snapshotted here, and later changes are not
      // seen.
      if (!isInitProxy) {
        isInitProxy = true;
        nonProxiedHostsOverride = NetUtils.getNonProxiedHostsOverride();

        logProxySettingsFromEclipse();
        logSystemProxySettings();
      }
      ProxyInfo proxyInfo = null;

      // Order matters here. A match in the 'omx.nonProxyHosts' filters forces a direct connection
      // before either proxy source is asked. The system properties are consulted only when eclipse
      // gives no proxy for the scheme and the fallback flag is set.
      if (!isOverriddenNonProxyHost(uri)) {
        proxyInfo = getHttpTypeProxyFromEclipse(uri);
        if (proxyInfo == null && isOmxFallbackSystemProxy) {
          proxyInfo = getProxyFromSystem(uri);
        }
      }

      return proxyInfo;
    }

  }

  /**
   * Resolve the proxyPort that is set in the java system properties for the passed proxy type.
   *
   * @return the configured proxy port, or -1 if not set or invalid.
   */
  public static int getProxyPort(String proxyType) {
    int proxyPort = -1;
    String proxyPortStr = null;

    // The comparison ignores case. Any type other than https, http or ftp reads 'socksProxyPort'.
    // The result is -1 when the property is unset or not a number.
    if (proxyType.equalsIgnoreCase("https")) {
      proxyPortStr = System.getProperty(HTTPS_PROXY_PORT);
    } else if (proxyType.equalsIgnoreCase("http")) {
      proxyPortStr = System.getProperty(HTTP_PROXY_PORT);
    } else if (proxyType.equalsIgnoreCase("ftp")) {
      proxyPortStr = System.getProperty(FTP_PROXY_PORT);
    } else {
      proxyPortStr = System.getProperty(SOCKS_PROXY_PORT);
    }

    if (!StringUtils.isEmpty(proxyPortStr)) {
      try {
        proxyPort = Integer.parseInt(proxyPortStr);
      } catch (NumberFormatException e) {
        logger.error(String.format("Invalid value set for http(s).proxyPort: %s", proxyPortStr));
      }
    }

    return proxyPort;
  }

  public static int getDefaultProxyPort(String proxyType) {
    // Returns -1 for an empty or unknown type, which callers treat as no port.
    if (!StringUtils.isEmpty(proxyType)) {
      if (proxyType.equalsIgnoreCase("https")) {
        return 443;
      } else if (proxyType.equalsIgnoreCase("http")) {
        return 80;
      } else if (proxyType.equalsIgnoreCase("ftp")) {
        return 21;
      } else if (proxyType.equalsIgnoreCase("ssh")) {
        return 22;
      } else if (proxyType.equalsIgnoreCase("socks")) {
        return 1080;
      }
    }

    return -1;
  }

  public static ProxyInfo getHttpTypeProxyFromEclipse(URI uri) {
    Validate.isNotNull(uri);

    ProxyInfo httpProxyInfo = null;
    IProxyData[] proxyDatas = getEclipseProxyData(uri);

    if (proxyDatas.length == 0) {
      return null;
    }

    for (IProxyData proxyData : proxyDatas) {
      // Do not use the returned proxy
      // if it is not of the type(scheme) that we needed
      if (!proxyData.getType().equalsIgnoreCase(uri.getScheme())) {
        continue;
      }

      // create ProxyInfo to store the proxy-info details
      httpProxyInfo = new ProxyInfo(proxyData.getHost(), proxyData.getPort(), proxyData.getType());
      if (!StringUtils.isEmpty(proxyData.getUserId())) {
        httpProxyInfo.setUserName(proxyData.getUserId());
        httpProxyInfo.setPassword(proxyData.getPassword());
      }

      httpProxyInfo.setIsComplete();

      logProxyInfo(uri, httpProxyInfo, "eclipse");

      break;
    }

    logger.info(String.format("uri: %s resolved to eclipse proxy host", uri.toString()));

    return httpProxyInfo;
  }

  public static ProxyInfo getProxyFromSystem(URI uri) {

    if (uri == null || isNonProxyHost(uri)) {
      return null;
    }

    ProxyInfo proxyInfo = null;

    // We will use Proxy setup from system's java config if there is
    String httpsProxyHost = System.getProperty(HTTPS_PROXY_HOST);
    String httpProxyHost = System.getProperty(HTTP_PROXY_HOST);
    String ftpProxyHost = System.getProperty(FTP_PROXY_HOST);
    String socksProxyHost = System.getProperty(SOCKS_PROXY_HOST);

    // Scheme-to-proxy mapping: http and https use their own host property, and sftp takes the
    // socks host, then the http host. ftp takes the ftp host, then the socks host. Any other
    // scheme gets no proxy.
    String scheme = uri.getScheme().toLowerCase();
    if (scheme.equals("http")) {
      if (!StringUtils.isEmpty(httpProxyHost)) {
        proxyInfo = new ProxyInfo(httpProxyHost, IProxyData.HTTP_PROXY_TYPE);
      }

    } else if (scheme.equals("https")) {
      if (!StringUtils.isEmpty(httpsProxyHost)) {
        proxyInfo = new ProxyInfo(httpsProxyHost, IProxyData.HTTPS_PROXY_TYPE);
      }

    } else if (scheme.equals("sftp")) {
      if (!StringUtils.isEmpty(socksProxyHost)) {
        proxyInfo = new ProxyInfo(socksProxyHost, IProxyData.SOCKS_PROXY_TYPE);
      } else if (!StringUtils.isEmpty(httpProxyHost)) {
        proxyInfo = new ProxyInfo(httpProxyHost, IProxyData.HTTP_PROXY_TYPE);
      }
    } else if (scheme.equals("ftp")) {
      if (!StringUtils.isEmpty(ftpProxyHost)) {
        proxyInfo = new ProxyInfo(ftpProxyHost, "FTP");
      } else if (!StringUtils.isEmpty(socksProxyHost)) {
        proxyInfo = new ProxyInfo(socksProxyHost, IProxyData.SOCKS_PROXY_TYPE);
      }
    }

    if (proxyInfo != null) {
      // The port comes from the matching port property first, then from the default port for the
      // proxy type, e.g. 80 for an http proxy used by sftp or 1080 for socks. It is set only when
      // positive.
      int proxyPort = NetUtils.getProxyPort(proxyInfo.getProxyType());
      if (proxyPort == -1) {
        proxyPort = NetUtils.getDefaultProxyPort(proxyInfo.getProxyType());
      }
      if (proxyPort > 0) {
        proxyInfo.setProxyPort(proxyPort);
      }

      String proxyUser = null;
      // The type is lowercased to build property names, so an "HTTP" type reads 'http.proxyUser'
      // and 'http.proxyPassword'. Socks uses the 'java.net.socks.*' names instead.
      String proxyType = proxyInfo.getProxyType().toLowerCase();
      if (proxyType.equals("socks")) {
        proxyUser = System.getProperty(SOCKS_PROXY_USER);
      } else {
        proxyUser = System.getProperty(proxyType + ".proxyUser");
      }

      if (!StringUtils.isEmpty(proxyUser)) {
        String proxyPassword = null;
        if (proxyType.equals("socks")) {
          // A user without a password property gets an empty password rather than none.
          proxyPassword = System.getProperty(SOCKS_PROXY_PASSWORD, "");
        } else {
          proxyPassword = System.getProperty(proxyType + ".proxyPassword", "");
        }

        proxyInfo.setUserName(proxyUser);
        proxyInfo.setPassword(proxyPassword);
      }

      logProxyInfo(uri, proxyInfo, "system");

      proxyInfo.setIsComplete();
    } else {
      logger.info(String.format("uri: %s did not resolve to system set proxy host", uri.toString()));
    }

    return proxyInfo;
  }

  /**
   * The password is never logged, though the user name and host are. A port of -1 prints as
   * "*NOTSET".
   */
  private static void logProxyInfo(URI uri, ProxyInfo proxyInfo, String source) {
    logger.info(String.format(
        "Retrieved %s proxy info: %s%s (port: %s) for URL: %s",
        source,
        proxyInfo.isProxyUserSet() ? proxyInfo.getProxyUser() + "@" : "",
        proxyInfo.getProxyHost(),
        proxyInfo.getProxyPort() != -1 ? (":" + proxyInfo.getProxyPort()) : "*NOTSET",
        uri.toString()
    ));
  }

  private static void logSystemProxySettings() {
    String httpProxyHost = System.getProperty(HTTP_PROXY_HOST);
    if (!StringUtils.isEmpty(httpProxyHost)) {
      String httpProxyPort = System.getProperty(HTTP_PROXY_PORT);
      String httpProxyUser = System.getProperty(HTTP_PROXY_USER);

      logger.info(String.format("http proxy info: [ %s%s:%s ]",
          httpProxyUser != null ? httpProxyUser + "@" : "", httpProxyHost, httpProxyPort));
    }

    String httpsProxyHost = System.getProperty(HTTPS_PROXY_HOST);
    if (!StringUtils.isEmpty(httpsProxyHost)) {
      String httpsProxyPort = System.getProperty(HTTPS_PROXY_PORT);
      String httpsProxyUser = System.getProperty(HTTPS_PROXY_USER);

      logger.info(String.format("https proxy info: [ %s%s:%s ]",
          httpsProxyUser != null ? httpsProxyUser + "@" : "", httpsProxyHost, httpsProxyPort));
    }

    String ftpProxyHost = System.getProperty(FTP_PROXY_HOST);
    if (!StringUtils.isEmpty(ftpProxyHost)) {
      String ftpProxyPort = System.getProperty(FTP_PROXY_PORT);
      String ftpProxyUser = System.getProperty("ftp.proxyUser");

      logger.info(String.format("https proxy info: [ %s%s:%s ]",
          ftpProxyUser != null ? ftpProxyUser + "@" : "", ftpProxyHost, ftpProxyPort));
    }

    String socksProxyHost = System.getProperty(SOCKS_PROXY_HOST);
    if (!StringUtils.isEmpty(socksProxyHost)) {
      String socksProxyPort = System.getProperty(SOCKS_PROXY_PORT);
      String socksProxyUser = System.getProperty(SOCKS_PROXY_USER);

      logger.info(String.format("socks proxy info: [ %s%s:%s ]",
          socksProxyUser != null ? socksProxyUser + "@" : "", socksProxyHost, socksProxyPort));
    }

    String nonProxyHosts = System.getProperty(HTTP_NON_PROXY_HOSTS);
    if (!StringUtils.isEmpty(nonProxyHosts)) {
      logger.info(String.format("non proxy hosts http: [ %s ]", nonProxyHosts));
    }

    nonProxyHosts = System.getProperty(HTTPS_NON_PROXY_HOSTS);
    if (!StringUtils.isEmpty(nonProxyHosts)) {
      logger.info(String.format("non proxy hosts https: [ %s ]", nonProxyHosts));
    }

    nonProxyHosts = System.getProperty(FTP_NON_PROXY_HOSTS);

    if (!StringUtils.isEmpty(nonProxyHosts)) {
      logger.info(String.format("non proxy hosts ftp: [ %s ]", nonProxyHosts));
    }
  }

  public static IProxyData[] getEclipseProxyData(URI uri)  {
    if (uri == null) {
      return new IProxyData[0];
    }

    // open eclipse proxy service and get proxy for this uri and check
    // if it is not null
    Bundle bundle = FrameworkUtil.getBundle(NetUtils.class);

    // Outside an OSGi framework there is no bundle, so no eclipse proxy data exists and an empty
    // array is returned.
    if (bundle != null) {
      BundleContext context = bundle.getBundleContext();

      // The tracker is opened and closed on every call. The service object is used only inside the
      // try block, before the tracker closes.
      ServiceTracker proxyTracker = new ServiceTracker(context, IProxyService.class.getName(), null);

      proxyTracker.open();

      IProxyService proxyService = (IProxyService) proxyTracker.getService();

      try {
        if (proxyService != null && proxyService.isProxiesEnabled()) {
          IProxyData[] proxies = proxyService.select(uri);
          if (proxies.length > 0) {
            return proxies;
          }
        }
      } finally {
        proxyService = null;
        proxyTracker.close();
      }
    }
    return new IProxyData[0];
  }

  /**
   * Sets the http non-proxy hosts system property from the passed eclipse non-proxied hosts, joining them
   * with {@code |} and translating {@code <local>} to the local host names.
   *
   * @param nonProxiedHosts array of hosts that will NOT be tunneled through a proxy
   */
  protected static void setNonProxyHostFromEclipse(String[] nonProxiedHosts) {

    if (nonProxiedHosts != null && nonProxiedHosts.length > 0) {
      // Eclipse <local> is not java system's <local>
      StringBuilder sb = new StringBuilder();
      for (int ix = 0; ix < nonProxiedHosts.length; ix++) {
        if (nonProxiedHosts[ix].equals(LOCAL)) {
          sb.append("127.0.0.1|localhost");
        } else {
          sb.append(nonProxiedHosts[ix]);
        }

        if (ix < (nonProxiedHosts.length - 1)) {
          sb.append("|");
        }
      }

      // Only 'http.nonProxyHosts' is written, and it is JVM-wide. A null or empty array leaves any
      // existing value untouched.
      System.setProperty("http.nonProxyHosts", sb.toString());
    }
  }

  /**
   * Log the proxy settings from eclipse
   */
  private static void logProxySettingsFromEclipse() {
    Bundle bundle = FrameworkUtil.getBundle(NetUtils.class);

    if (bundle != null) {
      BundleContext context = bundle.getBundleContext();

      ServiceTracker proxyTracker = new ServiceTracker(context, IProxyService.class.getName(), null);

      proxyTracker.open();

      IProxyService proxyService = (IProxyService) proxyTracker.getService();

      try {
        if (proxyService != null) {
          isEclipseProxiesSet = proxyService.isProxiesEnabled();

          logger.info(String.format("eclipse proxy info: [ proxy-enabled=%s, system-proxy-set=%s ]",
              isEclipseProxiesSet, proxyService.isSystemProxiesEnabled()));
        } else {
          logger.error("failed to determine eclipse proxy state, reason = proxy service is not available");
        }
      } finally {
        proxyService = null;
        proxyTracker.close();
      }
    } else {
      logger.error("failed to determine eclipse proxy state, reason = failed to get bundle context for NetUtils.class");
    }
  }

  /**
   * Sets the java system proxy properties from the passed eclipse proxy data.
   *
   * @param proxyData - returned by eclipse proxy service
   */
  protected static void setSystemProxyPropertiesFromEclipse(IProxyData proxyData) {
    // Writes JVM-wide proxy properties. The user and password properties are written only when the
    // proxy data has a user id; otherwise existing values stay as they are.
    if (proxyData != null) {
      String proxyHost = proxyData.getHost();

      // Need to check if host is valid or not.
      if (proxyHost != null && !proxyHost.isEmpty()) {
        if (proxyData.getType() == IProxyData.HTTPS_PROXY_TYPE) {
          System.setProperty(HTTPS_PROXY_HOST, proxyData.getHost());
          System.setProperty(HTTPS_PROXY_PORT, String.valueOf(proxyData.getPort()));

          String proxyUser = proxyData.getUserId();
          // Need to check if userId is valid or not.
          if (proxyUser != null && !proxyUser.isEmpty()) {
            System.setProperty(HTTPS_PROXY_USER, proxyUser);
            System.setProperty(HTTPS_PROXY_PASSWORD, proxyData.getPassword());
          }
        } else if (proxyData.getType() == IProxyData.HTTP_PROXY_TYPE) {
          System.setProperty(HTTP_PROXY_HOST, proxyData.getHost());
          System.setProperty(HTTP_PROXY_PORT, String.valueOf(proxyData.getPort()));

          String proxyUser = proxyData.getUserId();
          // Need to check if userId is valid or not.
          if (proxyUser != null && !proxyUser.isEmpty()) {
            System.setProperty(HTTP_PROXY_USER, proxyUser);
            System.setProperty(HTTP_PROXY_PASSWORD, proxyData.getPassword());
          }
        } else if (proxyData.getType() == IProxyData.SOCKS_PROXY_TYPE) {
          System.setProperty(SOCKS_PROXY_HOST, proxyData.getHost());
          System.setProperty(SOCKS_PROXY_PORT, String.valueOf(proxyData.getPort()));

          String proxyUser = proxyData.getUserId();
          // Need to check if userId is valid or not.
          if (proxyUser != null && !proxyUser.isEmpty()) {
            System.setProperty(SOCKS_PROXY_USER, proxyUser);
            System.setProperty(SOCKS_PROXY_PASSWORD, proxyData.getPassword());
          }
        }
      }
    }

  }

  /**
   * Checks whether the host of the passed URI matches the non-proxy hosts configured in the java system
   * properties for the URI's scheme.
   *
   * @param uri is the URI request call that needs to be checked
   * @return <code>true</code> if the host should not be tunneled through a proxy
   */
  public static boolean isNonProxyHost(URI uri) {

    if (uri != null) {
      String[] filters = getNonProxiedHosts(uri);
      for (String filter : filters) {
        if (matchesFilter(uri.getHost(), filter)) {
          return true;
        }
      }

      return false;

    } else {
      return false;
    }
  }

  /**
   * Checks whether the host of the passed URI matches the non-proxy host filters set through the
   * 'omx.nonProxyHosts' system property.
   *
   * @param uri is the URI request call that needs to be checked
   * @return <code>true</code> if this host or address should not be tunneled to through a proxy server
   */
  public static boolean isOverriddenNonProxyHost(URI uri) {
    if (uri != null) {

      for (String filter : nonProxiedHostsOverride) {
        if (matchesFilter(uri.getHost(), filter)) {
          return true;
        }
      }

      return false;

    } else {
      return false;
    }
  }

  public static String[] getNonProxiedHosts(URI uri) {

    String nonProxiedHosts = null;

    if (uri.getScheme().equalsIgnoreCase("http")) {
      nonProxiedHosts = System.getProperty(HTTP_NON_PROXY_HOSTS);
    } else if (uri.getScheme().equalsIgnoreCase("https")) {
      nonProxiedHosts = System.getProperty(HTTPS_NON_PROXY_HOSTS);
    } else if (uri.getScheme().equalsIgnoreCase("ftp")) {
      nonProxiedHosts = System.getProperty(FTP_NON_PROXY_HOSTS);
    }

    if (nonProxiedHosts == null || nonProxiedHosts.isEmpty()) {
      return new String[] {};
    }

    List<String> excludedHosts = new ArrayList<String>();
    String[] excludes = nonProxiedHosts.split("\\|");

    for (String exclude : excludes) {
      if (exclude.equals(LOCAL)) {
        excludedHosts.add("127.0.0.1");
        excludedHosts.add("localhost");
      } else {
        excludedHosts.add(exclude);
      }
    }

    return excludedHosts.toArray(new String[excludedHosts.size()]);
  }

  /**
   * Retrieves proxy information for the passed in URL.  See {@link #getProxyInfo(URI)}.
   *
   * @param url the URL for which a connection is required from
   * @return the ProxyInfo holding the proxy host and port and possibly the proxy user id and password,
   * or <code>null</code> if no proxy applies.
   */
  public static ProxyInfo getProxyInfo(URL url) {
    URI targetUri = null;

    if (url != null) {
      try {
        // Only protocol, host, port and path carry over; user info, query and fragment are
        // dropped. A port of -1 means none. On failure the URI stays null, and no proxy is
        // returned.
        targetUri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), null, null);
      } catch (URISyntaxException e) {
        logger.error(new StringBuilder("failed to create URI from: ").append(url).toString(), e);
      }
    }

    return getProxyInfo(targetUri);
  }

  /**
   * Retrieves proxy information for the passed in URI string.  See {@link #getProxyInfo(URI)}.
   *
   * @param uri is the URI that we are attempting a http connection on
   * @return the ProxyInfo holding the proxy host and port and possibly the proxy user id and password,
   * or <code>null</code> if no proxy applies.
   */
  public static ProxyInfo getProxyInfo(String uri) {
    URI targetUri = null;

    if (!StringUtils.isEmpty(uri)) {

      try {
        // URI.create throws IllegalArgumentException on bad syntax. That is caught here, and the
        // null URI yields no proxy.
        targetUri = URI.create(uri);
      } catch (Exception e) {
        logger.error(new StringBuilder("failed to create URI from: ").append(uri).toString(), e);
      }
    }

    return getProxyInfo(targetUri);
  }

  /**
   * Returns the array of the filtered non-proxy hosts retrieved from the OMX defined host filters.<p>
   * If no non-proxy host filters are found, then an empty array is returned.
   *
   * @return the String[] of keywords and patterns to match against url address
   */
  public static String[] getNonProxiedHostsOverride() {
    if (omxNonProxiedHosts == null || omxNonProxiedHosts.isEmpty()) {
      return new String[] {};
    }

    List<String> excludedHosts = new ArrayList<String>();
    // Uses the same splitting and "<local>" expansion as getNonProxiedHosts, applied to the
    // 'omx.nonProxyHosts' value read at class load.
    String[] excludes = omxNonProxiedHosts.split("\\|");

    for (String exclude : excludes) {
      if (exclude.equals(LOCAL)) {
        excludedHosts.add("127.0.0.1");
        excludedHosts.add("localhost");
      } else {
        excludedHosts.add(exclude);
      }
    }

    return excludedHosts.toArray(new String[excludedHosts.size()]);
  }

  public static Proxy createProxy(URL url) {
    Proxy proxy = null;
    ProxyInfo proxyInfo = getProxyInfo(url);
    // A null ProxyInfo gives a null Proxy, which openHttpConnection treats as a direct connection.
    // The Proxy built is always Proxy.Type.HTTP, whatever type the ProxyInfo carries.
    if (proxyInfo != null) {
      String proxyHost = proxyInfo.getProxyHost();
      int proxyPort = proxyInfo.getProxyPort();

      String proxyUser = proxyInfo.getProxyUser();
      // With a user name, the four-argument overload is used, and it also replaces the JVM-wide
      // default authenticator.
      if (proxyUser != null && !proxyUser.isEmpty()) {
        final String proxyPassword = proxyInfo.getProxyPassword();

        proxy = createProxy(proxyHost, proxyPort, proxyUser, proxyPassword);
      } else {
        proxy = createProxy(proxyHost, proxyPort);
      }

    }

    return proxy;
  }

  public static Proxy createProxy(URI uri) {
    Proxy proxy = null;
    ProxyInfo proxyInfo = getProxyInfo(uri);
    if (proxyInfo != null) {
      String proxyHost = proxyInfo.getProxyHost();
      int proxyPort = proxyInfo.getProxyPort();

      String proxyUser = proxyInfo.getProxyUser();
      if (proxyUser != null && !proxyUser.isEmpty()) {
        final String proxyPassword = proxyInfo.getProxyPassword();

        proxy = createProxy(proxyHost, proxyPort, proxyUser, proxyPassword);
      } else {
        proxy = createProxy(proxyHost, proxyPort);
      }

    }

    return proxy;
  }

  protected static void showNetworkProxySettings(URI uri) {
    if (uri == null) {
      return;
    }

    List proxySelectors = ProxySelector.getDefault().select(uri);

    if (proxySelectors != null) {
      for (Iterator iter = proxySelectors.iterator(); iter.hasNext(); ) {
        Proxy proxy = (Proxy) iter.next();

        logger.info(String.format("proxy hostname : %s", proxy.type()));

        // A DIRECT proxy has no address, which is logged as "No Proxy".
        InetSocketAddress addr = (InetSocketAddress) proxy.address();

        if (addr == null) {
          logger.info("No Proxy");
        } else {
          logger.info(String.format("proxy hostname : %s", addr.getHostName()));

          logger.info(String.format("proxy port : %d", addr.getPort()));
        }
      }
    }
  }

  /**
   * Creates a proxy object from proxy host and port
   *
   * @param proxyHost - host ip or name
   * @param proxyPort - port number
   */
  public static Proxy createProxy(String proxyHost, int proxyPort) {
    // Create an instance of the proxy server
    return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
  }

  /**
   * Creates a proxy object and registers a default authenticator supplying the passed username and password to proxies.
   *
   * @param proxyHost - host ip or name
   * @param proxyPort - port number
   * @param username  - username to access proxy server
   * @param password  - password to access proxy server
   */
  public static Proxy createProxy(String proxyHost, int proxyPort, final String username, final String password) {
    // Create an instance of the proxy server
    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));

    Authenticator authenticator = new Authenticator() {
      @Override
      public PasswordAuthentication getPasswordAuthentication() {
        // proxies only: a server asking for authentication gets nothing
        return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(username, password.toCharArray()) : null;
      }
    };
    // Replaces the JVM-wide default authenticator. Every later proxy authentication request in the
    // process gets these credentials until another call replaces them, so the last proxy created
    // this way wins.
    Authenticator.setDefault(authenticator);

    return proxy;
  }

  /**
   * Formats and returns an HTTPUrlConnection
   *
   * @param url - the URL for HTTP connection
   */
  public static HttpURLConnection openHttpConnection(URL url) throws IOException {
    Validate.isNotNull(url);

    // The prefix check admits both "http" and "https".
    if (!url.getProtocol().startsWith("http")) {
      throw new IllegalArgumentException(
          String.format("URL protocol must be http or https, check failed for Url: %s", url.toExternalForm()));
    }

    Proxy proxy = createProxy(url);
    // Without proxy info, the connection is opened without an explicit proxy. The returned
    // connection is not yet connected.
    return (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
  }

  private static boolean matchesFilter(String host, String filter) {

    StringMatcher matcher = new StringMatcher(filter, true, false);
    return matcher.match(host);
  }

  /**
   * Returns whether the passed string has a permissive domain name format, consisting of letters, digits,
   * hyphens and dots.
   *
   * @param hostname string to be tested
   * @return <code>true</code> if the passed parameter is a domain or host name of at most 255 characters.
   */
  public static boolean isPermissiveDnsName(String hostname) {

    // Any mix of letters, digits, '-' and '.' up to 255 characters is accepted. Label structure is
    // not checked, so "a..b" or "-" pass.
    if (StringUtils.isEmpty(hostname) || hostname.length() > 255) {
      return false;
    }

    Matcher matcher = PERMISSIVE_DOMAIN_NAME_PATTERN.matcher(hostname);

    return matcher.matches();
  }

}
