/*
 * Assigns request GUIDs to transactions and tracks them. Each current transaction context gets a
 * TransactionIdentificationContext, created lazily with a random UUID from a pool. That identifier
 * is stored in a bounded concurrent map pointing back to its context, so a context can be found
 * from an identifier. Resetting an id removes, changes and reinserts the map entry, and
 * removeTransaction drops it when the transaction ends. Lookup and registration by string id are
 * unsupported and throw, and a hot disable of the monitor clears the whole map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.uuid.UUIDPool;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An {@link ITransactionIdManager} that maps transaction identification contexts to their current transaction contexts
 */
@Singleton
public class NewTransactionIdManager implements ITransactionIdManager
{
    @Inject
    public NewTransactionIdManager()
    {
    }

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.NewTransactionIdManager");

    /**
     * Bounded at 2000 entries. The keys are the identification contexts themselves, so finding an
     * entry depends on TransactionIdentificationContext equality.
     */
    private final ADConcurrentHashMap<ITransactionIdentifier, ICurrentTransactionContext> txIdentifierToCTC =
    		new BoundedConcurrentHashMap(2000, "TransactionMonitoringService", "NewTransactionIdManager-txIdentifierToCTC-limit");
    
    @Override
    public String getCurrentTransactionId()
    {
        // Asking for the id creates one if the current transaction has none, so this getter can
        // add a map entry. It returns null only when no transaction is current.
        TransactionIdentificationContext transactionIdentificationContext = getCurrentTransactionIdentificationContext();
        if (transactionIdentificationContext != null)
        {
            return transactionIdentificationContext.getRequestGuidOrCorrelationHeader();
        }
        return null;
    }

    /**
     * @return A new or existing {@link TransactionIdentificationContext} for the current transaction context
     */
    private TransactionIdentificationContext getCurrentTransactionIdentificationContext()
    {
        ICurrentTransactionContext currentCtx = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        if (currentCtx == null)
        {
            return null;
        }
        TransactionIdentificationContext txIdCtx = currentCtx.getTransactionIdentificationContext();
        // Lazy creation: the first caller of this method for a transaction fixes its initial GUID.
        if (txIdCtx == null)
        {
            txIdCtx = initializeTransactionIdentificationContext(currentCtx);
        }

        return txIdCtx;
    }

    @Override
    public boolean setCurrentTransactionId(String newTransactionId)
    {
        // A null id and a missing current transaction both return false and change nothing.
        if (newTransactionId == null) return false;

        ICurrentTransactionContext origCtx = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        if (origCtx == null)
        {
            return false;
        }

        // A continuing transaction keeps the id it inherited, so the request is refused with a
        // warning.
        if (origCtx.isContinuingTransaction())
        {
            logger.warn("In setUniqueIdentifierForTransaction: cannot set transaction id on a continuing transaction [" +
                            origCtx.getTransaction().getInternalName() + "]"
            );
            return false;
        }

        // The existing identification context may be null; the reset method then creates one with
        // the given id instead of renaming.
        resetTransactionIdentificationContext(origCtx.getTransactionIdentificationContext(), newTransactionId, origCtx);

        return true;
    }

    @Override
    public ICurrentTransactionContext getOriginatingTransactionContext(String transactionId)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String registerTransaction(ICurrentTransactionContext context, String transactionId)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addTransactionIdentificationContextToCurrentTransactionContextMapping(
			ITransactionIdentifier transactionIdentifier, ICurrentTransactionContext context)
    {
        // putIfAbsent keeps the first mapping, so a second context registered under an equal
        // identifier is silently ignored.
        txIdentifierToCTC.putIfAbsent(transactionIdentifier, context);
    }

    @Override
    public ICurrentTransactionContext getTransactionContext(ITransactionIdentifier transactionIdentifier)
    {
        return txIdentifierToCTC.get(transactionIdentifier);
    }

