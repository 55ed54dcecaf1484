/*
 * Holds the set of account keys this account federates with and a timestamp of when that set last
 * changed, as a plain mutable bean with no equality of its own.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.federation;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import java.util.Set;

/**
 * Accounts this account federates with (their keys), and when that last changed.
 */
public class FederationFriendsConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private Set<String> federatedFriendAccountKeys;
    private long timestamp;

    public FederationFriendsConfig() {
    }

    public Set<String> getFederatedFriendAccountKeys() {
        return federatedFriendAccountKeys;
    }

    /**
     * Stores the caller's set reference as given, so later changes to that set are seen through
     * this object.
     */
    public void setFederatedFriendAccountKeys(Set<String> federatedFriendAccountKeys) {
        this.federatedFriendAccountKeys = federatedFriendAccountKeys;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "FederationFriendsConfig{" + "federatedFriendAccountKeys=" + federatedFriendAccountKeys + ", timestamp=" + timestamp + "}";
    }
}
