/*
 * Immutable holder of the file path, password and type that KeyStoreHolder uses to open and load a
 * key store. Values are stored as given, with no checks.
 */
package com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing;

public class KeyStoreInfo {
    private final String keyStoreFilePath;
    private final String keyStorePassword;
    private final String keyStoreType;

    public KeyStoreInfo(String keyStoreFilePath, String keyStorePassword, String keyStoreType) {
        this.keyStoreFilePath = keyStoreFilePath;
        this.keyStorePassword = keyStorePassword;
        this.keyStoreType = keyStoreType;
    }

    public String getKeyStoreFilePath() {
        return keyStoreFilePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }
}
