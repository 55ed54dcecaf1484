package com.fenvetra.ee.util.httpclient;

/**
 * Whether the agent's trust manager must run the JVM's default certificate validation:
 * TRUE forces it, FALSE turns it off, UNSPECIFIED leaves the decision to the force-validation
 * property (the default validation runs unless that property says FALSE).
 */
public enum TrustManagerShouldDoDefaultValidation {
    TRUE,
    FALSE,
    UNSPECIFIED
}
