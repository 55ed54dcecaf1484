package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

/** Helper class...keeps track of the number of segments currently in progress and the limits
 *  on the number of segments allowed */
public class SegmentCountTracker {

    /** Allow the number of segments for which we announce to be larger than the actual number
     *  of segments by this factor */
    private static final int OVERBOOKING_FACTOR = 8;

    private final IADLogger logger;
    private final int maxSegments;

    /** Starts at one to account for the origin segment, which does not obtain a permit itself.
     */
    private final IAgentAtomicInteger numberOfIssuedPermits = new AgentAtomicIntegerImpl(1);

    SegmentCountTracker(IADLogger logger, int maximumNumberOfSegmentsAllowed) {
        this.logger = logger;
        // Values below 1 are raised to 1, so the origin segment always fits.
        this.maxSegments = Math.max(1, maximumNumberOfSegmentsAllowed);
    }

    /** Checks against the current number of issued permits whether
     *  we should continue to announce new segments or not
     */
    boolean hasRoomForAnnouncements(int knownSegments) {
        int nPermits = numberOfIssuedPermits.get();
        // Announcements are only weakly consistent with the issued permits, so stop announcing
        // once the outstanding announcements exceed the overbooked free room.
        int outstandingAnnouncements = knownSegments - nPermits;
        int freeRoom = maxSegments - nPermits;

        // Example: with maxSegments 10, 4 permits and 20 known segments, outstanding is 16 and
        // free room is 6. 8*6=48 > 16, so announcing continues. When free room is 0 or negative,
        // this is always false.
        boolean result = OVERBOOKING_FACTOR * freeRoom > Math.max(0, outstandingAnnouncements);

        if (result) {
            logger.traceParams("Still room for announcements, knownSegments={}, #permits={}, free room={}",
                    knownSegments, nPermits, freeRoom);
        } else {
            logger.debugParams("No room for announcements, knownSegments={}, #permits={}, free room={}",
                    knownSegments, nPermits, freeRoom);
        }

        return result;
    }

    boolean obtainPermitForNewSegment() {
        // Increment first and undo when over the limit, so concurrent callers never hold more than
        // maxSegments permits. The counter can briefly read above the limit.
        int n = numberOfIssuedPermits.incrementAndGet();
        if (n <= maxSegments) {
            logger.traceParams("Number of issued permits is {}, proceeding", n);
            return true;
        } else {
            n = numberOfIssuedPermits.decrementAndGet();
            logger.debugParams("Number of issued permits over the limit at {}", n);
            return false;
        }
    }

    /**
     * Call only after obtainPermitForNewSegment returned true. Otherwise the count drifts below
     * the true number of segments.
     */
    void returnPermitForNewSegment() {
        int n = numberOfIssuedPermits.decrementAndGet();
        logger.traceParams("Returned a permit, now at {}", n);
    }
}
