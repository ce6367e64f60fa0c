/*
 * Tests the SSL helpers with certificates and keys made on the fly by TestCerts. It covers PEM
 * round trips, key files from JreKeyGenBin, the trusted-host fallback of CustomX509TrustManager,
 * pinning of saved certificates and the expiry and key-length allowances. Trust state in
 * CertificateUtils is static, so hosts added in one test remain for the next; each test uses its
 * own host names to keep them apart. ssl.certificates.path points at the temp directory before any
 * test, so certificates the fallback saves land where the tests read them.
 */
package com.calnemex.common.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslTest {
	@TempDir
	static Path fDir;
	/**
	 * One 2048-bit pair shared by the tests; 2048 meets the RSA minimum in CertificateUtils.
	 */
	static KeyPair fKeys;

	@BeforeAll
	static void setUp() throws Exception {
		System.setProperty("ssl.certificates.path", fDir.toString());
		fKeys = TestCerts.keys(2048);
	}

	@Test
	void pemFileReadsBack() throws Exception {
		X509Certificate cert = TestCerts.cert("pem.test", fKeys, 30);
		// The pem subdirectory does not exist yet, so this relies on write creating it.
		new PemFile(cert, "CERTIFICATE").write(fDir.resolve("pem/c.crt").toFile());
		try (FileInputStream in = new FileInputStream(fDir.resolve("pem/c.crt").toFile())) {
			// Equal certificates mean the PEM file decodes back to the same certificate.
			assertEquals(cert, CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		new PemFile(fKeys.getPrivate(), "PRIVATE KEY").write(fDir.resolve("pem/k.pem").toString());
		try (PemReader reader = new PemReader(new FileReader(fDir.resolve("pem/k.pem").toFile()))) {
			PemObject pem = reader.readPemObject();
			assertEquals("PRIVATE KEY", pem.getType());
			// The PKCS8 content, decoded by an RSA KeyFactory, must equal the original private
			// key.
			assertEquals(fKeys.getPrivate(), KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem.getContent())));
		}
	}

	@Test
	void createKeysWritesAKeyPairThatKeyFactoryLoads() throws Exception {
		Path out = fDir.resolve("id_ec");
		// The private key goes to the given path and the public key to that path plus ".pub".
		// Signing with one and verifying with the other proves they form a pair.
		JreKeyGenBin.createKeys("EC", 256, out.toString());
		KeyFactory factory = KeyFactory.getInstance("EC");
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(out))));
		signature.update(new byte[] { 1, 2, 3 });
		byte[] signed = signature.sign();
		signature.initVerify(factory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(Path.of(out + ".pub")))));
		signature.update(new byte[] { 1, 2, 3 });
		assertTrue(signature.verify(signed));
	}

	@Test
	void trustedHostsAndSessionTrust() throws Exception {
		// Spaces around entries are trimmed and matching ignores case. The pattern matches a
		// subdomain but not the bare domain.
		CertificateUtils.addTrustedHosts(" a.test, *.wild.test");
		assertTrue(CertificateUtils.isTrustedHost("A.test"));
		assertTrue(CertificateUtils.isTrustedHost("x.wild.test"));
		assertFalse(CertificateUtils.isTrustedHost("wild.test"));
		assertFalse(CertificateUtils.isTrustedHost("b.test"));

		CustomX509TrustManager manager = new CustomX509TrustManager();
		// b.test is not trusted and no store accepts this test certificate, so the check throws
		// and no file is saved.
		assertThrows(CertificateException.class, () -> manager.checkServerTrusted(new X509Certificate[] { TestCerts.cert("b.test", fKeys, 30) }, "RSA"));
		assertFalse(Files.exists(fDir.resolve("b.test.crt")));

		// a trusted host's certificate is taken, trusted for the session and saved, '*' as '#'
		X509Certificate wild = TestCerts.cert("*.wild.test", fKeys, 30);
		// The leaf's common name *.wild.test is a trusted entry, so the fallback accepts it, adds
		// it to the session set and writes #.wild.test.crt into the certificates path.
		manager.checkServerTrusted(new X509Certificate[] { wild }, "RSA");
		assertTrue(CertificateUtils.isSessionTrustedHost("*.wild.test"));
		assertEquals(wild, CertificateUtils.getTrustedHostCertificate("*.wild.test"));
		try (FileInputStream in = new FileInputStream(fDir.resolve("#.wild.test.crt").toFile())) {
			assertEquals(wild, CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		// once session trusted, a host's later certificates are not checked again
		CustomTrustManagerUtils.processTrustedHostCertificite(TestCerts.cert("*.wild.test", TestCerts.keys(1024), -1), "*.wild.test");
	}

	@Test
	void savedCertificateIsPinned() throws Exception {
		Path dir = Files.createDirectory(fDir.resolve("saved"));
		X509Certificate pinned = TestCerts.cert("*.pin.test", fKeys, 30);
		// Written under the '#' name so that loading maps it back to *.pin.test.
		assertTrue(CertificateUtils.writePemFile(pinned, "CERTIFICATE", dir.resolve(CertificateUtils.replaceWildWithPound("*.pin.test") + ".crt").toString()));
		CertificateUtils.addTrustedHostsFromCertificatesPath(dir.toString());
		assertTrue(CertificateUtils.isTrustedHost("a.pin.test"));
		// Loaded hosts get permanent trust, not session trust, and the certificate map holds the
		// saved certificate.
		assertFalse(CertificateUtils.isSessionTrustedHost("*.pin.test"));
		assertEquals(pinned, CertificateUtils.getTrustedHostCertificate("*.pin.test"));

		// The saved certificate itself passes, but one with another key for the same host is
		// rejected because the saved one is pinned.
		CustomTrustManagerUtils.processTrustedHostCertificite(pinned, "*.pin.test");
		X509Certificate other = TestCerts.cert("*.pin.test", TestCerts.keys(2048), 30);
		assertThrows(CertificateException.class, () -> CustomTrustManagerUtils.processTrustedHostCertificite(other, "*.pin.test"));
	}

	@Test
	void expiredAndWeakKeyCertificatesNeedTheirAllowances() throws Exception {
		// A validity of -1 is what these tests use for an expired certificate. A 1024-bit RSA key
		// is under the 2048 minimum.
		X509Certificate expired = TestCerts.cert("old.test", fKeys, -1);
		X509Certificate weak = TestCerts.cert("weak.test", TestCerts.keys(1024), 30);
		// Without the allowance properties, both checks throw.
		assertThrows(CertificateException.class, () -> CustomTrustManagerUtils.isValidCertificate("old.test", expired, null, null));
		assertThrows(CertificateException.class, () -> CustomTrustManagerUtils.isValidCertificate("weak.test", weak, null, null));
		// The allowances are read on each call, so setting them takes effect at once. They are
		// cleared in finally so other tests keep the strict rules.
		System.setProperty("ssl.allow.expired.certificate", "true");
		System.setProperty("ssl.allow.weak.certificate.key.length", "true");
		try {
			CustomTrustManagerUtils.isValidCertificate("old.test", expired, null, null);
			CustomTrustManagerUtils.isValidCertificate("weak.test", weak, null, null);
			// a trusted host with no saved certificate never takes an expired one
			CertificateUtils.addTrustedHosts("*.old.test");
			// Even with expiry allowed, a wildcard host with no saved certificate rejects an
			// expired certificate.
			assertThrows(CertificateException.class,
					() -> CustomTrustManagerUtils.processTrustedHostCertificite(TestCerts.cert("*.old.test", fKeys, -1), "*.old.test"));
		} finally {
			System.clearProperty("ssl.allow.expired.certificate");
			System.clearProperty("ssl.allow.weak.certificate.key.length");
		}
	}
}
