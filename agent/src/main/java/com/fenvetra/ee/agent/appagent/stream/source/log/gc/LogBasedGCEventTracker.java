/*
 * Turns filter-visitor notifications for matched GC log lines into metric publications. Each event
 * goes to this tracker's own LogBasedGCStateRecorder, and only when that recorder reports a pool
 * update is the recorder passed to every publisher in the list given at construction.
 */
package com.fenvetra.ee.agent.appagent.stream.source.log.gc;

import com.fenvetra.ee.agent.appagent.event.Event;
import com.fenvetra.ee.agent.appagent.event.notification.EventListener;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCEventPublisher;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCStateRecorder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.List;

public class LogBasedGCEventTracker implements EventListener
{
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LogParser.LogBasedGCEventTracker");

    private final List<GCEventPublisher> _publisher;
    private final GCStateRecorder gcstateRecorder;

    public LogBasedGCEventTracker(List<GCEventPublisher> publishers) {
        // Each tracker builds its own recorder, so trackers created for different collection kinds
        // do not share pool state.
        gcstateRecorder = new LogBasedGCStateRecorder();
        _publisher = publishers;
    }


    @Override
    public void handleNotification(Event event)
    {
        long eventId;
        long ts;

        try {
            eventId = event.getSequenceNumber();
            ts = event.getTimeStamp();

            if (this.gcstateRecorder.record(eventId, ts, event)) {
                for (GCEventPublisher publisher : _publisher) {
                    publisher.publishGCMetrics(this.gcstateRecorder);
                }
            }
        }
        catch (Throwable t) {
            // Any Throwable, including number parsing errors from the recorder, is swallowed here
            // and is logged only when debug logging is enabled.
            if(logger.isDebugEnabled()) {
                logger.error("Error encountered while handling the GC event notification ", t);
            }
        }
    }
}
