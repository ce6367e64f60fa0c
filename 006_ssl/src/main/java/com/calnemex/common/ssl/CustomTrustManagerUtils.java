/*
 * Sets up a custom X509 trust manager once per JVM and installs it as the default SSL context and
 * HttpsURLConnection socket factory. It also installs a hostname verifier that accepts only hosts
 * CertificateUtils lists as trusted. getCustomTrustManagerInstance and both
 * updateCustomTrustManager forms lead into configureCustomTrustManager, which initializes on first
 * use and then adds extra trusted hosts, trust stores and a certificates directory. Changes to the
 * shared static state run under customTrustMgrSync. isValidCertificate and
 * processTrustedHostCertificite check a server certificate against a pinned key, issuer, minimum
 * key size and expiry, and saveCertificate writes an accepted certificate to a PEM .crt file.
 */
package com.calnemex.common.ssl;

import com.calnemex.common.util.NetUtils;
import com.calnemex.common.util.StringUtils;
import com.calnemex.common.util.Validate;

import java.io.File;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.MessageFormat;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomTrustManagerUtils {
    private static final Logger logger = LoggerFactory.getLogger(CustomTrustManagerUtils.class);

    /**
     * Written only at the end of setupForCustomizedTrustedHosts; volatile so the unlocked
     * early-return check there sees a finished setup.
     */
    private static volatile boolean isCustomTrustManagerSetup = false; // one time initialization of custom SSL certificate trust-managers
    /**
     * Assigned only during first setup; later updates add trust stores to this same instance
     * rather than replacing it.
     */
    private static CustomX509TrustManager customX509TrustManager = null;
    private static final Object customTrustMgrSync = new Object();
    /**
     * Kept so its socket factory can also be handed to HttpsURLConnection after the context
     * becomes the JVM default.
     */
    private static SSLContext defaultSslContext = null;

    public static boolean isCustomTrustManagerSetup() {
        synchronized (customTrustMgrSync) {
            return isCustomTrustManagerSetup;
        }
    }

    /**
     * The first call runs full initialization with no extra stores, hosts or paths, so the
     * returned manager already holds the configured certificates directory's stores and is
     * installed as default.
     */
    public static X509TrustManager getCustomTrustManagerInstance() {
        X509TrustManager rc = null;
        synchronized (customTrustMgrSync) {
            if (customX509TrustManager == null)
                configureCustomTrustManager(null, null, null, false);
            rc = customX509TrustManager;
        }
        return rc;
    }

    /**
     * Holds the lock for the whole update, so concurrent updates apply one after another; the
     * nested lock in setupForCustomizedTrustedHosts is re-entered by the same thread.
     */
    private static void configureCustomTrustManager(String additionalTrustStorePath, String additionalTrustedHosts, String additionalCertificatesPath,
            boolean isOverrideDefaultCertPath) {
        synchronized (customTrustMgrSync) {
            logger.info(new StringBuilder("update SSL trust manager;").append(" trust-store-file: ")
                    .append(!StringUtils.isEmpty(additionalTrustStorePath) ? additionalTrustStorePath : "*notset")
                    .append(", trusted-hosts: ")
                    .append(!StringUtils.isEmpty(additionalTrustedHosts) ? additionalTrustedHosts : "*notset")
                    .append(", certificates-path: ")
                    .append(!StringUtils.isEmpty(additionalCertificatesPath) ? additionalCertificatesPath : "*notset")
                    .append(", override-cert-path: ").append(isOverrideDefaultCertPath).toString());

            // if custom certificate path is an override, set property for use by certificate utilities
            if (!StringUtils.isEmpty(additionalCertificatesPath) && isOverrideDefaultCertPath) {
                System.setProperty("ssl.certificates.path", additionalCertificatesPath);
            }

            // An additional, non-override certificates path is scanned for trusted hosts only by
            // the call that performs first initialization. Example: getCustomTrustManagerInstance
            // initializes with nulls, then updateCustomTrustManager(null, null, "/certs", false)
            // finds isAlreadyInitialized true and skips the scan.
            boolean isAlreadyInitialized = false;
            if (customX509TrustManager == null) {
                // the first time call to initialize and load system certificates
                setupForCustomizedTrustedHosts();
            } else {
                isAlreadyInitialized = true;
            }

            if (customX509TrustManager != null && !StringUtils.isEmpty(additionalTrustedHosts))
                CertificateUtils.addTrustedHosts(additionalTrustedHosts);

            // Unlike the certificates path, a trust-store file is added on every call that
            // supplies one, whether or not setup had already run.
            if (customX509TrustManager != null && !StringUtils.isEmpty(additionalTrustStorePath))
                customX509TrustManager.addX509TrustManager(additionalTrustStorePath);

            if (customX509TrustManager != null && !StringUtils.isEmpty(additionalCertificatesPath) && !isOverrideDefaultCertPath
                    && !isAlreadyInitialized) {
                CertificateUtils.addTrustedHostsFromCertificatesPath(additionalCertificatesPath);
            }
        }
    }

    // allows additional trust to be added
    public static void updateCustomTrustManager(String additionalTrustStorePath, String additionalTrustedHosts) {
        configureCustomTrustManager(additionalTrustStorePath, additionalTrustedHosts, null, false);
    }

    /**
     * With isOverrideDefaultCertPath true the path is only published as the ssl.certificates.path
     * property and is not scanned for trusted hosts here.
     */
    public static void updateCustomTrustManager(String additionalTrustStorePath, String additionalTrustedHosts, String certificatesPath,
            boolean isOverrideDefaultCertPath) {
        configureCustomTrustManager(additionalTrustStorePath, additionalTrustedHosts, certificatesPath, isOverrideDefaultCertPath);
    }

    /**
     * Stops at the first failed check and throws a CertificateException naming host, issuer and
     * reason; the order is pinned key, minimum key length, issuer, then expiry. A null
     * pinningPublicKey skips pinning and an empty pinningIssuer skips the issuer test; returning
     * normally means the certificate passed.
     */
    public static void isValidCertificate(String hostName, X509Certificate x509Cert, String pinningIssuer, PublicKey pinningPublicKey)
            throws CertificateException
    {

        try {
            String issuerDN = CertificateUtils.getCertificateIssuerDN(x509Cert);
            // check for certificate pinning
            if (pinningPublicKey != null) {
                // Under pinning, a self-signed certificate passes if its signature verifies with
                // the pinned key; any other certificate must carry exactly the pinned public key.
                if (CertificateUtils.isSelfSigned(x509Cert)) {
                    // verify self-signed certificate against pinned certificate
                    // verify the certificate against the servers public key
                    try {
                        x509Cert.verify(pinningPublicKey);
                    } catch (Exception e) {
                        // failed verification
                        String message = MessageFormat.format(
                                "{0} from host: ''{1}'', issuer: ''{2}'', reason = failed to verify server''s certificate signature using the stored certificate''s public key, stored certificate may be outdated.",
                                "Certificate error; validation failed for SSL certificate", hostName, issuerDN);
                        logger.warn(message, e);
                        throw new CertificateException(message);
                    }
                } else {
                    // Certificate needs to match the stored certificate
                    if (!x509Cert.getPublicKey().equals(pinningPublicKey)) {
                        // In these MessageFormat patterns a doubled quote yields one apostrophe,
                        // and {0} receives the shared error prefix given as the first argument.
                        String message = MessageFormat.format(
                                "{0} from host: ''{1}'', issuer: ''{2}'', reason = stored certificate''s public key does not match the host certificate''s public key",
                                "Certificate error; validation failed for SSL certificate", hostName, issuerDN);
                        logger.warn(message);
                        throw new CertificateException(message);
                    }
                }
            }

            // check for minimum key size
            String pkAlgorithm = CertificateUtils.getPublicKeyAlgorithmName(x509Cert.getPublicKey());
            int pkLength = CertificateUtils.getPublicKeyLength(x509Cert.getPublicKey());
            // A short key passes only when CertificateUtils allows weak key lengths; e.g. if the
            // algorithm's minimum were 2048, a 1024-bit key is rejected here.
            if ((pkLength < CertificateUtils.getMinimumAsymmetricKeyLength(pkAlgorithm)) && !CertificateUtils.isAllowWeakCertificateKeyLength()) {
                String message = MessageFormat.format(
                        "{0} from host: ''{1}'', issuer: ''{2}'', reason = the host certificate''s public key length does not match the requirement (>= {3} bits, algorithm = ''{4}'')",
                        "Certificate error; validation failed for SSL certificate", hostName, issuerDN,
                        CertificateUtils.getMinimumAsymmetricKeyLength(pkAlgorithm), pkAlgorithm);
                logger.warn(message);
                throw new CertificateException(message);
            }

            // check for issuer match
            if (!StringUtils.isEmpty(pinningIssuer) && !pinningIssuer.equals(issuerDN)) {
                String message = MessageFormat.format(
                        "{0} from host: ''{1}'', issuer: ''{2}'', reason = host certificate''s issuer does not match the stored certificate''s issuer: ''{3}''",
                        "Certificate error; validation failed for SSL certificate", hostName, issuerDN, pinningIssuer);
                logger.warn(message);
                throw new CertificateException(message);
            }

            // check the expiration
            if (CertificateUtils.isExpiredCertificate(x509Cert) && !CertificateUtils.isAllowExpiredCertificate()) {
                String message = MessageFormat.format(
                        "{0} from host: ''{1}'', issuer: ''{2}'', reason = certificate expired on {3}",
                        "Certificate error; validation failed for SSL certificate", hostName,
                        issuerDN, x509Cert.getNotAfter().toString());
                logger.warn(message);
                throw new CertificateException(message);
            }
        } catch (Exception e) {
            // CertificateExceptions from the checks above pass through unchanged; any other
            // exception becomes a CertificateException whose text carries only the original's
            // extracted message.
            if (e instanceof CertificateException)
                throw (CertificateException) e;
            else {
                String message = MessageFormat.format(
                        "{0} from host: ''{1}'', issuer: ''{2}'', reason = an exception occurred during validation, cause = {3}",
                        "Certificate error; validation failed for SSL certificate", hostName,
                        CertificateUtils.getCertificateIssuerDN(x509Cert), StringUtils.extractMessage(e));
                logger.error(message);
                throw new CertificateException(message);
            }
        }
    }

    /**
     * Creates the custom trust manager, loads .jks, .p12 and .pfx stores from the certificates
     * directory, loads trusted hosts from that directory and from the install location's
     * certificates subfolder, then installs the default context, socket factory and hostname
     * verifier. Errors while creating the manager or installing defaults are logged, and the flag
     * is still set afterwards. loadTrustStores runs outside any try, so its IllegalStateException
     * when no manager exists propagates and leaves the flag unset.
     */
    private static void setupForCustomizedTrustedHosts() {

        // Reads the volatile flag without the lock; callers in this class already hold
        // customTrustMgrSync.
        if (isCustomTrustManagerSetup)
            return;

        logger.info("initializing custom SSL certificate manager");

        TrustManager[] trustManagers = null;

        synchronized (customTrustMgrSync) {
            try {
                customX509TrustManager = new CustomX509TrustManager();
                trustManagers = new TrustManager[] { customX509TrustManager };
            } catch (Throwable t) {
                logger.error(new StringBuilder("failed to create custom SSL certificate trust-manager, reason = ")
                        .append(StringUtils.extractMessage(t)).toString(), t);
            }
        }

        // load any configured stores and certificates
        File certPathFile = CertificateUtils.getRemainCertificatesPath();
        // Must come after construction, since loadTrustStores requires the manager and creates the
        // directory if it is absent.
        CustomTrustManagerUtils.loadTrustStores(certPathFile.getAbsolutePath());

        // dynamically load trusted certificate hosts from certificates directory
        try {
            File instCertPathFile = CustomTrustManagerUtils.getProductInstallLocation();
            // A missing instance.dir is only logged; null is then passed on as the install
            // certificates directory.
            if (instCertPathFile == null) {
                logger.warn("could not determine installation certificates directory, reason = installation location was not resolved");
            } else {
                instCertPathFile = new File(instCertPathFile, "certificates");
            }
            CertificateUtils.loadTrustedHosts(certPathFile.getAbsolutePath(), instCertPathFile);

            if (trustManagers != null) {
                // set default SSLContext with custom trust managers
                defaultSslContext = SSLContext.getInstance(CertificateUtils.getDefaultSSLContextProtocol());
                // The custom manager is the only trust manager given, so server trust for
                // connections using this context is decided through it.
                defaultSslContext.init(null, trustManagers, new SecureRandom());
                // setDefault changes what SSLContext.getDefault returns JVM-wide;
                // HttpsURLConnection's default factory is set separately in the next step.
                SSLContext.setDefault(defaultSslContext);

                // explicitly set for HttpsURLConnection as well
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultSslContext.getSocketFactory());
            }

            // Returns true only for hosts listed as trusted. HttpsURLConnection consults this
            // verifier when its own hostname match fails, so any other host whose name does not
            // match is rejected.
            HostnameVerifier hostVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostName, SSLSession session) {
                    if (CertificateUtils.isTrustedHost(hostName))
                        return true; // trusted hosts bypass JSSE hostname verification
                    return false;
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier);
        } catch (Throwable t) {
            logger.error(new StringBuilder("an exception occured while setting up certificate trusting, cause = ").append(t.getMessage()).toString(),
                    t);
        }

        logger.info("completed setup of custom SSL certificate manager");

        isCustomTrustManagerSetup = true; // prevent repeated attempts of initialization
    }

    // custom trust store load for .jks, .p12 and .pfx files in the given certPath
    private static void loadTrustStores(String certPath) {
        // Can run only after the manager is constructed in setupForCustomizedTrustedHosts.
        if (customX509TrustManager == null) {
            throw new IllegalStateException("custom SSL trust manager not yet instantiated");
        }

        if (StringUtils.isEmpty(certPath))
            return;

        File certPathFile = new File(certPath);
        // A missing directory is created, so the scan below finds it empty rather than absent.
        if (!certPathFile.exists())
            certPathFile.mkdirs();

        for (File file : certPathFile.listFiles()) {
            if (file.isFile()) {
                // The extension match ignores case, so store.JKS and keys.p12 both load; other
                // files, such as .crt, are left to the trusted-host loading.
                String fileExt = StringUtils.getFileExtension(file.getName()).toLowerCase();
                if (fileExt.equals("jks") || fileExt.equals("p12") || fileExt.equals("pfx")) {
                    CustomTrustManagerUtils.customX509TrustManager.addX509TrustManager(file);
                }
            }
        }
    }

    /**
     * Accepts a certificate for a host already listed as trusted, after validating that the host
     * is non-empty, the certificate non-null and the host listed. Hosts already session-trusted
     * are skipped. Otherwise a stored certificate for the host serves as the pinned key; without
     * one, a currently valid certificate is registered and saved with overwrite, and local
     * addresses also trigger addLocalHostAsSessionTrusted.
     */
    public static void processTrustedHostCertificite(X509Certificate x509Cert, String hostName) throws CertificateException {
        Validate.isNotEmpty(hostName, "host-name must be set");
        Validate.isNotNull(x509Cert, "X509-certificate must be set");
        Validate.isTrue(CertificateUtils.isTrustedHost(hostName), new StringBuilder("host: '").append(hostName).append("' is not listed as trusted").toString());

        // if trusted host is not yet registered as session trusted, determine if the certificate should be trusted
        if (!CertificateUtils.isSessionTrustedHost(hostName)) { // if not yet session trusted, then not previously processed
            X509Certificate trustedCert = CertificateUtils.getTrustedHostCertificate(hostName);
            // The issuer argument below is read from the incoming certificate itself, so its
            // issuer comparison always passes and trust rests on the stored public key, key length
            // and expiry.
            if (trustedCert != null) {
                // trusted certificate was found for this host (based on prior processing)
                // check if it is valid and matches certificate being processed
                isValidCertificate(hostName, x509Cert, CertificateUtils.getCertificateIssuerDN(x509Cert), trustedCert.getPublicKey());
                // valid trusted certificate available for this host, no further processing required
            } else {
                // trusted-host does not have any certificate registered; save this one if it is still unexpired
                x509Cert.checkValidity();
                // checkValidity just above throws CertificateExpiredException or
                // CertificateNotYetValidException, both CertificateException subclasses, for a
                // certificate outside its validity period; this branch adds the CertificateUtils
                // expiry test and a logged message.
                if (CertificateUtils.isExpiredCertificate(x509Cert)) {
                    String message = MessageFormat.format(
                            "Failed to process certificate from host: {0}, issued by: {1} , reason = certificate expired on {2}",
                            hostName, CertificateUtils.getCertificateIssuerDN(x509Cert), x509Cert.getNotAfter().toString());
                    logger.warn(message);
                    throw new CertificateException(message);
                } else {
                    // trusted-host did not have a registered certificate, add the unexpired certificate to the session-trusted hosts, save to file
                    CertificateUtils.addCertificateTrustedHost(hostName, x509Cert);
                    // A failed write is logged inside saveCertificate and its false result is
                    // ignored here, so the host stays registered for the session.
                    saveCertificate(hostName, x509Cert, true);
                    if (NetUtils.isLocalAddress(hostName))
                        CertificateUtils.addLocalHostAsSessionTrusted(null);
                }
            }
        }
    }

    /**
     * Writes the certificate as a PEM CERTIFICATE block to a file in the certificates directory,
     * named by the host after replaceWildWithPound plus .crt. Returns true without writing when
     * the file exists and overWrite is false; returns false if the write fails or any exception
     * occurs, and exceptions are logged rather than thrown.
     */
    public static boolean saveCertificate(String hostName, X509Certificate x509Cert, boolean overWrite) {
        Validate.isNotEmpty(hostName, "host-name must be set");
        Validate.isNotNull(x509Cert, "X509-certificate must be set");
        File certFile = null;
        try {
            certFile = new File(CertificateUtils.getRemainCertificatesPath(),
                    new StringBuilder(String.valueOf(CertificateUtils.replaceWildWithPound(hostName))).append(".crt").toString());
            if (certFile.exists() && !overWrite) {
                return true;
            } else {
                boolean rc = CertificateUtils.writePemFile(x509Cert, "CERTIFICATE", certFile.getAbsolutePath());
                if (rc)
                    logger.info(new StringBuilder("persisted certificate for host: '").append(hostName).append("', issuer: '")
                            .append(CertificateUtils.getCertificateIssuerDN(x509Cert)).append("'").toString());
                return rc;
            }

        } catch (Exception e) {
            // certFile is null only if building the path threw, so the log then falls back to a
            // placeholder path.
            logger.error(new StringBuilder("failed to persist '").append(hostName).append("' certificate file: '")
                    .append(certFile != null ? certFile.getAbsolutePath() : new StringBuilder("*path failure*/").append(hostName).append(".crt").toString())
                    .append(", reason = ").append(StringUtils.extractMessage(e)).toString(), e);
        }
        return false;
    }

    /**
     * Derived only from the instance.dir system property; returns null when it is unset or empty,
     * which callers must handle.
     */
    public static File getProductInstallLocation() {
        String instanceDir = System.getProperty("instance.dir");
        if (!StringUtils.isEmpty(instanceDir)) {
            return new File(instanceDir);
        } else {
            return null;
        }
    }

    /**
     * Manual check: trusts two local host names and a fixed store path, then opens and closes a
     * JDBC connection whose URL sets secure=true.
     */
    public static void main(String[] args) {

        // TEST //
        String configTrustStorePath = "c:/temp/certificates/castore";
        CustomTrustManagerUtils.updateCustomTrustManager(configTrustStorePath, "127.0.0.1, localhost");

        Connection con = null;

        try {

            // Loads the driver class by name so DriverManager can find a driver for the URL below.
            Class.forName("com.ibm.as400.access.AS400JDBCDriver");
            con = DriverManager.getConnection("jdbc:as400://dbhost.example;naming=sql;errors=full;secure=true", "user", "password");
            con.clearWarnings();
            con.close();

        } catch (Exception e) {
            // Failures are only printed, first as the extracted message and then as the exception
            // itself.
            System.out.println(StringUtils.extractMessage(e));
            System.out.println(e);
        }
    }

}
