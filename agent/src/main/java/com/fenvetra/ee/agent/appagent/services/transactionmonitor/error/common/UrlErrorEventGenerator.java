/*
 * Periodically turns the per-error-code URL hit counts from HTTPErrorCodeReporter into application
 * events. The constructor schedules this instance on the given executor. Each run walks the
 * reporter's error-code keys and resolves a key's addid through ErrorProcessor when the key has
 * none. It then emits one AGENT_DIAGNOSTICS event of subtype HTTP_ERROR_CODE_DETAILS for each key
 * that has URLs, and clears that key's URLs so the next event starts a fresh interval. The time of
 * the last run that found entries is kept in a volatile long for readers on other threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentVolatileLongImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentVolatileLong;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UrlErrorEventGenerator implements IAgentRunnable
{
    /**
     * Default reporting period in seconds: 15 * 60 = 900, which becomes 900,000 ms after the
     * conversion below.
     */
    private static final long HTTP_ERROR_REPORTER_FREQUENCY = 15 * 60L; //15 mins
    private static final long HTTP_ERROR_REPORTER_FREQUENCY_MILLIS = HTTP_ERROR_REPORTER_FREQUENCY * 1000L;


    private final IADLogger logger;
    private final ErrorProcessor errorProcessor;
    private final IEventGenerationService eventService;
    private final HTTPErrorCodeReporter errorCodeInterceptorHelper;
    /**
     * Starts at construction time and is advanced only by runs that find a non-empty error map.
     */
    private IAgentVolatileLong timeOfLastErrorEventGeneratorRun;

    UrlErrorEventGenerator(ErrorProcessor errorProcessor, IADLogger logger, IEventGenerationService eventService, IAgentScheduledExecutorService scheduler, HTTPErrorCodeReporter errorCodeInterceptorHelper)
    {
        this.logger = logger;
        this.eventService = eventService;
        this.errorProcessor = errorProcessor;
        this.errorCodeInterceptorHelper = errorCodeInterceptorHelper;
        timeOfLastErrorEventGeneratorRun = new AgentVolatileLongImpl(ClockUtils.getCurrentTime());
        if (logger.isDebugEnabled() ) {
            logger.debug("UrlErrorEventGenerator created at " + new Date (timeOfLastErrorEventGeneratorRun.get()).toString());
        }

        final long currentTime = ClockUtils.getCurrentTime();
        // The url.error.report.frequency system property can override the period, given in
        // seconds: a value of 60 gives 60,000 ms, while a parse result of -1 falls back to the
        // 900,000 ms default.
        String overrideErrorReporterFrequency = SystemUtils.getProperty("url.error.report.frequency");
        long errorReporterFrequency = StringOperations.safeParseLong(overrideErrorReporterFrequency);
        if (errorReporterFrequency == -1L) {
            errorReporterFrequency = HTTP_ERROR_REPORTER_FREQUENCY_MILLIS;
        } else {
            errorReporterFrequency = errorReporterFrequency * 1000L;
        }
        // The first run waits for a delay that ClockUtils derives from the current time and the
        // period; after that, runs repeat with the period as a fixed delay.
        final long initialDelayTime = ClockUtils.getTimeUntilNextHourlySyncedDurationStart(currentTime, errorReporterFrequency );
        scheduler.scheduleWithFixedDelay(this, initialDelayTime, errorReporterFrequency,AgentTimeUnit.MILLISECONDS);
    }

    @Override
    public void run()
    {
        // Send the URLs that caused HTTP error codes
        final ADConcurrentHashMap<HttpErrorCodeKey, HttpErrorCodeKey> errorURLMap = errorCodeInterceptorHelper.getAllErrorURLs();
        final long currentTime  = ClockUtils.getCurrentTime();

        if (logger.isDebugEnabled() ) {
            logger.debug("UrlErrorEventGenerator.run() running at " + new Date (timeOfLastErrorEventGeneratorRun.get()).toString());
        }

        if (!errorURLMap.isADCHMEmpty()) {
            final ADIterator<HttpErrorCodeKey> it = errorURLMap.keySetIterator();
            while(it.hasNext()) {
                final HttpErrorCodeKey nextEntry = it.next();
                final int errorCode = nextEntry.getErrorCode();
                long addid = nextEntry.getAddid();
                // An addid of 0 means the key is not yet tied to one, so it is looked up in
                // ErrorProcessor's map by error code and cached on the key, and later runs skip
                // the lookup.
                if (addid == 0) {
                    ADLong lAddId = (ADLong) errorProcessor.getAddIdForErrorCodes().get(errorCode);
                    if (lAddId != null) {
                        addid = lAddId.get();
                        nextEntry.setAddid(addid);
                    }
                }

                // Keys whose addid is still 0 are left untouched and keep their URL counts for a
                // later run.
                if (addid != 0) {
                    final ADConcurrentHashMap<String, IAgentAtomicInteger> urls = nextEntry.getValue();
                    if ((urls != null) && !urls.isADCHMEmpty()) {
                        // URL counts are copied into a plain string map, for example /cart mapped
                        // to "3", because the event payload is built from a Map of strings.
                        final Map<String,String> urlInString = new HashMap<String,String>();
                        final ADIterator<String> stringIt = urls.keySetIterator();
                        while (stringIt.hasNext()) {
                            final String s = stringIt.next();
                            final IAgentAtomicInteger count = urls.get(s);
                            urlInString.put(s,Integer.toString(count.get()));
                        }

                        if (logger.isDebugEnabled() ) {
                            logger.debug( "URLs causing " + Integer.toString(errorCode) + " in last 15 minutes " + urlInString);
                        }

                        // The event spans from the key's interval start, set when its URLs were
                        // last cleared, to the current time.
                        final AgentEventData eventData = new AgentEventData(nextEntry.getIntervalStartTimestamp(),
                                NotificationSeverity.ERROR,
                                EventType.AGENT_DIAGNOSTICS,
                                urlInString,
                                "URLs that caused " + Integer.toString(errorCode) + " errors in 15 minute interval",
                                addid
                        );


                        eventData.setEndTime(currentTime);
                        eventData.setSubType("HTTP_ERROR_CODE_DETAILS");
                        eventService.addApplicationEvent(eventData);
                        // Clearing after sending empties the counts and moves the interval start
                        // to now, so the next event for this code begins at this run.
                        nextEntry.clearURLs(currentTime);
                    }
                }
            }
            // Updated whenever the map held entries, even if no event was sent.
            timeOfLastErrorEventGeneratorRun.set(currentTime);
        }
    }

    public long getTimeOfLastErrorEventGeneratorRun() {
        return timeOfLastErrorEventGeneratorRun.get();
    }
}
