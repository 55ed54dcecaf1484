/*
 * Listens for notifications from one garbage collector MXBean and turns each GC notification into
 * recorded pool usage for a list of publishers. The notification's sequence number and timestamp
 * go with the decoded info into this tracker's own GCStateRecorder_17, which drops events that
 * arrive out of order. Only when the recorder reports an update do the publishers run, and each
 * one receives the recorder itself rather than the single event.
 */
package com.fenvetra.ee.agent.appagent.services.java17.jmx.gc;

import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCEventPublisher;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCStateRecorder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.sun.management.GarbageCollectionNotificationInfo;

import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * This class publishes the gc events to a EventPublisher
 */
public class GCEventTracker implements NotificationListener {
    private static final IADLogger logger= ADLoggerFactory.getLogger("com.fenvetra.Java17AgentService.GCEventTracker");

    private final GCStateRecorder gcstateRecorder= new GCStateRecorder_17();
    private final List<GCEventPublisher> _publisher;

    public GCEventTracker(List<GCEventPublisher> publisher) {
        _publisher= publisher;
    }

    public void handleNotification(Notification notification, Object o) {
        String type= notification.getType();
        long notificationId= notification.getSequenceNumber();
        long ts= notification.getTimeStamp();

        if (type.equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
            try {
                CompositeData cd= (CompositeData) notification.getUserData();
                GarbageCollectionNotificationInfo info= GarbageCollectionNotificationInfo.from(cd);
                // record returns true only when at least one pool's before/after usage was stored,
                // so stale notifications or ones without usage data publish nothing.
                if(gcstateRecorder.record(notificationId, ts, info)){
                        for(GCEventPublisher publisher : _publisher){
                            publisher.publishGCMetrics(gcstateRecorder);
                        }
                }
            } catch (Throwable t) {
                // Any failure while decoding or publishing is caught here, so it does not
                // propagate into the MXBean's notification dispatch.
                if (logger.isDebugEnabled()) logger.error("Error encountered while handling the GC event notification ",t);
            }
        }
    }
}
