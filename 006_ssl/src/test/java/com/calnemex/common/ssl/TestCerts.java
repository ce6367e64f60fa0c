/*
 * Builds RSA key pairs and self-signed X.509 certificates for the SSL tests. keys gives a pair of
 * the requested bit size. cert then uses that same pair both as the certificate's public key and
 * to sign it, with the issuer equal to the subject CN name.
 */
package com.calnemex.common.ssl;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** RSA keys and self-signed certificates for the tests. */
public class TestCerts {

	public static KeyPair keys(int pBits) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(pBits);
		return generator.generateKeyPair();
	}

	/** a self-signed certificate for the host (common name and DNS name) that ends pDays days from now */
	public static X509Certificate cert(String pHost, KeyPair pKeys, int pDays) throws Exception {
		long now = System.currentTimeMillis(), day = 86400000L;
		X500Name name = new X500Name("CN=" + pHost);
		// Validity runs from ten days before now to pDays days after it, so a negative pDays gives
		// an already expired certificate. The current millisecond time is the serial number, so
		// two certificates made in the same millisecond share one.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 10 * day),
				new Date(now + pDays * day), name, pKeys.getPublic());
		// The host is also added as a non-critical DNS subject alternative name, so hostname
		// checks that look only at SANs still match.
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, pHost)));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pKeys.getPrivate())));
	}
}
