/*
 * Shared store that maps async payload keys to the AsyncTransactionContext of the request that
 * created them. It is backed by a bounded reference map with an upper limit of 10000 and a
 * warn-if-exceeded policy. The same map, the same limit and an exception-if-exceeded policy are
 * handed to an observer registered with the heap optimisation configuration. Entries leave through
 * explicit remove, through the stale-entry callback, or through onStaleContext. The last two
 * routes also end and then report the originating transaction through AsyncTransactionUtil.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AgentHeapOptimisedModeObserver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeapOptimisationConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IStaleCtcObserver;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMap;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.Iterator;

import javax.inject.Inject;
import javax.inject.Singleton;

/***
 * Central store that maps async payloads to the transaction context of the request
 * that created them, so the request can be continued on other threads.
 */
@Singleton
public class AsyncPayloadContextMap implements IStaleCtcObserver {
    private static final IADLogger logger = ADLoggerFactory.getLogger(AsyncPayloadContextMap.class);
    /**
     * Property name given to the map builder alongside its limit and policy.
     */
    private static final String ASYNC_PAYLOAD_CONTEXT_LIMIT = "async-payload-context-limit";

    private final BoundedConcurrentReferenceHashMap<Object, AsyncTransactionContext> asyncContextMap;
    private final AsyncTransactionUtil transactionUtil;

    @Inject
    public AsyncPayloadContextMap(AsyncTransactionUtil transactionUtil,
                                  HeapOptimisationConfiguration heapOptimisationConfiguration) {
        this.transactionUtil = transactionUtil;
        // Limit 10000 with WARN_IF_BOUND_EXCEEDED; the stale-entry listener set here is the only
        // path by which collected keys dispose their contexts.
        this.asyncContextMap = new BoundedConcurrentReferenceHashMapBuilder().withServiceName("TransactionMonitoringService")
                .withUpperLimit(10000)
                .withPolicy(BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
                .withPropertyName(ASYNC_PAYLOAD_CONTEXT_LIMIT)
                .withStaleEntryListener(new ContextRemovedCallBackHandler())
                .build();

        // The observer receives this same map instance, so anything it changes applies to the live
        // store used by get, putIfAbsent and remove.
        heapOptimisationConfiguration.registerObserver(new AgentHeapOptimisedModeObserver(asyncContextMap, 10000,
                BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED, "AsyncPayloadContextMap.asyncPayloadContextMap"));
    }

    public AsyncTransactionContext get(Object key){
        return asyncContextMap.get(key);
    }

    public AsyncTransactionContext putIfAbsent(Object key, AsyncTransactionContext value){
        // Logged before the put, whether or not the key was already present.
        logger.debugParams("Caching {} atc for {}", value, key);
        return asyncContextMap.putIfAbsent(key, value);
    }

    public AsyncTransactionContext remove(Object key){
        AsyncTransactionContext atc = asyncContextMap.remove(key);
        logger.debugParams("Removing {} atc for {}", atc, key);
        return atc;
    }

    @Override
    public void onStaleContext(ICurrentTransactionContext context) {
        logger.debugParams("Stale context {}", context);
        // Contexts not flagged start-of-async return here without scanning the map.
        if (!context.isStartOfAsync()) {
            logger.debug("Context is not start-of-async, skipping map lookup");
            return;
        }

        // Linear scan over every key, up to the 10000 limit. It compares contexts by identity (==)
        // and stops at the first match, so each call removes at most one entry.
        Iterator<Object> iterator = asyncContextMap.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            // The null check covers a key whose entry is gone by the time it is looked up.
            AsyncTransactionContext atc = asyncContextMap.get(key);
            if (atc != null && atc.getCtc() == context) {
                // Removed through the iterator before disposal, so the entry is out of the map
                // when its transaction is ended and reported.
                iterator.remove();
                logger.debug("Found matching AsyncTransactionContext, cleaning up");
                disposeContext(atc);
                break;
            }
        }
    }

    public int size() {
        return asyncContextMap.size();
    }

    public boolean isEmpty() {
        return asyncContextMap.isEmpty();
    }

    /**
     * Ends the originating transaction and then reports it; both removal paths that dispose a
     * context go through here.
     */
    private void disposeContext(AsyncTransactionContext atc) {
        transactionUtil.endOriginatingTransaction(atc);
        transactionUtil.reportOriginatingTransaction(atc);
    }

    /**
     * Called for entries whose keys were garbage collected; ends and reports
     * the originating transaction of the removed context.
     */
    private class ContextRemovedCallBackHandler implements AdaptableConcurrentHashMap.StaleEntryListener<AsyncTransactionContext> {
        @Override
        public void removedValue(AsyncTransactionContext atc) {
            logger.debugParams("Cleaning up atc {} for GC'ed keys", atc);
            // Shares disposal with onStaleContext, so a context whose key was collected gets the
            // same end-and-report handling.
            disposeContext(atc);
        }
    }
}
