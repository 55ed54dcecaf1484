/*
 * Turns per-actor Akka samples into three averaged metrics for each actor name: mailbox size, time
 * in mailbox and processing time. reportAkkaMetrics reads the actor name by reflection and makes
 * sure an aggregator exists for each metric. It creates missing ones through the metric handler's
 * factory and caches them in three bounded maps keyed by actor name, then feeds each sample to its
 * aggregator. setEnableAkkaMetrics attaches this object to the hot enable/disable notifier or
 * detaches it. A disable, whether direct or through update, unregisters every cached aggregator
 * from the factory and empties the maps. Aggregators that the bounded maps drop on their own are
 * unregistered by the stale-entry listener.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.HotEnableDisableNotifier;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaMetricsReporter implements Observer {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.AkkaMetricsReporter");

    /**
     * Counter names form the last segment of each metric path; the two timing names carry their
     * unit in the name itself.
     */
    private final static String MAILBOX_SIZE = "mailbox-size";
    private final static String TIME_IN_MAILBOX = "time-in-mailbox (ms)";
    private final static String PROCESSING_TIME = "processing-time (ms)";

    private final IMetricHandler metricHandler;

    private final HotEnableDisableNotifier hotEnableDisableNotifier;

    /**
     * Mailbox-size aggregators keyed by actor name, capped at 2000 entries by the builder. Each of
     * the three maps gets its own stale listener, so an entry the map drops is also unregistered
     * from the aggregator factory rather than left registered with no cache entry.
     */
    private final AdaptableConcurrentHashMap<String, IMetricAggregator> mailBoxSizeMetricAggregatorMap =
    		new BoundedConcurrentReferenceHashMapBuilder<String, IMetricAggregator>()
		            .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
                    .withUpperLimit(2000)
                    .withServiceName("TransactionMonitoringService")
                    .withPropertyName("akka-metrics-aggregators-limit")
                    .withStaleEntryListener(new AkkaMetricAggregatorMapStaleListener())
                	.build();
    /**
     * Time-in-mailbox aggregators, bounded and wired to a listener the same way as the
     * mailbox-size map.
     */
    private final AdaptableConcurrentHashMap<String, IMetricAggregator> timeInMailBoxMetricAggregatorMap =
    		new BoundedConcurrentReferenceHashMapBuilder<String, IMetricAggregator>()
		            .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
                    .withUpperLimit(2000)
                    .withServiceName("TransactionMonitoringService")
                    .withPropertyName("akka-metrics-aggregators-limit")
                    .withStaleEntryListener(new AkkaMetricAggregatorMapStaleListener())
                	.build();
    /**
     * Processing-time aggregators, bounded and wired to a listener the same way as the other two
     * maps.
     */
    private final AdaptableConcurrentHashMap<String, IMetricAggregator> processingTimeMetricAggregatorMap =
    		new BoundedConcurrentReferenceHashMapBuilder<String, IMetricAggregator>()
			        .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
                    .withUpperLimit(2000)
                    .withServiceName("TransactionMonitoringService")
			        .withPropertyName("akka-metrics-aggregators-limit")
			        .withStaleEntryListener(new AkkaMetricAggregatorMapStaleListener())
                    .build();

    @Inject
    public AkkaMetricsReporter(MetricHandler metricHandler,
            HotEnableDisableNotifier hotEnableDisableNotifier) {
        this.metricHandler = metricHandler;
        this.hotEnableDisableNotifier = hotEnableDisableNotifier;
    }

    /**
     * Entry point for one sample of an actor. The actor name comes from the getter chain self,
     * path, name on invokedObject. Once a name resolves, all three Long values must be non-null,
     * because each report method unboxes its value with longValue.
     */
    public void reportAkkaMetrics(Object invokedObject, Long mailBoxSize, Long timeInMailBox, Long processingTime) {

        String actorName = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject,"self.path.name");

        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("Metrics for actor, ")
                .append(actorName)
                .append(" = ")
                .append("[mailBoxSize=")
                .append(mailBoxSize)
                .append("]")
                .append("[timeInMailBox=")
                .append(timeInMailBox)
                .append("]")
                .append("[processingTime=")
                .append(processingTime)
                .append("]")
            );
        }

        // An object whose name chain yields null produces no aggregators and no reports, only the
        // debug line above.
        if(actorName != null) {
            // Aggregators must be cached before reporting, because the report methods only look up
            // the maps and silently skip a metric whose aggregator is absent.
            this.ensureAggregatorsInCache(actorName);
            this.reportMailBoxSize(actorName, mailBoxSize);
            this.reportTimeInMailBox(actorName, timeInMailBox);
            this.reportProcessingTime(actorName, processingTime);
        }
    }


    /**
     * Fills each map independently with a get-then-put. When the factory returns null, for example
     * after a type mismatch or overflow, no entry is stored, so the next sample for that actor
     * tries to create it again.
     */
    private void ensureAggregatorsInCache(String actorName) {

        IMetricAggregator mailBoxSizeMetricAggregator = this.mailBoxSizeMetricAggregatorMap.get(actorName);
        if (mailBoxSizeMetricAggregator == null) {
        	mailBoxSizeMetricAggregator = this.getMailBoxSizeMetricAggregator(actorName);
            if (mailBoxSizeMetricAggregator != null) {
                this.mailBoxSizeMetricAggregatorMap.put(actorName, mailBoxSizeMetricAggregator);
            }
        }

        IMetricAggregator timeInMailBoxMetricAggregator = this.timeInMailBoxMetricAggregatorMap.get(actorName);
        if (timeInMailBoxMetricAggregator == null) {
        	timeInMailBoxMetricAggregator = this.getTimeInMailBoxMetricAggregator(actorName);
            if (timeInMailBoxMetricAggregator != null) {
                this.timeInMailBoxMetricAggregatorMap.put(actorName, timeInMailBoxMetricAggregator);
            }
        }

        IMetricAggregator processingTimeMetricAggregator = this.processingTimeMetricAggregatorMap.get(actorName);
        if (processingTimeMetricAggregator == null) {
        	processingTimeMetricAggregator = this.getProcessingTimeMetricAggregator(actorName);
            if (processingTimeMetricAggregator != null) {
                this.processingTimeMetricAggregatorMap.put(actorName, processingTimeMetricAggregator);
            }
        }

    }

    /**
     * Reports only when the cache holds an aggregator; a failed creation for this actor means the
     * sample is dropped without error.
     */
    private void reportMailBoxSize(String actorName, Long mailBoxSize) {

        IMetricAggregator mailBoxSizeMetricAggregator = this.mailBoxSizeMetricAggregatorMap.get(actorName);

        if (mailBoxSizeMetricAggregator != null) {
            mailBoxSizeMetricAggregator.report(mailBoxSize.longValue());
            logger.debug("reported the mailboxsize successfully");
        }
    }

    /**
     * Same lookup-then-report pattern as reportMailBoxSize, for time spent waiting in the mailbox.
     */
    private void reportTimeInMailBox(String actorName, Long timeInMailBox) {

            IMetricAggregator timeInMailBoxMetricAggregator = this.timeInMailBoxMetricAggregatorMap.get(actorName);

            if (timeInMailBoxMetricAggregator != null) {
                timeInMailBoxMetricAggregator.report(timeInMailBox.longValue());
                logger.debug("reported the timeinmailbox successfully");
            }
    }

    /**
     * Same lookup-then-report pattern, for processing time.
     */
    private void reportProcessingTime(String actorName, Long processingTime) {

            IMetricAggregator processingTimeMetricAggregator = this.processingTimeMetricAggregatorMap.get(actorName);

            if (processingTimeMetricAggregator != null) {
                processingTimeMetricAggregator.report(processingTime.longValue());
                logger.debug("reported the processingtime successfully");
            }
    }


    /**
     * Mailbox size uses COLLECTIVE cluster rollup, while the two timing metrics below use
     * INDIVIDUAL; every other metric setting is shared in getAkkaMetricAggregator.
     */
    private IMetricAggregator getMailBoxSizeMetricAggregator(String actorName) {
        return this.getAkkaMetricAggregator(actorName, MAILBOX_SIZE, MetricClusterRollupType.COLLECTIVE);
    }

    private IMetricAggregator getTimeInMailBoxMetricAggregator(String actorName) {
        return this.getAkkaMetricAggregator(actorName, TIME_IN_MAILBOX, MetricClusterRollupType.INDIVIDUAL);
    }
    
    private IMetricAggregator getProcessingTimeMetricAggregator(String actorName) {
        return this.getAkkaMetricAggregator(actorName, PROCESSING_TIME, MetricClusterRollupType.INDIVIDUAL);
    }

    /**
     * Builds the metric path from the fixed prefix, the actor name and the counter name. For an
     * actor named worker and MAILBOX_SIZE, the counter is mailbox-size under Agent, App,
     * Framework, Akka, worker. The identifier always uses AVERAGE aggregation, AVERAGE time rollup
     * and REGULAR_COUNTER hole handling, with only the cluster rollup varying.
     */
    private IMetricAggregator getAkkaMetricAggregator(String actorName, String counterMetric, MetricClusterRollupType clusterRollupType) {

            IMetricReporterFactory metricAggregatorFactory = null;

                metricAggregatorFactory = this.metricHandler.getAggregatorFactory();

            // Agent|App|Framework|Akka|{AKKA_ACTOR_NAME}|< ?Counter-Name? >
            CategoryNav metricPrefix = new CategoryNav("Agent");
            metricPrefix.addMetricLink("App");
            metricPrefix.addMetricLink("Framework");
            metricPrefix.addMetricLink("Akka");
            metricPrefix.addMetricLink(actorName);
            PerformanceCounter counterString = new PerformanceCounter(metricPrefix, counterMetric);

            AgentRawMetricIdentifier metricIdentifier =
                    new AgentRawMetricIdentifier(counterString.getStringRepresentation(), MetricAggregatorType.AVERAGE, MetricTimeRollupType.AVERAGE, clusterRollupType, MetricHoleHandlingType.REGULAR_COUNTER);

            // A type mismatch or metric overflow is logged as a warning and turned into a null
            // return, which callers treat as "no aggregator".
            try {
            	return metricAggregatorFactory.safeGetAggregator(metricIdentifier);
            } catch (MetricReporterTypeMismatchException mrtme) {
                logger.warn("Failed to create aggregator for Akka Metrics", mrtme);
            } catch (MetricOverflowException mofe) {
                logger.warn("Failed to create aggregator for Akka Metrics", mofe);
            }

            return null;
    }


    /**
     * Notifier callback. The argument is cast to Boolean, so a non-Boolean value throws. Only
     * false clears the cache; true does nothing, because aggregators are recreated lazily on the
     * next report.
     */
    @Override
    public void update(Observable o, Object enable) {
        if (!((Boolean) enable)) {
            logger.debug("Clearing the akka metric aggregator cache due to hot disable");
            this.clearMetricAggregatorCache();
        }
    }

    /**
     * Disabling deregisters first, so that no later notification arrives, then unregisters and
     * drops every cached aggregator. Enabling only subscribes to hot enable/disable notifications.
     */
    public void setEnableAkkaMetrics(boolean isEnabled) {
        if (!isEnabled) {
            this.hotEnableDisableNotifier.deregisterEnableDisableListeners(this);
            this.clearMetricAggregatorCache();
        } else {
            this.hotEnableDisableNotifier.registerHotEnableDisableObserver(this);
        }
    }



    /**
     * Aggregators are unregistered from the factory before the maps are cleared, since clearing
     * removes the only references this class holds to them.
     */
    private void clearMetricAggregatorCache() {

        IMetricReporterFactory metricAggregatorFactory;
        metricAggregatorFactory = this.metricHandler.getAggregatorFactory();

        for(IMetricAggregator aggregator : this.mailBoxSizeMetricAggregatorMap.values()) {
            metricAggregatorFactory.unregisterAggregator(aggregator);
        }
        for(IMetricAggregator aggregator : this.timeInMailBoxMetricAggregatorMap.values()) {
            metricAggregatorFactory.unregisterAggregator(aggregator);
        }
        for(IMetricAggregator aggregator : this.processingTimeMetricAggregatorMap.values()) {
            metricAggregatorFactory.unregisterAggregator(aggregator);
        }

        this.mailBoxSizeMetricAggregatorMap.clear();
        this.timeInMailBoxMetricAggregatorMap.clear();
        this.processingTimeMetricAggregatorMap.clear();
        logger.debug("Cleared the akka metric aggregator cache");
    }
    
    /**
     * Invoked by a bounded map with the value it dropped. The null check allows for a missing
     * value, and unregistering keeps the factory in step with the cache.
     */
    private class AkkaMetricAggregatorMapStaleListener implements AdaptableConcurrentHashMap. StaleEntryListener<IMetricAggregator> {
    	@Override
    	public void removedValue(IMetricAggregator metricAggregator) {
    		if (logger.isDebugEnabled()) {
    			logger.debug("Unregistering akka metric aggregator because its unused" + metricAggregator);
    		}
    		if (metricAggregator != null) {
    			IMetricReporterFactory metricAggregatorFactory = metricHandler.getAggregatorFactory();
                metricAggregatorFactory.unregisterAggregator(metricAggregator);
    		}
    	}
    }
}
