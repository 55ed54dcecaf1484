/*
 * Registers raw metrics with the controller and publishes timeslice metric data to it, using
 * requests and response parsing that subclasses supply through abstract hooks. registerMetrics
 * splits large lists into chunks, and doRegisterMetrics sends each chunk, copies the ids the
 * controller assigns onto the metrics and blacklists names that come back rejected. publish then
 * sends only metrics that already carry ids. The blacklist set and its limit flag are shared
 * state, cleared only by hotDisable. Failures reach callers through subclass hooks and through
 * MetricRegistrationException or MetricSendException.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.IMetricSubscriber;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IMetricDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricRegistrationRequest;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.CollectionUtils;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AMetricSubscriber implements IMetricSubscriber {

    protected ILogger logger;

    /**
     * Character cap passed to CollectionUtils.logElements when rejected names are listed.
     */
    private static final int MAX_BAD_METRIC_LOG_CHARS = 100;
    /**
     * Largest number of metrics sent in one registration request; larger lists are split into
     * chunks of this size.
     */
    private static final int MAX_REGISTRATION_LOAD = 500;

    protected String controllerHost;
    protected int controllerPort;
    protected IEventGenerationService egs;

    /**
     * Set once a name could not be added because the blacklist was full; volatile so the write is
     * visible across threads. Reset only by hotDisable.
     */
    protected volatile boolean blacklistLimitHit = false;
    /**
     * Names in this set are left out of later registration requests.
     */
    protected ADConcurrentSet<String> blacklistedMetrics = new ADConcurrentSet<String>();


    protected AMetricSubscriber(ILogger logger,int controllerPort, String controllerHost, IEventGenerationService egs) {
        this.logger = logger;
        this.controllerPort = controllerPort;
        this.controllerHost = controllerHost;
        this.egs = egs;
    }

    protected abstract AgentType getAgentType();
    protected abstract int getMetricBlacklistLimit();
    protected abstract IMetricRegistrationRequest getMetricRegistrationRequest();

    protected abstract IMetricRegistrationRequest getMetricRegistrationResponse(IMetricRegistrationRequest request, String responseBody)
            throws ResponseReadException;
    protected abstract void handleRegistrationRequestError(List<AgentRawMetricData> unregisteredMetrics,
                                                           IHttpExecutionResponse httpExecutionResponse) throws MetricRegistrationException;

    protected abstract void handleRegistrationFailed(List<AgentRawMetricData> unregisteredMetrics);

    protected abstract void onMetricRegistrationEndEvent(List<RawMetricIdentifier> metricIDList,
                                                         Map<String, String> registeredMetrics,
                                                         List<AgentRawMetricData> unregisteredMetrics,
                                                         Set<String> invalidMetricNameSet);

    protected abstract IMetricDataRequest getMetricDataRequest();

    protected abstract IMetricDataRequest getMetricDataResponse(IHttpExecutionResponse httpExecutionResponse)
            throws ResponseReadException;
    protected abstract void handleEmptyMetricDataRequest(IMetricDataRequest request);
    protected abstract void handleMetricSendFailureEvent(MetricsForTimeslice metricsForTimeslice);
    protected abstract void handleMetricDataResponse(MetricsForTimeslice metrics, IMetricDataRequest request,
                                                     IMetricDataRequest metricDataRequestResponse);

    protected abstract boolean isShouldMergeDuplicateMetrics();

    /**
     * Set after a non-zero execution code is logged and cleared by the next zero code, so a run of
     * failed registrations logs only the first one.
     */
    private boolean loggedOnce = false;

    public List<AgentRawMetricData> registerMetrics(List<AgentRawMetricData> unregisteredMetrics,
                                                    IMetricAggregatorFactory aggregatorFactory)
            throws MetricRegistrationException {

        // A null or empty list, or a call made before isInitialized is true, yields an empty list
        // rather than an exception.
        if (unregisteredMetrics == null || unregisteredMetrics.isEmpty()) {
            if (logger.isTraceEnabled()) {
                logger.trace("No metrics to process");
            }
            return CollectionHelper.emptySerializableList();
        }

        if (!isInitialized()) {
            if (logger.isTraceEnabled()) {
                logger.trace("Config channel is not initialized");
            }
            return CollectionHelper.emptySerializableList();
        }

        // Example: 1,200 metrics go out as chunks of 500, 500 and 200. A list of exactly 500 takes
        // the single-call branch.
        if (unregisteredMetrics.size() > MAX_REGISTRATION_LOAD) {
            List<AgentRawMetricData> allSuccessfullyRegisteredMetrics = CollectionHelper.createLinkedList();
            List<AgentRawMetricData> unregisteredChunk = CollectionHelper.createLinkedList();
            int chunkCount = 0;
            Iterator<AgentRawMetricData> iterator = unregisteredMetrics.iterator();
            while (iterator.hasNext()) {
                AgentRawMetricData metric = iterator.next();
                unregisteredChunk.add(metric);

                // Keeps filling the chunk until it holds 500 or the iterator is exhausted, so the
                // final partial chunk is still sent.
                if (++chunkCount < MAX_REGISTRATION_LOAD && iterator.hasNext()) {
                    continue;
                }

                // An exception from any chunk propagates at once, so later chunks are not sent and
                // earlier results are not returned, although those metrics keep the ids already
                // written into them.
                List<AgentRawMetricData> registeredChunk = doRegisterMetrics(unregisteredChunk, aggregatorFactory);
                allSuccessfullyRegisteredMetrics.addAll(registeredChunk);
                // The same list object is reused for the next chunk, so it is emptied after each
                // send.
                unregisteredChunk.clear();
                chunkCount = 0;
            }

            return allSuccessfullyRegisteredMetrics;
        } else {
            return doRegisterMetrics(unregisteredMetrics, aggregatorFactory);
        }
    }

    private List<AgentRawMetricData> doRegisterMetrics(List<AgentRawMetricData> unregisteredMetrics,
                                                       IMetricAggregatorFactory aggregatorFactory)
            throws MetricRegistrationException {
        // Returned as is on the early exits, so those paths tell the caller nothing was
        // registered.
        List<AgentRawMetricData> successfullyRegisteredMetrics = CollectionHelper.emptySerializableList();
        if (logger.isDebugEnabled()) {
            logger.debug("Registering metrics with the Controller");
        }

        IMetricRegistrationRequest request = getMetricRegistrationRequest();

        List<RawMetricIdentifier> metricIDList = new ArrayList<RawMetricIdentifier>();
        for (AgentRawMetricData metric : unregisteredMetrics) {
            // Blacklisted names are kept out of the request, but the later loop still walks every
            // metric in the input list.
            if (blacklistedMetrics.contains(metric.getMetricIdentifier().getName())) {
                continue;
            }

            metricIDList.add(metric.getMetricIdentifier().toDTO());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Added for metric registration " + CollectionHelper.collectionToString(metricIDList));
        }
        request.setUnregisteredMetrics(metricIDList, getAgentType());

        IHttpExecutionResponse httpExecutionResponse = request.sendRequest();
        // A connection limit alone returns the empty list without calling
        // handleRegistrationRequestError. Exceptions and non-OK statuses go to that hook, and if
        // the hook returns without throwing, the response body is parsed anyway.
        if (httpExecutionResponse.isExceptionHappened() || httpExecutionResponse.isStatusNotOk() ||
                httpExecutionResponse.isConnectionLimitActive()) {
            logger.warn("Problem registering metrics: " + httpExecutionResponse.getExceptionMessage());
            if (httpExecutionResponse.isConnectionLimitActive()) {
                return successfullyRegisteredMetrics;
            }
            handleRegistrationRequestError(unregisteredMetrics, httpExecutionResponse);
        }

        String responseBody = httpExecutionResponse.getResponseBody();

        if (logger.isDebugEnabled()) {
            logger.debug("Response body for metric registration " + responseBody);
        }

        // An empty body is only logged here; it still goes to getMetricRegistrationResponse, and a
        // parse failure lands in the catch below.
        if (StringOperations.isEmpty(responseBody)) {
            logger.warn("Invalid metric registration response from Controller");
        }

        try {

            IMetricRegistrationRequest response = getMetricRegistrationResponse(request, responseBody);

            Map<String, String> registeredMetrics = response.getRegisteredMetrics();

            // A non-zero execution code means nothing was registered. The error is logged only
            // when debug logging is on, and only for the first of consecutive failures.
            if (response.getExecutionCode() != 0) {

                if (logger.isDebugEnabled() && !loggedOnce) {
                    loggedOnce = true;
                    logger.error("Metric registration error: [" + response.getExecutionOutput() + "]");
                }
                return successfullyRegisteredMetrics;
            } else {
                loggedOnce = false;
            }

            // A missing or empty map is treated as a rejection of the whole batch. Every name is
            // blacklisted, purged from the aggregator when a factory is given, and passed to
            // handleRegistrationFailed. The exception thrown here is caught by the catch below and
            // wrapped in a second MetricRegistrationException.
            if (registeredMetrics == null || registeredMetrics.isEmpty()) {
                //Error invalid response or rejected registration. Remove all metrics from aggregator
                List<String> unregisteredNames = new ArrayList<String>(unregisteredMetrics.size());
                for (AgentRawMetricData unregisteredMetric : unregisteredMetrics) {
                    String name = unregisteredMetric.getMetricIdentifier().getName();
                    unregisteredNames.add(name);

                    flagMetricAsBlacklisted(name);

                    if (aggregatorFactory != null) {
                        aggregatorFactory.purge(unregisteredMetric.getMetricIdentifier());
                    }
                }

                handleRegistrationFailed(unregisteredMetrics);

                throw new MetricRegistrationException(
                        "Invalid metric registration response from controller, empty map returned. Metrics sent for registration \n" +
                                CollectionHelper.collectionToString(unregisteredNames) + "\nResponse Object :" +
                                responseBody
                );
            }

            successfullyRegisteredMetrics = CollectionHelper.createLinkedList();

            Set<String> invalidMetricNameSet = new HashSet<String>();

            // Names the controller reports as invalid are blacklisted even if they were not part
            // of this batch.
            for (String invalidMetricName : response.getInvalidMetrics()) {
                flagMetricAsBlacklisted(invalidMetricName);
                invalidMetricNameSet.add(invalidMetricName);
            }

            // A metric counts as registered only if the map gives it a non-empty id that
            // safeParseLong turns into 0 or more. Otherwise its name is marked invalid and
            // blacklisted.
            for (AgentRawMetricData metric : unregisteredMetrics) {
                String name = metric.getMetricIdentifier().getName();
                String idString = registeredMetrics.get(name);
                if (StringOperations.isEmpty(idString)) {
                    invalidMetricNameSet.add(name);
                    flagMetricAsBlacklisted(name);
                    continue;
                }

                long id = StringOperations.safeParseLong(idString);
                if (id < 0) {
                    invalidMetricNameSet.add(name);
                    flagMetricAsBlacklisted(name);
                    continue;
                }

                // The id is written into the caller's metric identifier in place, and the same
                // metric object goes into the result list.
                metric.getMetricIdentifier().setId(id);
                successfullyRegisteredMetrics.add(metric);
            }

            if (!invalidMetricNameSet.isEmpty()) {
                logger.warn("Error in registering following metrics with controller ");
                CollectionUtils.logElements(invalidMetricNameSet, logger, CollectionUtils.LogType.WARN, MAX_BAD_METRIC_LOG_CHARS);
            }

            //Hands the registered and rejected metrics to the subclass
            onMetricRegistrationEndEvent(metricIDList, registeredMetrics,unregisteredMetrics,invalidMetricNameSet);
        } catch (Throwable t) {
            // Any failure in parsing, in the subclass hooks or in the empty-map case ends here, so
            // callers see only MetricRegistrationException with the raw response body attached.
            logger.warn("Problem registering metrics with controller : ", t);
            throw new MetricRegistrationException(
                    "Error registering metrics with controller. Response:" + responseBody,
                    t
            );
        }
        return successfullyRegisteredMetrics;
    }

    private void flagMetricAsBlacklisted(String metricName) {
        // The limit is checked before adding, even for a name already in the set. With a limit of
        // 3 and three names stored, any further call takes the cap path and adds nothing.
        if (blacklistedMetrics.size() + 1 > getMetricBlacklistLimit()) {
            fireMetricBlacklistCapIfNeeded();
            blacklistLimitHit = true;
            return;
        }
        blacklistedMetrics.add(metricName);
    }

    /**
     * The event is raised at most once per 15 * 60 * 1000 = 900,000 ms. throwCappedInternalEvent
     * stamps the same type key that lastEventTimedOut reads, which is what makes the interval
     * hold. The details list every name currently blacklisted.
     */
    private void fireMetricBlacklistCapIfNeeded() {

        EventType type = EventType.AGENT_METRIC_BLACKLIST_REG_LIMIT_REACHED;
        if (egs.getInternalEventGenerator().lastEventTimedOut(type, 15 * 60 * 1000)) {
            String message = "Metric registration blacklist limit reached. " +
                    "Future metrics will not be registered.";

            logger.warn(message);
            Map<String, String> details = new HashMap<String, String>();
            details.put("Blacklisted metrics",
                    StringOperations.convertToCommaSeparateString(blacklistedMetrics.getProperSet()));
            egs.getInternalEventGenerator().throwCappedInternalEvent(type, message, details);
        }
    }

    /**
     * Sends metrics to the controller
     *
     * @param metrics The collection of metrics for the timeslice
     * @throws com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendException if there is an exception sending the metrics
     */
    public void publish(MetricsForTimeslice metrics) throws MetricSendException {
        if (logger.isTraceEnabled()) {
            logger.trace("Sending metric data to controller on host-[" + controllerHost + "] controller port [" + controllerPort + "]");
        }


        IMetricDataRequest request = getMetricDataRequest();
        // The request is dated with the timeslice start, not the send time.
        request.setTimestamp(metrics.getTimesliceStartTimestamp());
        // Merging rewrites the timeslice's own metric collection before the registered array is
        // read.
        if (isShouldMergeDuplicateMetrics()) {
            metrics.getMetrics().fixDuplicateMetrics(logger);
        }
        // Only metrics that already hold controller ids are sent; unregistered metrics in the same
        // timeslice are left out.
        AgentRawMetricData[] registeredMetrics = metrics.getMetrics().getRegisteredMetrics();
        for (AgentRawMetricData metric : registeredMetrics) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding metric to the Queue to publish [" + metric.getMetricIdentifier().getName() + "]");
            }
            request.addMetric(metric.toDTO());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Now publishing " + registeredMetrics.length + " metric data to the controller.");
        }

        IHttpExecutionResponse httpExecutionResponse = request.sendRequest();

        // Unlike registration, an active connection limit alone is not a failure here. When it
        // comes with a failure, only the warning is skipped; the failure hook and the exception
        // still happen.
        if (httpExecutionResponse.isExceptionHappened() || httpExecutionResponse.isStatusNotOk()) {
            if (!httpExecutionResponse.isConnectionLimitActive()) {
                logger.warn("Error sending metric data to controller:" + httpExecutionResponse.getExceptionMessage());
            }
            handleMetricSendFailureEvent(metrics);
            throw new MetricSendException(httpExecutionResponse.getExceptionMessage());
        }

        // Runs before the response is parsed, so the count is reported even if reading the
        // response fails afterwards.
        report2MetricManager(registeredMetrics.length);

        IMetricDataRequest response = null;

        try {
            response = getMetricDataResponse(httpExecutionResponse);
            if (logger.isDebugEnabled()) {
                logger.debug("Successfully published " + registeredMetrics.length + " metric data to the controller.");
            }
        } catch (ResponseReadException e) {
            logger.error("Error occurred in getting metric data response from the Controller", e);
            handleMetricSendFailureEvent(metrics);
            throw new MetricSendException(e);
        }

        // Receives both the request that was sent and the parsed reply.
        handleMetricDataResponse(metrics, request, response);
    }

    public void hotDisable() {
        if (logger.isDebugEnabled()) {
            logger.debug("Hot disable metric subscriber");
        }

        // Clears the blacklist and the limit flag, so rejected names are tried again after the
        // subscriber is re-enabled.
        blacklistedMetrics.clear();
        blacklistLimitHit = false;
    }

    public void hotEnable() {
        if (logger.isDebugEnabled()) {
            logger.debug("Hot enable metric subscriber");
        }
    }
    public abstract boolean isInitialized();
    /**
     * Called once per successful send with the number of metrics sent.
     */
    public void report2MetricManager(int size) {} //Empty, subclasses may override
}
