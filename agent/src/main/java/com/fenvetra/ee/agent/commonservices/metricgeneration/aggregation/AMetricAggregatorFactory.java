/*
 * Implements lookup-or-create of aggregators on top of abstract storage hooks that subclasses
 * supply. safeGetAggregator looks the name up, checks the kind, checks the weight against the
 * limit, creates by kind, stores through registerNewAggregator and then re-reads what is stored;
 * registerAggregator does the same for aggregators built elsewhere. aggregateAll has the subclass
 * collate every aggregator into registered and unregistered lists, then trims the registered list;
 * markRegistered hands metrics the controller accepted back to the subclass. Limit hits raise an
 * internal event, throttled through the event service.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.RawMetrics;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricTypeException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricUnavailableException;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The rules common to metric aggregator registries: one aggregator per metric name, of the kind
 * the name was first asked with; a limit on how many metrics are tracked; values collected per
 * timeslice, with metrics not yet registered with the controller kept apart. Subclasses keep the
 * maps.
 */
public abstract class AMetricAggregatorFactory implements IMetricAggregatorFactory {

    /** At most one metric-limit event every 15 minutes. */
    private static final int LIMIT_EVENT_INTERVAL_MS = 15 * 60 * 1000;

    protected final ILogger logger;
    protected final IEventGenerationService eventGenerationService;
    /**
     * Volatile, so setMaxMetricsAllowed takes effect for the next check from any thread. It is
     * compared with currentWeight() using >=, so with a limit of 5000 and a weight of 5000 the
     * next new metric is refused; lowering it removes nothing already tracked.
     */
    private volatile int maxMetricsAllowed;

    protected AMetricAggregatorFactory(ILogger logger, IEventGenerationService eventGenerationService, int maxMetricsAllowed) {
        this.logger = logger;
        this.eventGenerationService = eventGenerationService;
        this.maxMetricsAllowed = maxMetricsAllowed;
    }

    // ------------------------------------------------------------ kept by subclasses

    protected abstract IMetricAggregator getMetricAggregator(AgentRawMetricIdentifier metricId);

    /**
     * safeGetAggregator always passes a non-null array here, empty when no other names were given.
     */
    protected abstract void registerNewAggregator(IMetricAggregator aggregator, AgentRawMetricIdentifier metricIdentifier,
                                                  AgentRawMetricIdentifier[] otherNames);

    protected abstract void addUnregisteredAggregator(IMetricAggregator unregAggregator);

    protected abstract IMetricAggregator moveMetricToRegistered(AgentRawMetricIdentifier metricIdentifier,
                                                                IMetricAggregator metricAggregator);

    protected abstract void collateAllAggregators(List<AgentRawMetricData> registeredMetrics,
                                                  List<AgentRawMetricData> unregisteredMetrics, ILogger logger);

    protected abstract Collection<IMetricAggregator> getAllUnregisteredAggregators();

    /**
     * The figure the metric limit is measured against in checkLimit and registerAggregator.
     */
    protected abstract int currentWeight();

    // ------------------------------------------------------------ rules

    public int getMaxMetricsAllowed() {
        return maxMetricsAllowed;
    }

    @Override
    public void setMaxMetricsAllowed(int maxMetricsAllowed) {
        this.maxMetricsAllowed = maxMetricsAllowed;
    }

    @Override
    public IMetricAggregator createAggregator(MetricAggregatorType aggregatorType) {
        // The exception is not declared, so it is unchecked and reaches the caller as a runtime
        // error.
        if (aggregatorType == null) {
            throw new InvalidMetricTypeException("metric kind must be given");
        }
        switch (aggregatorType) {
            case SUM:
                return new SumMetricAggregator();
            case AVERAGE:
                return new AverageMetricAggregator();
            case ADVANCED_AVERAGE:
                return new AdvancedAverageMetricAggregator();
            case OBSERVATION:
                return new ObservationMetricAggregator();
            case OBSERVATION_FOREVERINCREASING:
                return new ObservationForeverIncreasingMetricAggregator();
            // Any other kind is refused here; such aggregators come in through registerAggregator.
            default:
                throw new InvalidMetricTypeException("No aggregator of kind " + aggregatorType
                        + " can be created here; register one built by its algorithm");
        }
    }

