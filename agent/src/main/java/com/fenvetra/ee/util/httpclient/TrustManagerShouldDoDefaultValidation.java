package com.fenvetra.ee.util.httpclient;

/**
 * Whether the agent's trust manager must run the JVM's default certificate validation:
 * TRUE forces it, FALSE turns it off, UNSPECIFIED leaves the decision to the other settings
 * (a configured keystore or the force-validation property).
 */
public enum TrustManagerShouldDoDefaultValidation {
    TRUE,
    FALSE,
    /**
     * Also used when a null validation is passed to the client.
     */
    UNSPECIFIED
}
