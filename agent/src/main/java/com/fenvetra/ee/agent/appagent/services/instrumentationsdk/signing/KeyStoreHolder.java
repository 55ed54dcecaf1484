/*
 * Wraps a KeyStore and lists its certificates, one per alias, in the order the aliases are
 * enumerated. SDKJarValidator builds one from a KeyStore and passes each listed certificate to
 * JarChecker.
 */
package com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

class KeyStoreHolder {
    private final KeyStore keyStore;

    KeyStoreHolder(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    KeyStoreHolder(KeyStoreInfo keyStoreInfo)
            throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException,
                   KeyStoreHolderException {
        // A null info is rejected with this checked exception before any KeyStore work starts.
        if(keyStoreInfo == null) {
            throw new KeyStoreHolderException("keyStoreInfo cannot be null");
        }
        this.keyStore = KeyStore.getInstance(keyStoreInfo.getKeyStoreType());

        File keyStoreFile = new File(keyStoreInfo.getKeyStoreFilePath());
        // The password must be non-null, because toCharArray is called on it.
        keyStore.load(new FileInputStream(keyStoreFile),
                      keyStoreInfo.getKeyStorePassword().toCharArray());

    }

    List<Certificate> getCertificates() throws KeyStoreException {
        List<Certificate> result = new ArrayList<Certificate>();
        Enumeration<String> keyStoreElements = keyStore.aliases();
        while(keyStoreElements.hasMoreElements()) {
            String keyStoreEntryAlias = keyStoreElements.nextElement();
            // KeyStore.getCertificate returns null for an alias whose entry holds no certificate,
            // so the list can contain nulls.
            Certificate certificate = keyStore.getCertificate(keyStoreEntryAlias);
            result.add(certificate);
        }
        return result;
    }
}
