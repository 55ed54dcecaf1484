/*
 * Static helpers for asynchronous exit calls, tied together by the ASYNCEXIT entry in the current
 * transaction's request data store. That entry holds a weakly referenced payload, and the payload
 * is the key the transaction monitor uses to look up or drop async exit correlation info. Both
 * removeAsyncExitInfoIfNullAddId and addAsyncExitPropertyToSnapshot remove the entry rather than
 * read it, so whichever runs first consumes it and the other finds null. The snapshot path saves
 * the exit call and its sequence counter on the correlation info, and generateHttpCurrentExitCall
 * later builds an HTTP exit call from that saved info.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderOverSizedException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.Arrays;
import java.util.List;

public class AsyncExitPointUtil
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.AsyncExitPointUtil");
    public static final int ASYNC_START_EXIT_TIME_TAKEN_PLACEHOLDER = -1;
    /**
     * Properties added to a snapshot exit call to mark it as the start of an asynchronous exit.
     */
    private static final NameValuePair[] ASYNC_EXIT_START_PROPERTY = new NameValuePair[]
        {
        new NameValuePair("ExitName", "AsyncStart"), new NameValuePair("Asynchronous", "Yes")};
    private static final NameValuePair[] ASYNC_EXIT_END_PROPERTY_ARRAY = new NameValuePair[]
        {
        new NameValuePair("ExitName", "AsyncEnd")};
	/**
	 * The end marker is exposed as a list wrapped around the private array, while the start marker
	 * stays a private array.
	 */
	public static final List<NameValuePair> ASYNC_EXIT_END_PROPERTY = CollectionHelper.unmodifiableList(Arrays.asList(ASYNC_EXIT_END_PROPERTY_ARRAY));

    /**
     * Only static members; no instances are made.
     */
    private AsyncExitPointUtil()
    {
    }

    /**
     * Acts only when addId is null and a current transaction exists; otherwise nothing changes.
     * The payload can come back null even when metadata is present, because
     * AsyncExitRequestMetadata keeps it through a weak reference. In that case there is no key to
     * drop on the monitor.
     */
    public static void removeAsyncExitInfoIfNullAddId(Long addId, TransactionMonitor txMonitor)
    {
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if ((addId == null) && (ctc != null))
        {
            // Removing the key consumes the metadata, so a later addAsyncExitPropertyToSnapshot on
            // the same transaction finds nothing.
            AsyncExitRequestMetadata requestMetadata = (AsyncExitRequestMetadata) ctc.getRequestDataStore().removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType.ASYNCEXIT);
            if (requestMetadata == null)
            {
                logger.debug("Request meta data is null");
                return;
            }
            Object payload = requestMetadata.getPayLoad();
            if (payload != null)
            {
                txMonitor.removeAsyncExitCorrelationInfo(payload);
            }
        }
    }

    /**
     * Three cases apply: a null context gives an empty serializable list, and a null addId gives
     * the context's caller list unchanged. Otherwise CustomActivityUtil combines the caller list
     * with addId and this agent's component ID string.
     */
    public static List<ComponentLink> getCallerChainWithAddId(TransactionMonitor txMonitor, Long addId, ICurrentTransactionContext ctc)
    {
        if (ctc == null)
        {
            return CollectionHelper.emptySerializableList();
        }
        else if (addId == null)
        {
            return ctc.getCallerComponentList();
        }
        else
        {
            String componentIDString = txMonitor.getConfigChannel().getComponentIDString();
            List<ComponentLink> callerChain = ctc.getCallerComponentList();
            return CustomActivityUtil.getCallerChainWithAddId(callerChain, addId, componentIDString);
        }
    }

    /**
     * Returns the same exit call it was given, changed only when both it and ctc are non-null. The
     * start properties are added before the metadata lookup, so the call is marked asynchronous
     * even when no metadata or correlation info is found.
     */
    public static SnapshotExitCall addAsyncExitPropertyToSnapshot(SnapshotExitCall snapshotExitCall, TransactionMonitor txMonitor, ICurrentTransactionContext ctc)
    {
        if ((snapshotExitCall != null) && (ctc != null))
        {
            snapshotExitCall.addProperties(ASYNC_EXIT_START_PROPERTY);
            AsyncExitRequestMetadata requestMetadata = (AsyncExitRequestMetadata) ctc.getRequestDataStore().removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType.ASYNCEXIT);
            if (requestMetadata != null)
            {
                Object payLoad = requestMetadata.getPayLoad();
                if (payLoad != null)
                {
                    AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payLoad);
                    if (correlationInfo != null)
                    {
                        // Saves the snapshot sequence counter and the exit call on the correlation
                        // info so that generateHttpCurrentExitCall can later rebuild the exit from
                        // it.
                        correlationInfo.setSequenceCounter(snapshotExitCall.getSnapshotSequenceCounter());
                        correlationInfo.setSnapshotExitCall(snapshotExitCall);
                    }
                }
            }
        }
        return snapshotExitCall;
    }

    /**
     * Builds the correlation header for the context's current exit call and uses the passed
     * logger, which hides the class field. A null context, or a header that raises
     * CorrelationHeaderOverSizedException, gives the disabling header instead, so a string is
     * returned in every handled case.
     */
    @Deprecated
    public static String getAsyncCorrelationHeader(IADLogger logger, TransactionMonitor txMonitor, ICurrentTransactionContext ctc, TransactionCorrelatorInstance txCorrelator, List<ComponentLink> chain, TransactionExitPointType exitPointType,
            String exitPointTypeString, boolean doNotResolveBackend)
    {
        String transactionHeader;
        try
        {
            if (ctc != null)
            {
                boolean skipDupChains = false;
                transactionHeader = txCorrelator.getCorrelationHeader(ctc, exitPointType, exitPointTypeString, ctc.getCurrentExitCall().getComponentID(), ctc.getCorrelatedExitCallCounter(), skipDupChains, doNotResolveBackend, ctc
                        .getCurrentExitCall().getExitComponent(), txMonitor.getConfigChannel(), txMonitor.getConfigChannel().getComponentIDString(), txMonitor.getCorrelationEntryHeaderType(), false, chain);
            }
            else
            {
                transactionHeader = txCorrelator.getDisablingCorrelationHeader();
            }
        }
        catch (CorrelationHeaderOverSizedException ce)
        {
            logger.error("Correlation header size exceeded than the limit. Setting disabling header.", ce);
            transactionHeader = txCorrelator.getDisablingCorrelationHeader();
        }
        return transactionHeader;
    }

    /**
     * correlationInfo must not be null; its stored start times and snapshot exit call become the
     * new HTTP exit call's timing and snapshot.
     */
    public static HTTPCurrentExitCall generateHttpCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor, HTTPHost httpHost, AsyncExitCorrelationInfo correlationInfo)
    {
        return new HTTPCurrentExitCall(exitInterceptor, httpHost, correlationInfo.getStartTimeInMS(), correlationInfo.getStartTimeInNS(), correlationInfo.getSnapshotExitCall());
    }
}
