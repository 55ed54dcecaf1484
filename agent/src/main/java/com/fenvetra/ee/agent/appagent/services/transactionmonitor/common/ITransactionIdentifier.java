/*
 * Read-only identifier of a transaction, giving its request GUID, snapshot sequence string and
 * caller chain.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;

import java.util.List;

public interface ITransactionIdentifier {
    /**
     * By the Object contract, equal identifiers must also return equal hash codes.
     */
    @Override
    public boolean equals(Object o);

    @Override
    public int hashCode();

    public String getRequestGuid();

    public String getPrimarySnapshotSequenceString();

    public List<ComponentLink> getCallerChain();

    public String getRequestGuidOrCorrelationHeader();
}
