/*
 * Turns GC notification info into per-pool used-memory figures from before and after a collection,
 * and stores them through the inherited updateGCPoolDetail. Each call first passes the event
 * through a LatestEntrySequencer keyed by the notification sequence number, so only an id larger
 * than any seen before is processed. The released event's before-GC pool map drives the loop, and
 * each pool must also appear in the after-GC map. Pool names are also sorted into the inherited
 * young and old generation keys.
 */
package com.fenvetra.ee.agent.appagent.services.java17.jmx.gc;

import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCStateRecorder;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.Map;

/*
 * Records pool usage before and after gc from the received GarbageCollectionNotificationInfo.
 */
public class GCStateRecorder_17 extends GCStateRecorder<GarbageCollectionNotificationInfo>{
    private static final IADLogger logger= ADLoggerFactory.getLogger("com.fenvetra.Java17AgentService.GCStateRecorder_17");

    private final EventSequencer<GarbageCollectionNotificationInfo> sequencer;

    GCStateRecorder_17() {
        this.sequencer= new LatestEntrySequencer<GarbageCollectionNotificationInfo>();
    }

        /**
         * Returns true if any pool was recorded; a null info, a filtered id, a null GcInfo or no
         * matching after-GC entries all yield false.
         */
        public boolean record(long id, long ts,
                          GarbageCollectionNotificationInfo receivedgcInfo){

        boolean isAnUpdate = false;

        if(receivedgcInfo != null){

            List<SequencedEvent<GarbageCollectionNotificationInfo> > infos = sequencer.updateAndPull(id, receivedgcInfo);
            
            // An empty list means the id was not greater than the last accepted id, for example id
            // 6 arriving after 7.
            if(infos.size()==0){
                logger.warn("Out of sequence GarbageCollectionNotificationInfo received - Hence filtered by the sequencer. id= "+id);
            }

            for(SequencedEvent<GarbageCollectionNotificationInfo> info:infos){

                GarbageCollectionNotificationInfo gcNotificationInfo = info.event;

                GcInfo gcInfo = gcNotificationInfo.getGcInfo();
                if(null!=gcInfo){
                    Map<String,MemoryUsage> beforeMemoryUsage = gcInfo.getMemoryUsageBeforeGc();
                    Map<String,MemoryUsage> afterMemoryUsage = gcInfo.getMemoryUsageAfterGc();

                    for (String key : beforeMemoryUsage.keySet()){
                        MemoryUsage before = beforeMemoryUsage.get(key);
                        MemoryUsage after = afterMemoryUsage.get(key);

                        // Pools missing from the after-GC map are skipped with a warning, and the
                        // rest of the event is still recorded.
                        if (null != after){

                            long used_beforegc = before.getUsed();
                            long used_aftergc = after.getUsed();

                            this.updateGCPoolDetail(key, used_beforegc, used_aftergc);
                            categorizePoolkey(key);

                            isAnUpdate = true;

                        }
                        else
                            logger.warn(" Inconsistent GarbageCollectionNotificationInfo observered and hence failed to extract gc event metric - Unable to get the afterMemoryUsage");
                    }
                }
            }
        }

        return isAnUpdate;
    }

    private void categorizePoolkey(String key) {
        // Keys are assigned only while either one is still unknown, so once both are set they
        // never change; until then a later young-gen name replaces an earlier one, and likewise
        // for old-gen.
        if(ygPoolkey==null || ogPoolkey ==null){
            if(GCUtility.isYoungGenPool(key)) ygPoolkey = key;
            else if(GCUtility.isOldGenPool(key)) ogPoolkey = key;
        }
    }
}
