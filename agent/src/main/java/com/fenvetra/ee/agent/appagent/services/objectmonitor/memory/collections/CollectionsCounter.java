/*
 * Counts how often the tracked-collections limit in its message is reached, and reports that count
 * every five minutes. Any thread may call increment() to bump the shared atomic counter. The
 * constructor starts a reporter on the given scheduler. Each run of the reporter reads the count,
 * builds the message, resets the count to zero, then logs it at info and raises an internal event.
 * A window with no breaches produces no log line and no event.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class CollectionsCounter {

	private IADLogger logger;
	private AtomicLong limitBreachedCounter = new AtomicLong(0);
	private static int LIMIT_BREACHED_REPORTER_INTERVAL_IN_MILLIS = 300000;
	private Runnable limitBreachedReporter = new LimitBreachedEventAndLogReporter();
	private IEventGenerationService eventService;

    public CollectionsCounter(IADLogger logger, ScheduledExecutorService scheduler, IEventGenerationService eventService) {
        this.logger = logger;
        this.eventService = eventService;
        // The first report comes one full interval (300000 ms) after construction, and later
        // reports follow at that same fixed rate.
        scheduler.scheduleAtFixedRate(limitBreachedReporter, LIMIT_BREACHED_REPORTER_INTERVAL_IN_MILLIS,
                LIMIT_BREACHED_REPORTER_INTERVAL_IN_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void increment() {
        limitBreachedCounter.getAndIncrement();
    }

    private class LimitBreachedEventAndLogReporter implements Runnable {
        @Override
        public void run() {
            if (limitBreachedCounter.get() > 0L) {
                StringBuilder sb = new StringBuilder();
                sb.append("Maximum number of collections tracked limit reached [ ")
                        .append(limitBreachedCounter.toString()).append(" ] times in the last ")
                        .append((LIMIT_BREACHED_REPORTER_INTERVAL_IN_MILLIS / (60*1000))).append(" mins");
                String msg = sb.toString();
                limitBreachedCounter.set(0L);
                logger.info(msg);
                eventService.getInternalEventGenerator().throwInternalEvent(msg, null);
            }
        }
    }
}
