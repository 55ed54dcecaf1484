package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Survivors of the last generation are reaped even when the last switch runs after the last sweep
 * was flagged.
 */
class GenerationalObjectSurvivalTrackerTest
{
    /**
     * A task and its cancelled flag share an index, which is the order of scheduling.
     */
    private final List<IAgentRunnable> tasks = new ArrayList<IAgentRunnable>();
    private final List<boolean[]> cancelled = new ArrayList<boolean[]>();

    /** Records each task in scheduling order; its future only keeps the cancelled flag. */
    private IAgentScheduledExecutorService scheduler()
    {
        return (IAgentScheduledExecutorService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IAgentScheduledExecutorService.class }, (p, m, a) -> {
                    tasks.add((IAgentRunnable) a[0]);
                    boolean[] flag = new boolean[1];
                    cancelled.add(flag);
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAgentScheduledFuture.class },
                            (f, fm, fa) -> fm.getName().equals("cancel") ? (flag[0] = true) : flag[0]);
                });
    }

    /** Runs the task unless its schedule was cancelled, as the scheduler would. */
    private void fire(int task)
    {
        if (!cancelled.get(task)[0]) {
            tasks.get(task).run();
        }
    }

    @Test
    void lateLastSwitchStillReapsItsSurvivors()
    {
        // Nothing runs on its own; fire() drives every task in the order the test chooses.
        GenerationalObjectSurvivalTracker tracker = new GenerationalObjectSurvivalTracker(0, 0, 0, 0, scheduler(),
                ADLoggerFactory.getLogger("GenerationalObjectSurvivalTrackerTest"));
        // scheduled in this order: switcher, last-switch flag, sweeper, last-sweep flag
        int switcher = 0, lastSwitchFlag = 1, sweeper = 2, lastSweepFlag = 3;
        Object collection = new ArrayList<Object>();
        tracker.addNewObject(collection);

        // Both flags are set before the switcher runs, which is the late-switch order under test.
        fire(lastSwitchFlag);
        fire(lastSweepFlag);
        fire(sweeper);     // before the late last switch
        fire(switcher);    // the last switch queues the generation
        fire(sweeper);
        fire(sweeper);

        GenerationalTrackingSurvivor[] survivors = tracker.reap();
        // The single collection added survives and comes back from reap.
        assertEquals(1, survivors.length);
        // The test's own variable keeps the collection reachable, so the reference still resolves
        // to it.
        assertSame(collection, survivors[0].getObjectReference().get());
    }
}