    @Override
    public boolean removeTransaction(ICurrentTransactionContext context)
    {
        // Returns true whenever the context carries an identification context, whether or not an
        // entry was actually present in the map.
        TransactionIdentificationContext transactionIdentificationContext = context.getTransactionIdentificationContext();
        if (transactionIdentificationContext != null)
        {
            txIdentifierToCTC.remove(transactionIdentificationContext);
            if (logger.isDebugEnabled()) logger.debug("In removeTransaction, removed context " + context);
            return true;
        }
        return false;
    }

    @Override
    public void resetTransactionIdentificationContext(TransactionIdentificationContext transactionIdentificationContext, String newRequestGuid, ICurrentTransactionContext ctc)
    {
        if (transactionIdentificationContext == null)
        {
            // Neither flag is set, matching the lazily created contexts in
            // initializeTransactionIdentificationContext, but the GUID is the caller's rather than
            // a fresh UUID.
            transactionIdentificationContext = new TransactionIdentificationContext(ctc,
                    false,
                    false,
                    newRequestGuid
            );
            ctc.setTransactionIdentificationContext(transactionIdentificationContext);
            txIdentifierToCTC.put(transactionIdentificationContext, ctc);
            // Only async continuations that have an end-to-end latency definition are marked and
            // given a latency timestamp.
            if (ctc.isAsyncContinuationTransaction())
            {
                if (TransactionMonitorHelper.determineIfETELatencyDefinedTransaction(ctc))
                {
                    TransactionMonitorHelper.markTIContextAsETELatencyTransaction(ctc,
                            transactionIdentificationContext);

                    ETELatencyCorrelationDelegator eteLatencyCorrelationDelegator =
                            TransactionMonitoringService.getEteLatencyCorrelationDelegator();

                    ETELatencyTimestamp eteLatencyTimestamp = null;

                    // With no delegator, the transaction is still marked as an end-to-end latency
                    // transaction but gets no timestamp.
                    if (eteLatencyCorrelationDelegator != null)
                    {
                        eteLatencyTimestamp =
                                eteLatencyCorrelationDelegator.createETELatencyTimestamp(ctc);
                        // The new timestamp records one operation for this continuation.
                        eteLatencyTimestamp.addOperations(1);
                        transactionIdentificationContext.setETELatencyTimestamp(eteLatencyTimestamp);
                    }
                }
            }
        }
        else
        {
            // The delegate is told the old and new ids before anything changes.
            String oldTransactionId = transactionIdentificationContext.getRequestGuid();
            ((ITransactionDelegate)TransactionMonitoringService.getTransactionDelegate()).onResetTransactionId(oldTransactionId, newRequestGuid);

            // The entry is removed while the context still holds its old GUID and reinserted after
            // the change, so the lookup matches even if equality depends on the GUID.
            txIdentifierToCTC.remove(transactionIdentificationContext);
            transactionIdentificationContext.setRequestGuid(newRequestGuid);
            txIdentifierToCTC.put(transactionIdentificationContext, ctc);
        }
    }

    @Override
    public TransactionIdentificationContext initializeTransactionIdentificationContext(
			ICurrentTransactionContext currentCtx)
    {
        // Each new context gets its own UUID from the pool, and it is registered in the map
        // immediately so later identifier lookups find this transaction.
        String txId = createNewTransactionId();
        TransactionIdentificationContext transactionIdentificationContext = new TransactionIdentificationContext(currentCtx,
                false,
                false,
                txId
        );
        currentCtx.setTransactionIdentificationContext(transactionIdentificationContext);
        txIdentifierToCTC.put(transactionIdentificationContext, currentCtx);
        if (logger.isDebugEnabled())
        {
            logger.debug("In initTransactionId initializing transaction id for ctc " + currentCtx + ", id set to " + txId);
        }
        return transactionIdentificationContext;
    }

    @Override
    public void onTransactionMonitorHotDisable() 
    {
        // Hot enable does nothing; mappings come back lazily as transactions ask for their ids
        // again.
        txIdentifierToCTC.clear();
	}

    @Override
    public void onTransactionMonitorHotEnable()
    {
	}

    private String createNewTransactionId()
    {
        return UUIDPool.getRandomUUID();
    }
}
