/*
 * Keeps four id strings that every transient operation request shares, set one by one through
 * setters. The two business-transaction ids fall back on read: while unset, their getters return
 * the plain session and operation ids instead. Subclasses such as ClassMethodBrowserConfig add
 * their own request parameters on top of these ids.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Ids every transient operation request carries: the transient session and operation it belongs
 * to, and for business transaction discovery tools the discovery session and operation.
 */
public abstract class ATransientOperationConfig implements ITransientOperationParameters {

    private static final long serialVersionUID = 1L;

    private String transientSessionId;

    private String transientSessionOpId;

    private String transientBTSessionId;

    private String transientBTSessionOpId;

    public String getTransientSessionId() {
        return transientSessionId;
    }

    public void setTransientSessionId(String transientSessionId) {
        this.transientSessionId = transientSessionId;
    }

    public String getTransientSessionOpId() {
        return transientSessionOpId;
    }

    public void setTransientSessionOpId(String transientSessionOpId) {
        this.transientSessionOpId = transientSessionOpId;
    }

    public String getTransientBTSessionId() {
        // Returns the plain session id while no BT session id is set. For example, with session
        // "s1" and the BT id unset the result is "s1"; setting the BT id to null restores this
        // fallback.
        return transientBTSessionId != null ? transientBTSessionId : transientSessionId;
    }

    public void setTransientBTSessionId(String transientBTSessionId) {
        this.transientBTSessionId = transientBTSessionId;
    }

    public String getTransientBTSessionOpId() {
        // Applies the same fallback to the operation id; the two BT ids fall back independently of
        // each other.
        return transientBTSessionOpId != null ? transientBTSessionOpId : transientSessionOpId;
    }

    public void setTransientBTSessionOpId(String transientBTSessionOpId) {
        this.transientBTSessionOpId = transientBTSessionOpId;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so an unset BT id shows as null even though its getter returns
        // the plain session id.
        return "transientSessionId=" + transientSessionId + ", transientSessionOpId=" + transientSessionOpId
                + ", transientBTSessionId=" + transientBTSessionId + ", transientBTSessionOpId=" + transientBTSessionOpId;
    }
}
