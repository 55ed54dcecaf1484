package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.lang.ref.WeakReference;

/**
 * A request to purge an orphaned {@link CurrentRequestContext} from the appropriate values as soon as these values can
 * be considered safe to purge. See {@link #okToPurge()} and {@link #purge()} for the definition of a safe purge.
 *
 */
class CRCPurgeRequest implements Comparable<CRCPurgeRequest> {
    /**
     * Weak references keep a pending purge from holding the CRC or BT context in memory.
     */
    private final WeakReference<CurrentRequestContext> crcRef;

    private final WeakReference<IBTContext> btContextRef;

    private final long timeToPurge;

    private final String crcToStringValue;

    /**
     * Queues a CRC for a later maintenance task.
     *
     * @param crc the CurrentRequestContext that is orphaned
     * @param btContext The {@link IBTContext} that should be removed only if the value currently refers to the crc.
     * @param durationPriorToPurge the time that has to elapse before the purge can happen
     */
    CRCPurgeRequest(CurrentRequestContext crc, IBTContext btContext, long durationPriorToPurge) {
        //Hold weak references as we'll try to remove them from the BTContext when we get to it.
        crcRef = new WeakReference<CurrentRequestContext>(crc);
        btContextRef = new WeakReference<IBTContext>(btContext);
        // The string is captured now, because the CRC may be collected before the error is
        // reported.
        crcToStringValue = crc.toString(); //Save off the toString before queuing as it will be used in the error message
        timeToPurge = ClockUtils.getCurrentTime() + durationPriorToPurge;
    }

    /**
     * @return true if it is okay to purge this element
     */
    boolean okToPurge() {
        return ClockUtils.getCurrentTime() >= timeToPurge;
    }

    void purge() {
        IBTContext btContext = btContextRef.get();
        CurrentRequestContext crc = crcRef.get();
        //A null CRC or BTContext means the GC has cleared it and thus no purge is necessary.
        //The BTContext is only cleared if it still references the original CRC.
        if (btContext != null && crc != null && btContext.getCurrentRequestContext() == crc
                //And lastly, if the CRC was relinked to another business transaction then
                //its the job of the real transaction to clear the transaction
                && crc.getTransactionOwner() == null) {
            btContext.removeRequestContext();
            crc.orphanedCRCDeleted(CurrentRequestContext.PurgeReason.timeout, this);
        }
    }

    /**
     * @return The time to purge this when the clock passes this time, {@link #okToPurge()} can return true;
     */
    public long getTimeToPurge() {
        return timeToPurge;
    }

    /**
     * Ordering is by timeToPurge only. Two different requests with the same time compare as equal.
     */
    public int compareTo(CRCPurgeRequest o) {
        int iReturn = -1;
        if (this == o) {
            iReturn = 0;
        } else if (this.timeToPurge == o.timeToPurge) {
            iReturn = 0;
        } else if (this.timeToPurge > o.timeToPurge) {
            iReturn = 1;
        }
        return iReturn;
    }

    public String getCrcToStringValue() {
        return crcToStringValue;
    }
}
