/*
 * Keeps the trust state of the custom SSL handling in three static concurrent collections shared
 * across the JVM: permanently trusted hosts, session-trusted hosts and a certificate per host.
 * Every host key goes through key, trimmed and lower-cased, so lookups ignore case and surrounding
 * spaces. Certificate files load into both the trusted set and the certificate map, while
 * addCertificateTrustedHost fills the session set. isTrustedHost checks exact entries first, then
 * wildcard patterns. The other helpers read allowances from system properties and give minimum key
 * lengths and protocol names.
 */
package com.calnemex.common.ssl;

import com.calnemex.common.util.StringMatcher;
import com.calnemex.common.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.interfaces.DHKey;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate helpers of the custom SSL trust management: trusted hosts (host names, may hold a <code>*</code>
 * wildcard), hosts trusted for this session, the host certificates saved as <code>&lt;host&gt;.crt</code> in the
 * certificates path, and the key length and expiry rules.
 */
public class CertificateUtils {
	private static final Logger logger = LoggerFactory.getLogger(CertificateUtils.class);

	/**
	 * Permanently trusted names and wildcard patterns, from addTrustedHosts and certificate files.
	 * The concurrent key set lets threads add and read without locks.
	 */
	private static final Set<String> fTrustedHosts = ConcurrentHashMap.newKeySet();
	/**
	 * Hosts trusted only while this JVM runs; nothing here writes this set to disk.
	 */
	private static final Set<String> fSessionTrustedHosts = ConcurrentHashMap.newKeySet();
	/**
	 * One certificate per host key, from .crt files or addCertificateTrustedHost. A later put for
	 * the same host replaces the earlier one.
	 */
	private static final Map<String, X509Certificate> fHostCertificates = new ConcurrentHashMap<>();

	private CertificateUtils() {
	}

	/**
	 * Trims, then lower-cases: " A.Test " becomes "a.test". A null name throws here.
	 */
	private static String key(String pHostName) {
		return pHostName.trim().toLowerCase();
	}

	public static boolean isTrustedHost(String pHostName) {
		if (StringUtils.isEmpty(pHostName))
			return false;
		String host = key(pHostName);
		// Exact matches in either set return first. Session entries are only ever matched exactly,
		// never as patterns.
		if (fTrustedHosts.contains(host) || fSessionTrustedHosts.contains(host))
			return true;
		for (String trusted : fTrustedHosts) {
			// Only entries holding '*' are treated as patterns. As SslTest shows, *.wild.test
			// matches x.wild.test but not wild.test.
			if (trusted.contains("*") && new StringMatcher(trusted, true, false).match(host))
				return true;
		}
		return false;
	}

	public static void addTrustedHosts(String pHosts) {
		if (StringUtils.isEmpty(pHosts))
			return;
		// The list is comma-separated and each part goes through key. Blank parts, such as from
		// ",,", are skipped.
		for (String host : pHosts.split(",")) {
			if (!host.isBlank())
				fTrustedHosts.add(key(host));
		}
	}

	/** trusts the host of each <code>&lt;host&gt;.crt</code> file in the path, with its certificate */
	public static void addTrustedHostsFromCertificatesPath(String pPath) {
		// A null or empty path, or one listFiles cannot list (not a directory, or an I/O error),
		// returns without change.
		File[] files = StringUtils.isEmpty(pPath) ? null : new File(pPath).listFiles();
		if (files == null)
			return;
		for (File file : files) {
			String name = file.getName();
			// The suffix check ignores case, so FOO.CRT counts.
			if (!file.isFile() || !name.toLowerCase().endsWith(".crt"))
				continue;
			try (InputStream in = new FileInputStream(file)) {
				X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
				// Drops the four characters of ".crt" and maps '#' back to '*', since file names
				// hold '#' for '*': "#.pin.test.crt" becomes the pattern "*.pin.test".
				String host = key(name.substring(0, name.length() - 4).replace('#', '*'));
				fTrustedHosts.add(host);
				fHostCertificates.put(host, cert);
			} catch (Exception e) {
				logger.warn(new StringBuilder("failed to load certificate file: '").append(file.getAbsolutePath()).append("', reason = ")
						.append(StringUtils.extractMessage(e)).toString());
			}
		}
	}

	/**
	 * The install path loads first and the user path second. For the same host, the user's
	 * certificate overwrites the installed one in the map.
	 */
	public static void loadTrustedHosts(String pCertificatesPath, File pInstallCertificatesPath) {
		if (pInstallCertificatesPath != null)
			addTrustedHostsFromCertificatesPath(pInstallCertificatesPath.getAbsolutePath());
		addTrustedHostsFromCertificatesPath(pCertificatesPath);
	}

	public static boolean isSessionTrustedHost(String pHostName) {
		return !StringUtils.isEmpty(pHostName) && fSessionTrustedHosts.contains(key(pHostName));
	}

