/*
 * Checks that LeakCandidateEvaluator keeps taking survivors from the session after one run has
 * worked through a full queue of 500. The session is the shared hand-off between the two.
 * addToEvaluationQueue puts survivors on it, and synchronizeFromGlobalWorkQueue is expected to
 * move them into the evaluator's private current_work_queue.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.LeakDetectionSession;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Survivors keep reaching the evaluator after it has worked through a full (500 entry) queue.
 */
class LeakCandidateEvaluatorTest
{
    @Test
    void survivorsAfterAFullQueueAreStillQueued() throws Exception
    {
        // The session is switched active before any survivor is queued.
        LeakDetectionSession session = new LeakDetectionSession(null);
        session.setSessionActive(true);
        LeakCandidateEvaluator evaluator = new LeakCandidateEvaluator(
                ADLoggerFactory.getLogger("LeakCandidateEvaluatorTest"), session);

        List<Object> collections = new ArrayList<Object>();
        ArrayList<GenerationalTrackingSurvivor> batch = new ArrayList<GenerationalTrackingSurvivor>();
        // 500 survivors, each weakly referring to a list that collections holds strongly. None can
        // be collected before the references are cleared by hand.
        for (int i = 0; i < 500; i++) {
            collections.add(new ArrayList<Object>());
            batch.add(new GenerationalTrackingSurvivor(0L, new WeakReference<Object>(collections.get(i))));
        }
        session.addToEvaluationQueue(batch);
        evaluator.synchronizeFromGlobalWorkQueue();
        // collected before their turn: the run consumes all 500 slots without evaluating any
        for (GenerationalTrackingSurvivor survivor : batch) {
            // Clearing the weak references makes every survivor look collected. The run then
            // reaches the end of the batch without evaluating any of them.
            survivor.getObjectReference().clear();
        }
        evaluator.run();

        List<Object> later = new ArrayList<Object>();
        ArrayList<GenerationalTrackingSurvivor> next = new ArrayList<GenerationalTrackingSurvivor>();
        // One new survivor whose target is still strongly held by the local list later.
        next.add(new GenerationalTrackingSurvivor(0L, new WeakReference<Object>(later)));
        session.addToEvaluationQueue(next);
        evaluator.synchronizeFromGlobalWorkQueue();

        // current_work_queue is private, so the test reads it by reflection to see that the new
        // survivor arrived.
        Field queue = LeakCandidateEvaluator.class.getDeclaredField("current_work_queue");
        queue.setAccessible(true);
        assertTrue(((List<?>) queue.get(evaluator)).contains(next.get(0)));
    }
}
