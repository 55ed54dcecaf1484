package com.fenvetra.ee.agent.appagent.services.resources;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.lang.ref.WeakReference;

/**
 * Base class for resources whose acquisition and usage times are tracked.
 */
public abstract class AResource implements IResource {
    /**
     * The real resource is held weakly, so it can be collected while this wrapper lives;
     * getRealResource() may then return null.
     */
    private static final IADLogger                                              logger                 = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.AResource");

    /**
     * The real resource. Only a weak reference is kept to it.
     */
    protected WeakReference<?>                                                 refToRealResource;

    /**
     * Keep track of the pending requests, keyed by token, with their start time.
     */
    protected final AdaptableConcurrentHashMap<Object, Long>                   pendingRequests        = new AdaptableConcurrentHashMap<Object, Long>();

    protected final ThreadLocalManager                                         threadLocalManager;

    /**
     * Stores the numbers
     */
    protected volatile ResourceMetricHolder                                    metricHolder;
    protected final IMetricHandler                                             metricHandler;
    protected final ResourceMetricHome                                         resourceMetricHome;

    private String                                                             resourceClassName;

    /* The sampler for this resource */
    private AResourceSampler                                                   sampler;

    /**
     * This is passed to the debug log before subclass constructors run, so toString must not rely
     * on subclass fields.
     */
    protected AResource(Object realResource, ThreadLocalManager threadLocalManager, IMetricHandler metricHandler, ResourceMetricHome resourceMetricHome) {
        this.refToRealResource = new WeakReference<Object>(realResource);
        this.threadLocalManager = threadLocalManager;
        this.metricHandler = metricHandler;
        this.resourceMetricHome = resourceMetricHome;
        logger.debugParams("Creating resource object: {}", this);
    }


    public void getResourceStart() {
        getResourceStart(Thread.currentThread());
    }

    public void getResourceStart(Object token) {
        logger.traceParams("getResourceStart called for [{}] with token [{}]", getName(), token);
        // record the start time for this token unless one is already pending
        pendingRequests.putIfAbsent(token, ClockUtils.getCurrentTime());
        // Marks the current transaction as waiting even if a start time for this token was already
        // pending.
        notifyTransactionWaitingForResource(true);
    }

    public long getResourceFinish() {
        return getResourceFinish(Thread.currentThread());
    }

    public long getResourceFinish(Object token) {
        logger.traceParams("getResourceFinish called for [{}] with token [{}]", getName(), token);
        // Removing the entry means a second finish for the same token finds nothing and returns
        // -1.
        Long startTime = pendingRequests.remove(token);
        long elapsedTime = -1;
        if (startTime != null) {
            // For example, a start at 1000 ms and a finish at 1250 ms gives an elapsed time of 250
            // ms.
            elapsedTime = ClockUtils.getCurrentTime() - startTime;

            // If we don't have a metricHolder, lazily create it.
            if (metricHolder == null)
                initMetricHolder();
            // index 0: time waiting for the resource
            metricHolder.increment(0, elapsedTime);

            // index 1: count of requests served
            metricHolder.increment(1, 1);
            logger.traceParams("Took {} ms to acquire resource: {}", elapsedTime, token);
            reportResourceMetricToBT("Time Waiting For Resource", elapsedTime);
            notifyTransactionWaitingForResource(false);
        } else {
            // Debug only as this is perfectly valid use case.
            logger.traceParams("Did not find the object with token {}", token);
        }
        // Returns -1 when no matching start was recorded; AResourcePool relies on this to skip
        // tracking.
        return elapsedTime;
    }

    public int getNumberPendingRequests() {
        return pendingRequests.size();
    }

    /**
     * Report resource metrics to the BT context associated with the current thread. If no BT context is found,
     * no action is taken.
     *
     * @param metricName the name of the metric to update
     * @param elapsedTime the time elapsed to be added to the metric
     */
    protected void reportResourceMetricToBT(String metricName, long elapsedTime) {
        // Get the BT context from the thread local manager rather than from the token.
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        // A missing BT context or current transaction is not an error; nothing is reported.
        if (btContext == null) {
            return;
        }

        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        if (ctc == null) {
            // BT not found. noop
            return;
        }

        AgentBusinessTransaction bt = ctc.getTransaction();
        // Only transactions with a positive id and resources with a name get per-BT metrics.
        if (bt.getId() > 0 && getName() != null) {
            logger.traceParams("Updating resource metric for BT.  this=[{}] metricName=[{}] elapsedTime=[{}] ctc=[{}]",
                    this, metricName, elapsedTime, ctc);
            // Update the time
            ctc.incrementResourceTime(this, metricName, elapsedTime);

            if (metricName.equals("Time Owning Resource")) {
                // Assumes metricHolder exists; both callers that pass this name create it first.
                metricHolder.incrementResourceUsedByBT(bt.getId(), elapsedTime);
            }
        }
    }

    public void onReturnResource() {
        // noop
    }

    /**
     * Creates the metricHolder if not yet present
     */
    protected synchronized void initMetricHolder() {
        // Checked again under the lock because getResourceFinish tests the volatile field without
        // locking, so two threads can both get here.
        if (metricHolder == null)
            this.metricHolder = createMetricHolder();
    }

    protected ResourceMetricHolder createMetricHolder() {
        return new ResourceMetricHolder(this, metricHandler, resourceMetricHome);
    }

    /**
     * Getter to the associated sampler for this resource.
     */
    public AResourceSampler getSampler() {
        return sampler;
    }

    public void setSampler(AResourceSampler sampler) {
        this.sampler = sampler;
    }

    public Object getRealResource() {
        return refToRealResource.get();
    }

    protected String getResourceClassName() {
        // The class name is cached once it is found; while the resource is collected before first
        // use, this stays null.
        if (resourceClassName == null) {
            Object realResource = refToRealResource.get();
            if (realResource != null) {
                resourceClassName = realResource.getClass().getName();
            }
        }
        return resourceClassName;
    }

    public boolean isSupportedMetricType(String metricType) {
        return "Time Waiting For Resource".equals(metricType);
    }

    @VisibleForTesting
    protected void setMetricHolder(ResourceMetricHolder metricHolder) {
        this.metricHolder = metricHolder;
    }

    public long getTimeResourceOwned(Object realResource) {
        // The base class tracks no ownership and always returns -1; pools override this.
        return -1;
    }

    public String getResourceOwnedMetricTypeString() {
        return "Time Owning Resource";
    }

    public String toString() {
        return String.format("%s [real Resource:\"%s\"]", super.toString(), String.valueOf(getRealResource()));
    }

    /**
     * Notify the transaction that it is or is not currently waiting for this resource.
     *
     * @param isWaiting if the transaction is currently blocked waiting on the resource
     */
    protected void notifyTransactionWaitingForResource(boolean isWaiting) {
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        if (btContext != null) {
            ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
            if (ctc != null) {
                // Passing null clears the waiting marker on the transaction.
                ctc.notifyWaitingForResource(isWaiting ? this : null);
            }
        }
    }
}
