/*
 * Holds the set of friend account GUIDs behind a volatile reference, so a setter call swaps in a
 * whole new set that later lookups see, and answers membership checks against whichever set is
 * current.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.federation;

import java.util.HashSet;
import java.util.Set;

public class FederationFriendsAccountVsAppsMappingContainer {
    /**
     * contains Set of account guids are friend accounts of current account
     */
    private volatile Set<String> federatedFriendAccountGuidsSet = new HashSet<String>();

    public void setFederatedFriendAccountGuidsSet(Set<String> federatedFriendAccountGuidsSet) {
        // The given set is stored as is, not copied, so a null argument makes every later
        // isFederationFriend call fail.
        this.federatedFriendAccountGuidsSet = federatedFriendAccountGuidsSet;
    }


    public boolean isFederationFriend(String remoteAccountGuid) {
        return federatedFriendAccountGuidsSet.contains(remoteAccountGuid);
    }
}
