/*
 * Tests the local-address and proxy helpers of NetUtils. Address checks run in this JVM. Proxy
 * lookup from the java proxy properties runs inside withProperties, which sets system properties
 * for one block and restores them afterwards. The omx settings are tested in a child JVM started
 * through UtilTest.java; it runs this class's main, which prints one line per URI. The last test
 * uses one loopback HttpServer as both proxy and origin, to see which credentials header each
 * request carries.
 */
package com.calnemex.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class NetUtilsTest {

	/** For the child JVM: prints the proxy that NetUtils.getProxyInfo gives each URI. */
	public static void main(String[] pArgs) {
		for (String uri : pArgs) {
			ProxyInfo p = NetUtils.getProxyInfo(uri);
			System.out.println(uri + " -> " + (p == null ? "direct"
					: p.getProxyHost() + ":" + p.getProxyPort() + " " + p.getProxyDomain() + "\\" + p.getProxyUser() + " " + p.getProxyPassword()));
		}
	}

	/** Sets the system properties while pRun runs, then puts back the old values. */
	static void withProperties(Map<String, String> pProperties, Runnable pRun) {
		Map<String, String> old = new HashMap<>();
		// setProperty and clearProperty return the previous value, so old maps each key to what it
		// held before, or null if it was unset. A null value in pProperties clears the key instead
		// of setting it.
		pProperties.forEach((k, v) -> old.put(k, v == null ? System.clearProperty(k) : System.setProperty(k, v)));
		try {
			pRun.run();
		} finally {
			old.forEach((k, v) -> {
				// This runs in finally, so the properties are restored even if an assertion in
				// pRun fails; keys that were unset before are cleared again.
				if (v == null) System.clearProperty(k);
				else System.setProperty(k, v);
			});
		}
	}

	/**
	 * Calls getProxyFromSystem directly, while main goes through getProxyInfo.
	 */
	static ProxyInfo system(String pUri) {
		return NetUtils.getProxyFromSystem(URI.create(pUri));
	}

	@Test
	void localAddresses() throws Exception {
		// The accepted loopback forms include a port suffix, IPv6 with and without brackets, the
		// fully expanded ::1, the IPv4-mapped loopback, and the host/address form.
		for (String local : List.of("localhost:8080", "127.0.0.1:80", "::1", "[::1]", "0:0:0:0:0:0:0:1", "::ffff:127.0.0.1", "host/127.0.0.1")) {
			assertTrue(NetUtils.isLocalHostType(local), local);
		}
		// These are rejected: another IPv6 address, a private IPv4 address, text after the closing
		// bracket, and the empty string.
		for (String other : List.of("::2", "10.1.2.3", "[::1]x", "")) {
			assertFalse(NetUtils.isLocalHostType(other), other);
		}
		assertTrue(NetUtils.isLocallyBoundIpAddress("::1"));
		assertFalse(NetUtils.isLocalAddress("*.example.org"));
		assertFalse(NetUtils.isLocallyBoundIpAddress("203.0.113.254"));
		// the interface addresses (IPv6 ones in their expanded form and as InetAddress writes them), with or without an IPv4 port
		List<String> ip4 = new ArrayList<>(NetUtils.getSiteLocalIPV4AddressList());
		ip4.addAll(NetUtils.getNonSiteLocalIPV4AddressList());
		for (String ip : ip4) {
			assertTrue(NetUtils.isLocalAddress(ip + ":443") && NetUtils.isLocallyBoundIpAddress(ip), ip);
		}
		List<String> ip6 = new ArrayList<>(NetUtils.getSiteLocalIPV6AddressList());
		ip6.addAll(NetUtils.getNonSiteLocalIPV6AddressList());
		for (String ip : ip6) {
			assertTrue(NetUtils.isLocalAddress(ip) && NetUtils.isLocallyBoundIpAddress(ip)
					&& NetUtils.isLocallyBoundIpAddress(InetAddress.getByName(ip).getHostAddress()), ip);
		}
		// The brackets and the %lo zone id are removed, then ::1 is expanded to eight four-digit
		// groups.
		assertEquals("0000:0000:0000:0000:0000:0000:0000:0001", NetUtils.getExpandedIPv6Address("[::1%lo]"));
		// The lenient IPv6 check accepts an IPv4-mapped tail but not just two groups; the IPv4
		// check rejects an octet of 256.
		assertTrue(NetUtils.isIp6TypeAddressLenient("::ffff:10.0.0.1") && !NetUtils.isIp6TypeAddressLenient("1:2"));
		assertTrue(NetUtils.isIp4TypeAddress("255.0.0.1") && !NetUtils.isIp4TypeAddress("256.0.0.1"));
	}

	/** Wildcard non-proxy hosts and DOMAIN\\user from the java proxy properties. */
	@Test
	void systemProxy() {
		// Map.of rejects null values, so the keys to clear (port, https proxy host, SOCKS host)
		// are added afterwards as nulls. Clearing them keeps the machine's own settings out of the
		// results.
		Map<String, String> props = new HashMap<>(Map.of("http.proxyHost", "proxy.test", "http.proxyUser", "CORP\\jo", "http.proxyPassword", "pw",
				"http.nonProxyHosts", "*.corp.example|<local>|build?.lan"));
		for (String key : List.of("http.proxyPort", "https.proxyHost", "socksProxyHost")) {
			props.put(key, null);
		}
		withProperties(props, () -> {
			ProxyInfo p = system("http://www.example.org/x");
			// With no http.proxyPort, the port comes back as 80. CORP\jo is split at the backslash
			// into domain CORP and user jo.
			assertEquals(List.of("proxy.test", 80, "CORP", "jo", "pw"),
					List.of(p.getProxyHost(), p.getProxyPort(), p.getProxyDomain(), p.getProxyUser(), p.getProxyPassword()));
			// These go direct. The *.corp.example wildcard matches without regard to case. <local>
			// covers localhost and 127.0.0.1. The ? in build?.lan stands for one character. https
			// goes direct because https.proxyHost was cleared.
			for (String direct : List.of("http://BUILD.Corp.Example/x", "http://localhost:8080/", "http://127.0.0.1/", "http://build7.lan/",
					"https://www.example.org/")) {
				assertNull(system(direct), direct);
			}
			// These go through the proxy: *.corp.example does not match corp.example itself,
			// build?.lan does not match two characters, and a URI without a host still gets the
			// proxy.
			for (String proxied : List.of("http://corp.example/", "http://build77.lan/", "http:/no-host")) {
				assertNotNull(system(proxied), proxied);
			}
		});
		// The second run sets a port and a user without a backslash, so no domain is set. Map.of
		// is safe here because neither value is null.
		props.putAll(Map.of("http.proxyUser", "jo", "http.proxyPort", "3128"));
		withProperties(props, () -> {
			ProxyInfo p = system("http://www.example.org/x");
			assertEquals(3128, p.getProxyPort());
			assertFalse(p.isProxyDomainSet());
			assertEquals("jo", p.getProxyUser());
		});
	}

	/** As callers get it: getProxyInfo with -Domx.nonProxyHosts and -Domx.fallbackSystemProxy, read once per JVM. */
	@Test
	void omxProxySettings() throws Exception {
		// Each -D option becomes a system property of the child from its start. The class name
		// runs main with the three URIs as its arguments.
		UtilTest.Run run = UtilTest.java("-Domx.nonProxyHosts=*.corp.example|<local>", "-Domx.fallbackSystemProxy=true", "-Dhttp.proxyHost=proxy.test",
				"-Dhttp.proxyPort=3128", "-Dhttp.proxyUser=CORP\\jo", "-Dhttp.proxyPassword=pw", NetUtilsTest.class.getName(),
				"http://build.corp.example/", "http://localhost/", "http://www.example.org/");
		// If the exit code is not zero, the child's output becomes the failure message.
		assertEquals(0, run.code(), run.out());
		for (String line : List.of("http://build.corp.example/ -> direct", "http://localhost/ -> direct",
				"http://www.example.org/ -> proxy.test:3128 CORP\\jo pw")) {
			// The line separator is appended so an expected line cannot match the start of a
			// longer line.
			assertTrue(run.out().contains(line + System.lineSeparator()), run.out());
		}
		// without omx.fallbackSystemProxy the java proxy properties are not used
		run = UtilTest.java("-Dhttp.proxyHost=proxy.test", NetUtilsTest.class.getName(), "http://www.example.org/");
		assertTrue(run.out().contains("http://www.example.org/ -> direct" + System.lineSeparator()), run.out());
	}

	/** The user and password of createProxy answer that proxy's request, not a server's. */
	@Test
	void proxyCredentialsGoToTheProxyOnly() throws Exception {
		// Binding to loopback with port 0 takes a free port, which is read back from the server
		// address below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// as a proxy for the absolute URIs, else as the server itself
			boolean proxied = exchange.getRequestURI().isAbsolute();
			String given = exchange.getRequestHeaders().getFirst(proxied ? "Proxy-Authorization" : "Authorization");
			exchange.getResponseHeaders().add(proxied ? "Proxy-Authenticate" : "WWW-Authenticate", "Basic realm=\"test\"");
			// Without a credentials header the reply is 407 as a proxy or 401 as a server, each
			// with its challenge, so HttpURLConnection asks the default Authenticator and retries.
			// A request that carries the header gets 200.
			exchange.sendResponseHeaders(given != null ? 200 : proxied ? 407 : 401, -1);
			exchange.close();
		});
		server.start();
		try {
			int port = server.getAddress().getPort();
			Proxy proxy = NetUtils.createProxy("127.0.0.1", port, "jo", "pw");
			// origin.invalid is in the reserved .invalid domain, so only the proxy can answer. The
			// 200 therefore shows that Proxy-Authorization was sent.
			HttpURLConnection viaProxy = (HttpURLConnection) new URL("http://origin.invalid/").openConnection(proxy);
			assertEquals(200, viaProxy.getResponseCode());
			HttpURLConnection direct = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
			// The proxy's user and password must not answer the server's WWW-Authenticate
			// challenge, so this request stays at 401.
			assertEquals(401, direct.getResponseCode());
		} finally {
			// The default Authenticator is JVM-wide, so it is reset here to keep credentials from
			// this test out of later tests.
			Authenticator.setDefault(null);
			server.stop(0);
		}
	}
}
