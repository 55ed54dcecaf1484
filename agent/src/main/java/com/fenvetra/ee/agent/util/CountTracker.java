/*
 * Counts events per interval against a fixed maximum. The counter is handed out as the
 * AtomicInteger itself, so increments happen in calling code, and isWithinLimits compares the
 * current count with max. A task scheduled by startResetTask sets the count back to zero every
 * interval and then runs the optional callback.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.concurrent.atomic.AtomicInteger;

public class CountTracker {

    private final AtomicInteger countThisMinute;

    private final int max;
    private final CountTrackerCallback callback;
    /**
     * Stays null until startResetTask runs, and while it is null cancelResetTask returns false.
     */
    private IAgentScheduledFuture countResetFuture;

    public interface CountTrackerCallback {
        void call();
    }

    public CountTracker(int max) {
        this(max, null);
    }

    public CountTracker(int max, CountTrackerCallback callback) {
        this.max = max;
        countThisMinute = new AtomicInteger(0);
        this.callback = callback;
    }

    public boolean startResetTask(IAgentScheduledExecutorService scheduler, int intervalMs) {
        countResetFuture = scheduler.scheduleAtFixedRate(new PerMinuteResetTask(), intervalMs, intervalMs, AgentTimeUnit.MILLISECONDS);
        return countResetFuture != null;
    }

    public boolean cancelResetTask() {
        if (countResetFuture == null) {
            return false;
        }
        // Passing false lets a reset that is already running finish instead of interrupting it.
        return countResetFuture.cancel(false);
    }

    public boolean isWithinLimits() {
        // The limit is inclusive: with max 5, a count of 5 is within limits and 6 is not.
        return countThisMinute.get() <= max;
    }

    public AtomicInteger getCountThisMinute() {
        return countThisMinute;
    }

    public int getMax() {
        return max;
    }

    private class PerMinuteResetTask implements IAgentRunnable {
        public void run() {
            countThisMinute.set(0);
            if (callback != null) {
                callback.call();
            }
        }
    }
}
