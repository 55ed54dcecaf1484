/*
 * Checked exception thrown by KeyStoreHolder, for example when it is built with a null
 * KeyStoreInfo.
 */
package com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing;

public class KeyStoreHolderException extends Exception {
    public KeyStoreHolderException(Throwable cause) {
        super(cause);
    }

    public KeyStoreHolderException(String message) {
        super(message);
    }
}