	public static X509Certificate getTrustedHostCertificate(String pHostName) {
		return StringUtils.isEmpty(pHostName) ? null : fHostCertificates.get(key(pHostName));
	}

	/** registers the certificate of the host and trusts the host for this session */
	public static void addCertificateTrustedHost(String pHostName, X509Certificate pCert) {
		// The host joins the session set, not the permanent one, so afterwards
		// isSessionTrustedHost is true and the certificate can be looked up.
		String host = key(pHostName);
		fHostCertificates.put(host, pCert);
		fSessionTrustedHosts.add(host);
	}

	public static void addLocalHostAsSessionTrusted(X509Certificate pCert) {
		for (String host : new String[] { "localhost", "127.0.0.1" }) {
			if (pCert != null)
				addCertificateTrustedHost(host, pCert);
			else
				fSessionTrustedHosts.add(host);
		}
	}

	public static String replaceWildWithPound(String pHostName) {
		// Gives the file-name form of a wildcard host, "*.pin.test" as "#.pin.test", which
		// addTrustedHostsFromCertificatesPath turns back.
		return pHostName == null ? null : pHostName.replace('*', '#');
	}

	public static File getRemainCertificatesPath() {
		String path = System.getProperty("ssl.certificates.path");
		// A non-empty ssl.certificates.path property wins; otherwise .remain/certificates under
		// user.home is used.
		return !StringUtils.isEmpty(path) ? new File(path) : new File(System.getProperty("user.home"), ".remain/certificates");
	}

	/**
	 * Failures are logged and reported as false rather than thrown.
	 */
	public static boolean writePemFile(X509Certificate pCert, String pDescription, String pFileName) {
		try {
			new PemFile(pCert, pDescription).write(pFileName);
			return true;
		} catch (Exception e) {
			logger.error(new StringBuilder("failed to write PEM file: '").append(pFileName).append("', reason = ")
					.append(StringUtils.extractMessage(e)).toString());
			return false;
		}
	}

	public static String getCertificateIssuerDN(X509Certificate pCert) {
		return pCert.getIssuerX500Principal().getName();
	}

	public static boolean isSelfSigned(X509Certificate pCert) {
		// Needs both an issuer equal to the subject and a signature that verifies with the
		// certificate's own key; any verify failure gives false.
		if (!pCert.getSubjectX500Principal().equals(pCert.getIssuerX500Principal()))
			return false;
		try {
			pCert.verify(pCert.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isExpiredCertificate(X509Certificate pCert) {
		// A notAfter before the current time means expired.
		return pCert.getNotAfter().before(new Date());
	}

	public static boolean isAllowExpiredCertificate() {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case, and
		// false when unset. It is read anew on each call.
		return Boolean.getBoolean("ssl.allow.expired.certificate");
	}

	public static boolean isAllowWeakCertificateKeyLength() {
		return Boolean.getBoolean("ssl.allow.weak.certificate.key.length");
	}

	public static String getPublicKeyAlgorithmName(PublicKey pKey) {
		return pKey.getAlgorithm();
	}

	/** the key length in bits; 0 when unknown for the key's type */
	public static int getPublicKeyLength(PublicKey pKey) {
		// RSA uses the modulus bit count, DSA and DH the prime p, and EC the order of the curve's
		// group; a 2048-bit RSA modulus gives 2048. A DSA key without params falls through to 0.
		if (pKey instanceof RSAKey)
			return ((RSAKey) pKey).getModulus().bitLength();
		if (pKey instanceof DSAKey && ((DSAKey) pKey).getParams() != null)
			return ((DSAKey) pKey).getParams().getP().bitLength();
		if (pKey instanceof ECKey)
			return ((ECKey) pKey).getParams().getOrder().bitLength();
		if (pKey instanceof DHKey)
			return ((DHKey) pKey).getParams().getP().bitLength();
		return 0;
	}

	public static int getMinimumAsymmetricKeyLength(String pAlgorithm) {
		// String.valueOf turns null into "null", which ends at the default 0. Names are
		// upper-cased first, so "ec" gives 224.
		switch (String.valueOf(pAlgorithm).toUpperCase()) {
		case "RSA":
		case "RSASSA-PSS":
		case "DSA":
		case "DH":
		case "DIFFIEHELLMAN":
			return 2048;
		case "EC":
		case "ECDSA":
			return 224;
		default:
			return 0;
		}
	}

	public static String getDefaultSSLContextProtocol() {
		return "TLS";
	}

	public static String[] getSupportedSSLProtocols() {
		// A new array on each call, newest protocol first.
		return new String[] { "TLSv1.3", "TLSv1.2" };
	}

	/** a trust manager factory for the key store, or for the JRE's default trust store when it is null */
	public static TrustManagerFactory createX509TrustmanagerFactory(KeyStore pKeyStore) throws NoSuchAlgorithmException, KeyStoreException {
		// getDefaultAlgorithm is the JRE's configured trust algorithm, and init with null uses the
		// JRE's default trust store.
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(pKeyStore);
		return factory;
	}
}