    @Override
    public IMetricAggregator safeGetAggregator(AgentRawMetricIdentifier metricIdentifier)
            throws MetricOverflowException, MetricReporterTypeMismatchException {
        return safeGetAggregator(metricIdentifier, new AgentRawMetricIdentifier[0]);
    }

    @Override
    public IMetricAggregator safeGetAggregator(AgentRawMetricIdentifier metricIdentifier, AgentRawMetricIdentifier[] otherNames)
            throws MetricOverflowException, MetricReporterTypeMismatchException {
        IMetricAggregator existing = getMetricAggregator(metricIdentifier);
        // A name already tracked is returned after the kind check only; the limit is not checked,
        // so existing metrics keep working above it.
        if (existing != null) {
            checkType(metricIdentifier, existing);
            return existing;
        }
        // Only a new name can hit the limit; reaching it reports the event and throws before
        // anything is created.
        checkLimit(metricIdentifier);
        IMetricAggregator created = createAggregator(metricIdentifier.getAggregatorType());
        registerNewAggregator(created, metricIdentifier, otherNames == null ? new AgentRawMetricIdentifier[0] : otherNames);
        // The stored aggregator is re-read because the subclass decides what it keeps: if it holds
        // a different one under the name, that one is returned after its kind is checked; if it
        // holds none, the new one is returned untracked.
        IMetricAggregator held = getMetricAggregator(metricIdentifier);
        if (held == null) {
            return created;
        }
        checkType(metricIdentifier, held);
        return held;
    }

    @Override
    public IMetricAggregator getAggregator(AgentRawMetricIdentifier metricIdentifier) throws MetricUnavailableException {
        // Unlike safeGetAggregator this never creates, and unknown names throw.
        IMetricAggregator existing = getMetricAggregator(metricIdentifier);
        if (existing == null) {
            throw new MetricUnavailableException("No aggregator tracks metric [" + metricIdentifier.getName() + "]");
        }
        return existing;
    }

    /**
     * Tracks an aggregator built elsewhere (e.g. a percentile of an algorithm). At the metric
     * limit it is kept as not registered, so its values are not sent.
     */
    @Override
    public IMetricAggregator registerAggregator(AgentRawMetricIdentifier metricIdentifier, IMetricAggregator aggregator) {
        IMetricAggregator existing = getMetricAggregator(metricIdentifier);
        // The tracked aggregator wins and the one passed in is discarded, with no kind check.
        if (existing != null) {
            return existing;
        }
        // At the limit nothing is thrown; the aggregator is kept apart as unregistered and still
        // returned to the caller.
        if (currentWeight() >= maxMetricsAllowed) {
            reportLimitReached(metricIdentifier);
            addUnregisteredAggregator(aggregator);
            return aggregator;
        }
        registerNewAggregator(aggregator, metricIdentifier, new AgentRawMetricIdentifier[0]);
        IMetricAggregator held = getMetricAggregator(metricIdentifier);
        return held != null ? held : aggregator;
    }

    @Override
    public RawMetrics aggregateAll(int maxMetrics, ILogger logger) {
        List<AgentRawMetricData> registered = new ArrayList<AgentRawMetricData>();
        List<AgentRawMetricData> unregistered = new ArrayList<AgentRawMetricData>();
        collateAllAggregators(registered, unregistered, logger);
        // A maxMetrics of zero or below means no trimming. Example: 1200 registered values with
        // maxMetrics 1000 logs a drop of 200 and keeps the first 1000 in collation order;
        // unregistered values are never trimmed. The copy keeps the result from holding a view of
        // the longer list.
        if (maxMetrics > 0 && registered.size() > maxMetrics) {
            logger.warn("Dropping " + (registered.size() - maxMetrics) + " metric values over the limit of " + maxMetrics);
            registered = new ArrayList<AgentRawMetricData>(registered.subList(0, maxMetrics));
        }
        return new RawMetrics(registered.toArray(new AgentRawMetricData[registered.size()]),
                unregistered.toArray(new AgentRawMetricData[unregistered.size()]));
    }

