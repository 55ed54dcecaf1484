/*
 * Keeps correlation data that lets work handed to another thread or forked job be linked back to
 * the transaction that started it. Continuation infos and async-exit infos are stored directly on
 * the instrumented object when it implements IForkedInstanceTemplate or
 * IAsyncExitCorrelationTemplate, and otherwise in maps keyed by that object. Forked-job infos and
 * cross-thread tracking objects always go to maps. Every map is built with an upper limit of 10000
 * and a warn-if-exceeded policy, and all but the by-value map compare keys by identity. Each track
 * method pairs with a lookup or remove that must take the same route, so an info stored on the
 * object is never looked for in a map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.boot.intf.IAsyncExitCorrelationTemplate;
import com.fenvetra.ee.agent.appagent.boot.intf.IForkedInstanceTemplate;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ForkCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.util.EnumSet;

public class TransactionMonitorHelperLanguageSpecific {
    protected static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TransactionMonitorHelperLanguageSpecific");

    /**
     * Forked-job correlation keyed by object identity, so two equal but distinct job objects get
     * separate entries; entries leave only through lookupForkedJobInstance.
     */
    private final AdaptableConcurrentHashMap<Object, ForkCorrelationInfo> forkedJobInstances = new BoundedConcurrentReferenceHashMapBuilder()
            .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
            .withUpperLimit(10000)
            .withPolicy(BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
            .withServiceName("TransactionMonitoringService")
            .withPropertyName("TransactionMonitorHelperLanguageSpecific-forkedJobInstances-limit")
            .build();

    /**
     * Continuation infos of objects that cannot hold them in a field, compared by identity.
     */

    private final AdaptableConcurrentHashMap<Object, ITransactionContinuationInfo> forkedInstancesByReference = new BoundedConcurrentReferenceHashMapBuilder()
            .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
            .withUpperLimit(10000)
            .withPolicy(BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
            .withServiceName("TransactionMonitoringService")
            .withPropertyName("TransactionMonitorHelperLanguageSpecific-forkedInstancesByReference-limit")
            .build();

    /**
     * Continuation infos compared by value.
     */
    private final AdaptableConcurrentHashMap<Object, ITransactionContinuationInfo> forkedInstancesByValue = new BoundedConcurrentReferenceHashMapBuilder()
	             .withUpperLimit(10000)
	             .withPolicy(BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
	             .withServiceName("TransactionMonitoringService")
	             .withPropertyName("TransactionMonitorHelperLanguageSpecific-forkedInstancesByValue-limit")
	             .build();

    /**
     * Fallback store for async-exit infos of objects that do not implement
     * IAsyncExitCorrelationTemplate.
     */
    private final AdaptableConcurrentHashMap<Object, AsyncExitCorrelationInfo> asyncExitStartEndCorrelationInfoMap = new BoundedConcurrentReferenceHashMapBuilder()
            .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
            .withUpperLimit(10000)
            .withPolicy(BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
            .withServiceName("TransactionMonitoringService")
            .withPropertyName("async-exit-start-end-art")
            .build();

    /**
     * Holds one tracking object per correlation object, compared by identity; it is filled with
     * putIfAbsent, so the first tracking object stored for a key wins.
     */
    private final AdaptableConcurrentHashMap<Object, Object> trackObjectAcrossThreadsCorrelationInfoMap = new BoundedConcurrentReferenceHashMapBuilder()
            .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
            .withUpperLimit(10000)
            .withPolicy(BoundsPolicy.WARN_IF_BOUND_EXCEEDED)
            .withServiceName("TransactionMonitoringService")
            .withPropertyName("track-object-across-threads-map-limit")
            .build();

    /**
     * When an injector is present, registers each of the five maps with an observer for
     * heap-optimised mode, passing the same 10000 limit and a name per map; with no injector
     * nothing is registered and the maps keep only the limits set by their builders.
     */
    public TransactionMonitorHelperLanguageSpecific(final ITransactionMonitor txMonitor) {
        if (LifeCycleManager.getInjector() != null) {
            HeapOptimisationConfiguration heapOptimisationConfiguration=LifeCycleManager.getInjector().heapOptimisationConfiguration();
            heapOptimisationConfiguration.registerObserver(new AgentHeapOptimisedModeObserver(forkedJobInstances,10000,"TransactionMonitorHelperLanguageSpecific.forkedJobInstances"));
            heapOptimisationConfiguration.registerObserver(new AgentHeapOptimisedModeObserver(forkedInstancesByReference,10000,"TransactionMonitorHelperLanguageSpecific.forkedInstancesByReference"));
            heapOptimisationConfiguration.registerObserver(new AgentHeapOptimisedModeObserver(forkedInstancesByValue,10000,"TransactionMonitorHelperLanguageSpecific.forkedInstancesByValue"));
            heapOptimisationConfiguration.registerObserver(new AgentHeapOptimisedModeObserver(asyncExitStartEndCorrelationInfoMap,10000,"TransactionMonitorHelperLanguageSpecific.asyncExitStartEndCorrelationInfoMap"));
            heapOptimisationConfiguration.registerObserver(new AgentHeapOptimisedModeObserver(trackObjectAcrossThreadsCorrelationInfoMap,10000,"TransactionMonitorHelperLanguageSpecific.trackObjectAcrossThreadsCorrelationInfoMap"));
        }
    }

    /**
     * Returns the live map, so a subclass that changes it changes the state used by the track and
     * lookup methods.
     */
    protected AdaptableConcurrentHashMap<Object, ITransactionContinuationInfo> getForkedInstancesByReference() {
        return forkedInstancesByReference;
    }

    protected AdaptableConcurrentHashMap<Object, ITransactionContinuationInfo> getForkedInstancesByValue() {
        return forkedInstancesByValue;
    }

    public AdaptableConcurrentHashMap<Object, AsyncExitCorrelationInfo> getAsyncExitStartEndCorrelationInfoMap() {
        return asyncExitStartEndCorrelationInfoMap;
    }

    /**
     * Returns the info previously stored for this same instance, or null; tracking the same job
     * object twice replaces the first info.
     */
    public ForkCorrelationInfo trackForkedJobInstance(Object invokedObject, ForkCorrelationInfo obj) {
        return forkedJobInstances.put(invokedObject, obj);
    }

    /**
     * Despite its name this consumes the entry: a first call returns the info and a second call
     * for the same object returns null.
     */
    public ForkCorrelationInfo lookupForkedJobInstance(Object invokedObject) {
        return forkedJobInstances.remove(invokedObject);
    }

    /**
     * Tracks the continuation info on the object itself if it implements {@link IForkedInstanceTemplate},
     * otherwise in a map compared by identity.
     * @param invokedObject
     * @param continuationInfo
     */
    public void trackCorrelationInfoByReference(Object invokedObject, ITransactionContinuationInfo continuationInfo) {
        // Objects implementing the interface carry their own info, so no map entry is made for
        // them and lookupInstanceForCorrelationInfoByReference reads it back from the object.
        if (invokedObject instanceof IForkedInstanceTemplate) {
            IForkedInstanceTemplate realObject = (IForkedInstanceTemplate) invokedObject;
            realObject.setTic(continuationInfo);
        } else {
            forkedInstancesByReference.put(invokedObject, continuationInfo);
        }
    }

    /**
     * Tracks the continuation info in a map compared by value.
     *
     * @param invokedObject
     * @param continuationInfo
     */
    public void trackCorrelationInfoByValue(Object invokedObject, ITransactionContinuationInfo continuationInfo) {
        // Keys are compared with equals here, so two distinct but equal keys share one entry and
        // the later call overwrites the earlier info.
        forkedInstancesByValue.put(invokedObject, continuationInfo);
    }

    /**
     * Correlates one object with another across threads, keeping the first tracking object stored for a key.
     * @param correlationObject
     * @param trackingObject
     */
    public void trackObjectAcrossThreadsCorrelationInfo(Object correlationObject, Object trackingObject) {
        // Later calls with the same key are ignored: tracking A and then B for one correlation
        // object leaves A stored until removeObjectAcrossThreadsCorrelationInfo clears it.
        trackObjectAcrossThreadsCorrelationInfoMap.putIfAbsent(correlationObject, trackingObject);
    }

    /**
     * Returns the stored tracking object and clears it, so the next lookup for that key returns
     * null and a new tracking object can be stored.
     */
    public Object removeObjectAcrossThreadsCorrelationInfo(Object correlationObject) {
        return trackObjectAcrossThreadsCorrelationInfoMap.remove(correlationObject);
    }

    /**
     * Reads without removing, so the entry stays until it is removed.
     */
    public Object lookupObjectAcrossThreadsCorrelationInfo(Object correlationObject) {
        return trackObjectAcrossThreadsCorrelationInfoMap.get(correlationObject);
    }

    /**
     * @see #trackCorrelationInfoByReference
     * @param invokedObject
     * @param consume
     * @return
     */

    public ITransactionContinuationInfo lookupInstanceForCorrelationInfoByReference(Object invokedObject, boolean consume) {
        // Objects carrying their own info are read from the object and the map is not consulted
        // for them; with consume true the field is set to null after reading, so a second
        // consuming lookup returns null.
        if (invokedObject instanceof IForkedInstanceTemplate) {
            IForkedInstanceTemplate realObject = (IForkedInstanceTemplate) invokedObject;
            Object retVal = realObject.getTic();
            if (consume) {
                realObject.setTic(null);
            }
            return (ITransactionContinuationInfo)retVal;
        }
        // otherwise check the map tracked by reference
        if (consume) {
            // Consuming removes the entry; a non-consuming lookup leaves it for later calls.
            return forkedInstancesByReference.remove(invokedObject);
        } else {
            return forkedInstancesByReference.get(invokedObject);
        }
    }

    /**
     * Same consume rule as the by-reference lookup, but against the map compared by equals.
     */
    public ITransactionContinuationInfo lookupInstanceForCorrelationInfoByValue(Object invokedObject, boolean consume) {
        if (consume) {
            return forkedInstancesByValue.remove(invokedObject);
        } else {
            return forkedInstancesByValue.get(invokedObject);
        }
    }

    public void trackAsyncExitCorrelationInfo(Object invokedObject, AsyncExitCorrelationInfo info) {
        // Same split as for continuation infos: the object holds the info itself when it
        // implements IAsyncExitCorrelationTemplate, otherwise the identity map does; a second call
        // for one object replaces the first info.
        if (invokedObject instanceof IAsyncExitCorrelationTemplate) {
            IAsyncExitCorrelationTemplate realObj = (IAsyncExitCorrelationTemplate) invokedObject;
            realObj.setAsyncExitCorrelationInfo(info);
        } else {
            asyncExitStartEndCorrelationInfoMap.put(invokedObject, info);
        }
    }

    public AsyncExitCorrelationInfo lookupAsyncExitCorrelationInfo(Object invokedObject) {
        // Follows the same route as trackAsyncExitCorrelationInfo; for an object of that interface
        // the map is never read, even if it holds an entry for it.
        if (invokedObject instanceof IAsyncExitCorrelationTemplate) {
            return (AsyncExitCorrelationInfo) ((IAsyncExitCorrelationTemplate) invokedObject).getAsyncExitCorrelationInfo();
        }
        return asyncExitStartEndCorrelationInfoMap.get(invokedObject);
    }

    public void removeAsyncExitCorrelationInfo(Object invokedObject) {
        // Clearing sets the object's own field to null for objects of that interface and removes
        // the map entry otherwise.
        if (invokedObject instanceof IAsyncExitCorrelationTemplate) {
            ((IAsyncExitCorrelationTemplate) invokedObject).setAsyncExitCorrelationInfo(null);
        } else {
            asyncExitStartEndCorrelationInfoMap.remove(invokedObject);
        }
    }
}
