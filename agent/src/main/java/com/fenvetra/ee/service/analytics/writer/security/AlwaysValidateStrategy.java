package com.fenvetra.ee.service.analytics.writer.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

/**
 * A trust strategy that never trusts a certificate chain on its own, so every chain
 * is still checked by the standard trust manager.
 */
public class AlwaysValidateStrategy 
    implements TrustStrategy {

    /* (non-Javadoc)
     * @see org.apache.http.conn.ssl.TrustStrategy#isTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
        // Returning false only means this strategy grants no trust itself; the chain still goes to
        // the default trust manager, which accepts or rejects it.
        return false;
    }
}
