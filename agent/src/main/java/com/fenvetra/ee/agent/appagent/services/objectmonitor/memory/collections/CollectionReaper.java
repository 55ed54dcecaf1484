/*
 * Periodically drains surviving tracked collections from a GenerationalObjectSurvivalTracker and
 * hands those whose referent is still live to the LeakDetectionSession for evaluation. start()
 * schedules the inner Reaper on the agent's global scheduler, and stop() cancels it and reports
 * why. Each Reaper run first checks the volatile disabled and stopped flags and whether the
 * session is active, then reaps, filters and queues survivors. Progress messages go both to the
 * logger and to the session's UI event stream. stop() cancels reaperFuture, which only start()
 * assigns, so start must be called first.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.LeakDetectionSession;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;

public class CollectionReaper
{
    /**
     * Prefix shared by every log line and UI event this class emits.
     */
    private final String MSG_PREFIX = "CollectionReaper:";
    private GenerationalObjectSurvivalTracker trackedCollections;
    private IADLogger logger;
    /**
     * Reused by Reaper runs and cleared with setLength(0) at the start of each message; stop()
     * builds its own local builder instead.
     */
    private StringBuilder sb = new StringBuilder();
    private LeakDetectionSession leakDetectionSession;
    private IAgentScheduledFuture reaperFuture;
    /**
     * Volatile because stop() runs on a caller thread while _run() reads the flag on the scheduler
     * thread.
     */
    private volatile boolean disabled = false;

    private volatile boolean stopped= false;

    public boolean isStopped()
    {
        return stopped;
    }

    public CollectionReaper(GenerationalObjectSurvivalTracker trackedCollections, IADLogger logger, LeakDetectionSession leakDetectionSession)
    {
        this.trackedCollections = trackedCollections;
        this.logger = logger;
        this.leakDetectionSession = leakDetectionSession;
    }

    public void start()
    {

        // The initial delay converts the session age from minutes to seconds, then runs repeat
        // with a 60-second delay; for an age of 30 the first reap happens after 1800 seconds.
        reaperFuture = AgentSchedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(new Reaper(), leakDetectionSession.getAgeInMins() * 60, 60L, AgentTimeUnit.SECONDS);
        String msg = MSG_PREFIX+" Starting in ["+leakDetectionSession.getAgeInMins()+"] mins";
        logger.info(msg);
        leakDetectionSession.sendEventToDisplayInUI(msg);
    }

    /**
     * With a non-null reason the message names it; with null it just says the reaper stopped. Both
     * paths log and send the same text to the UI.
     */
    public void stop(String reason){
        disabled = true;
        // The flags set around the cancel also make any run that still starts return at once at
        // the guard in _run().
        reaperFuture.cancel(false);
        stopped = true;
        String msg;
        if (null != reason){
            StringBuilder sb = new StringBuilder();
            sb.append(MSG_PREFIX).append(" Stopping reaper due to [").append(reason).append("]");
            msg = sb.toString();
            logger.info(msg);
            leakDetectionSession.sendEventToDisplayInUI(msg);
        } else {
            msg = MSG_PREFIX + " Stopped";
            logger.info(msg);
            leakDetectionSession.sendEventToDisplayInUI(msg);
        }
    }


    private class Reaper implements IAgentRunnable{

        /**
         * Catches Throwable so a failure in one reap is logged rather than propagating out of the
         * scheduled task.
         */
        public void run() {
            try{
                _run();
            }catch(Throwable e){
                logger.error("Error during reaping - ",e);
            }
        }

        public void _run(){
            // Returns without reaping if stop() was called or the session is no longer active.
            if (disabled || !leakDetectionSession.isSessionActive() || stopped) return;
            String msg;
            // When the tracker signals that reaping should end, the reaper stops itself; the
            // current pass still reaps and queues once below.
            if (trackedCollections.stopReaping()){
                stop(null);
            }
            GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor[] survivors = trackedCollections.reap();
            // Null or empty results queue nothing and emit no message.
            if (null == survivors || survivors.length == 0) return;
            // Sized to the survivor count, its upper bound after filtering.
            ArrayList<GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor> local_work_queue = new ArrayList<GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor>(survivors.length);
            for (int  i = 0 ; i < survivors.length ; i ++){
                GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor survivor = survivors[i];
                // Only if the collection is still referenced, include it for traversal
                if (null != survivor.getObjectReference().get())
                    local_work_queue.add(survivor);
            }
            // The count reported below is after the liveness filter, so it can be smaller than
            // survivors.length.
            leakDetectionSession.addToEvaluationQueue(local_work_queue);
            sb.setLength(0);
            sb.append(MSG_PREFIX).append(" Reaped [").append(local_work_queue.size()).append("] survivors.");
            msg = sb.toString();
            logger.info(msg);
            leakDetectionSession.sendEventToDisplayInUI(msg);   
        }
    }
}
