/*
 * Combines standard X509 trust managers and accepts a chain as soon as any one of them does. The
 * first manager comes from the JRE default store in the constructor; more come from trust-store
 * files. When all of them reject a server chain, processServerTrustedException collects host names
 * from the leaf certificate and passes the first trusted one to CustomTrustManagerUtils, which
 * then decides. Otherwise the first failure is thrown. Host trust lives in CertificateUtils'
 * static state, so every instance shares it.
 */
package com.calnemex.common.ssl;

import com.calnemex.common.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trusts what the JRE's default trust store or any trust store added with addX509TrustManager trusts; a server chain
 * that none of them trusts is accepted only for a trusted host (see CertificateUtils).
 */
public class CustomX509TrustManager implements X509TrustManager {
	private static final Logger logger = LoggerFactory.getLogger(CustomX509TrustManager.class);

	/**
	 * Copy-on-write, so stores can be added while handshakes iterate the list. The JRE default
	 * manager always stays first.
	 */
	private final List<X509TrustManager> fTrustManagers = new CopyOnWriteArrayList<>();

	public CustomX509TrustManager() throws Exception {
		fTrustManagers.add(getX509TrustManager(null));
	}

	/**
	 * Returns the first X509TrustManager of a factory for pStore, where null means the default
	 * store. The exception covers a factory that offers none.
	 */
	private static X509TrustManager getX509TrustManager(KeyStore pStore) throws Exception {
		for (TrustManager manager : CertificateUtils.createX509TrustmanagerFactory(pStore).getTrustManagers()) {
			if (manager instanceof X509TrustManager)
				return (X509TrustManager) manager;
		}
		throw new Exception("no X509TrustManager found");
	}

	public void addX509TrustManager(String pStorePath) {
		// Path-string form; a missing file is only logged by the File overload.
		addX509TrustManager(new File(pStorePath));
	}

	/** adds the certificates of a .jks, .p12 or .pfx trust store (password: javax.net.ssl.trustStorePassword) */
	public void addX509TrustManager(File pStore) {
		if (!pStore.isFile()) {
			logger.warn(new StringBuilder("trust-store file not found: '").append(pStore.getAbsolutePath()).append("'").toString());
			return;
		}
		String ext = StringUtils.getFileExtension(pStore.getName()).toLowerCase();
		// Chooses the type from the extension: jks gives JKS, p12 and pfx give PKCS12, and
		// anything else gives KeyStore.getDefaultType().
		String type = ext.equals("jks") ? "JKS" : ext.equals("p12") || ext.equals("pfx") ? "PKCS12" : KeyStore.getDefaultType();
		String password = System.getProperty("javax.net.ssl.trustStorePassword");
		try (InputStream in = new FileInputStream(pStore)) {
			KeyStore store = KeyStore.getInstance(type);
			// With no trustStorePassword property, the store is loaded with a null password.
			store.load(in, password != null ? password.toCharArray() : null);
			fTrustManagers.add(getX509TrustManager(store));
			logger.info(new StringBuilder("added trust-store: '").append(pStore.getAbsolutePath()).append("'").toString());
		} catch (Exception e) {
			logger.error(new StringBuilder("failed to load trust-store: '").append(pStore.getAbsolutePath()).append("', reason = ")
					.append(StringUtils.extractMessage(e)).toString(), e);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] pChain, String pAuthType) throws CertificateException {
		// Managers are tried in list order and the first success returns. Only the first failure
		// is kept and thrown.
		CertificateException failure = null;
		for (X509TrustManager manager : fTrustManagers) {
			try {
				manager.checkClientTrusted(pChain, pAuthType);
				return;
			} catch (CertificateException e) {
				failure = failure != null ? failure : e;
			}
		}
		throw failure;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] pChain, String pAuthType) throws CertificateException {
		CertificateException failure = null;
		for (X509TrustManager manager : fTrustManagers) {
			try {
				manager.checkServerTrusted(pChain, pAuthType);
				return;
			} catch (CertificateException e) {
				failure = failure != null ? failure : e;
			}
		}
		// A server chain that no store trusts gets the trusted-host fallback instead of an
		// immediate throw; client chains never get it.
		processServerTrustedException(pChain, failure);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The accepted issuers of all managers are concatenated; duplicates across stores are
		// kept.
		List<X509Certificate> issuers = new ArrayList<>();
		for (X509TrustManager manager : fTrustManagers)
			issuers.addAll(List.of(manager.getAcceptedIssuers()));
		return issuers.toArray(new X509Certificate[0]);
	}

	/**
	 * Accepts a chain that failed the trust stores when a host name of its certificate (subject alternative names,
	 * common name) is a trusted host and the certificate passes the trusted-host rules; else rethrows.
	 */
	public static void processServerTrustedException(X509Certificate[] pChain, Exception pException) throws CertificateException {
		// Only the leaf, pChain[0], is examined. A null or empty chain goes straight to the
		// rethrow.
		if (pChain != null && pChain.length > 0) {
			for (String host : getHostNames(pChain[0])) {
				// The first trusted name decides. processTrustedHostCertificite can still throw to
				// reject the certificate, as the pinning test shows.
				if (CertificateUtils.isTrustedHost(host)) {
					CustomTrustManagerUtils.processTrustedHostCertificite(pChain[0], host);
					return;
				}
			}
		}
		// Any other exception type is wrapped, so callers only ever see a CertificateException.
		throw pException instanceof CertificateException ? (CertificateException) pException : new CertificateException(pException);
	}

	private static Set<String> getHostNames(X509Certificate pCert) {
		// Alternative names come first and the common name last. The LinkedHashSet keeps that
		// order and drops repeats, so processServerTrustedException tries names in that order.
		Set<String> names = new LinkedHashSet<>();
		try {
			if (pCert.getSubjectAlternativeNames() != null) {
				for (List<?> name : pCert.getSubjectAlternativeNames()) {
					if (name.get(0).equals(2) || name.get(0).equals(7)) // DNS name, IP address
						names.add(name.get(1).toString());
				}
			}
			for (Rdn rdn : new LdapName(pCert.getSubjectX500Principal().getName()).getRdns()) {
				if (rdn.getType().equalsIgnoreCase("CN"))
					names.add(rdn.getValue().toString());
			}
		} catch (Exception e) {
			// A parse failure is logged, and the names found so far, possibly none, are returned.
			logger.warn("failed to read the host names of a certificate, reason = " + StringUtils.extractMessage(e));
		}
		return names;
	}
}