    @Override
    public void markRegistered(List<AgentRawMetricData> registeredMetrics) {
        // Null is ignored, and entries without an aggregator are skipped.
        if (registeredMetrics == null) {
            return;
        }
        for (AgentRawMetricData data : registeredMetrics) {
            if (data.getAggregator() != null) {
                moveMetricToRegistered(data.getMetricIdentifier(), data.getAggregator());
            }
        }
    }

    /**
     * Adds one aggregator's timeslice value under each of its names: names that carry a
     * controller id go to the registered list, the others to the list still to register. An
     * aggregator whose value did not change adds nothing.
     */
    protected void collateMetricWithIds(IMetricAggregator aggregator, List<AgentRawMetricIdentifier> ids,
                                        List<AgentRawMetricData> registeredMetrics,
                                        List<AgentRawMetricData> unregisteredMetrics, ILogger logger) {
        // Null or empty input adds nothing and does not call aggregate.
        if (aggregator == null || ids == null || ids.isEmpty()) {
            return;
        }
        // An unchanged aggregator is still aggregated when any of its names lacks a controller id,
        // so a registration request carries a value. Example: names A registered and B not,
        // aggregator unchanged, gives A in the registered list and B in the unregistered list; if
        // all names are registered and nothing changed, nothing is added.
        boolean anyUnregistered = false;
        for (AgentRawMetricIdentifier id : ids) {
            if (!id.isRegistered()) {
                anyUnregistered = true;
            }
        }
        if (!anyUnregistered && !aggregator.isChanged()) {
            return;
        }
        RawMetricValue value;
        try {
            // aggregate is called once and its value shared by every name, since an aggregator
            // such as AverageMetricAggregator resets its totals when aggregated.
            value = aggregator.aggregate();
        } catch (RuntimeException e) {
            // On failure none of the names get a value for this timeslice.
            logger.warn("Could not aggregate metric " + ids.get(0), e);
            return;
        }
        for (AgentRawMetricIdentifier id : ids) {
            AgentRawMetricData data = new AgentRawMetricData(id, value, aggregator);
            if (id.isRegistered()) {
                registeredMetrics.add(data);
            } else {
                unregisteredMetrics.add(data);
            }
        }
    }

    private void checkType(AgentRawMetricIdentifier asked, IMetricAggregator held) throws MetricReporterTypeMismatchException {
        MetricAggregatorType wanted = asked.getAggregatorType();
        // A request without a kind matches anything, and a DummyAggregator never causes a
        // mismatch.
        if (wanted != null && held.getType() != wanted && !(held instanceof DummyAggregator)) {
            throw new MetricReporterTypeMismatchException("Metric [" + asked.getName() + "] is tracked as "
                    + held.getType() + ", asked as " + wanted);
        }
    }

    private void checkLimit(AgentRawMetricIdentifier metricIdentifier) throws MetricOverflowException {
        if (currentWeight() >= maxMetricsAllowed) {
            reportLimitReached(metricIdentifier);
            throw new MetricOverflowException("Metric limit of " + maxMetricsAllowed + " reached, ["
                    + metricIdentifier.getName() + "] is not tracked");
        }
    }

    private void reportLimitReached(AgentRawMetricIdentifier metricIdentifier) {
        // With no event service no event is raised, but checkLimit still throws.
        if (eventGenerationService == null) {
            return;
        }
        try {
            // The warning and the event both happen only when the event generator reports the
            // interval since the last such event has passed, so the log is throttled too.
            if (eventGenerationService.getInternalEventGenerator()
                    .lastEventTimedOut(EventType.AGENT_METRIC_REG_LIMIT_REACHED, LIMIT_EVENT_INTERVAL_MS)) {
                String message = "Metric registration limit of " + maxMetricsAllowed + " reached";
                logger.warn(message + ", last metric refused: " + metricIdentifier.getName());
                eventGenerationService.getInternalEventGenerator()
                        .throwCappedInternalEvent(EventType.AGENT_METRIC_REG_LIMIT_REACHED, message);
            }
        } catch (RuntimeException e) {
            // Errors are swallowed so event reporting cannot keep checkLimit from throwing
            // MetricOverflowException or registerAggregator from keeping the aggregator apart.
            logger.debug("Could not report the metric limit event", e);
        }
    }
}
