/*
 * Wraps the platform's default X509ExtendedTrustManager: client checks and the socket and engine
 * server checks delegate straight to it. Only the two-argument checkServerTrusted hands a
 * CertificateException from the default check on to
 * CustomX509TrustManager.processServerTrustedException. Construction fails unless a default
 * extended manager is found, so the methods can rely on the delegate being set.
 */
package com.calnemex.common.ssl;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*  Implements custom SSL certificate trust-management by delegating to the default JSSE X509 trust manager;
 *  server trust failures are passed on to the custom SSL certificate management.
 */
public class CustomX509ExtendedTrustManager extends X509ExtendedTrustManager {
    private static final Logger logger = LoggerFactory.getLogger(CustomX509ExtendedTrustManager.class);

    /**
     * Assigned only in the constructor and non-null after a successful construction.
     */
    private X509ExtendedTrustManager defaultJSSEX509TrustManager = null;

    /**
     * Keeps the first X509ExtendedTrustManager offered by the factory from
     * createX509TrustmanagerFactory(null) and returns at once; if there is none, the error is
     * logged and a plain Exception is thrown.
     */
    public CustomX509ExtendedTrustManager() throws Exception {
        // initialize the default X509TrustManager from the default JSSE TrustManagerFactory
        TrustManagerFactory trustMgrFactory = CertificateUtils.createX509TrustmanagerFactory(null);
        for (TrustManager trustManager : trustMgrFactory.getTrustManagers()) {
            if (trustManager instanceof X509ExtendedTrustManager) {
                defaultJSSEX509TrustManager = (X509ExtendedTrustManager) trustManager;
                return;
            }
        }
        String msg = "Failed to initialize CustomX509ExtendedTrustManager, required default X509TrustManager was not found";
        logger.error(msg);
        throw new Exception(msg);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // The catch only rethrows, so client trust is exactly the default manager's decision.
            defaultJSSEX509TrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException ce) {
            throw ce;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        try {
            defaultJSSEX509TrustManager.checkServerTrusted(chain, authType);

        } catch (Exception e) {
            // Failures that are not certificate errors are wrapped and thrown directly, without
            // the custom processing.
            if (! (e instanceof CertificateException)) {
                // wrap any other exception as a CertificateException
                throw new CertificateException(e);
            }

            // If this call returns without throwing, this method returns normally and the chain is
            // accepted; an exception from it rejects the chain.
            CustomX509TrustManager.processServerTrustedException(chain, e);
        }

    }

    // socket and engine variants delegate directly to the default trust manager

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        try {
            defaultJSSEX509TrustManager.checkClientTrusted(chain, authType, socket);
        } catch (CertificateException ce) {
            throw ce;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        try {
            defaultJSSEX509TrustManager.checkClientTrusted(chain, authType, engine);
        } catch (CertificateException ce) {
            throw ce;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // Unlike the two-argument form, a failure here reaches the caller unchanged, with no
        // hand-off to custom processing.
        try {
            defaultJSSEX509TrustManager.checkServerTrusted(chain, authType, socket);
        } catch (CertificateException ce) {
            throw ce;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        try {
            defaultJSSEX509TrustManager.checkServerTrusted(chain, authType, engine);
        } catch (CertificateException ce) {
            throw ce;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Accepted issuers come only from the default manager.
        return defaultJSSEX509TrustManager.getAcceptedIssuers();
    }
}
