package com.fenvetra.ee.agent.commonservices.timeskewhandling.spi;

/**
 * A consistent copy of the agent-to-controller clock difference: whether the clocks differ,
 * by how much (milliseconds, always positive) and in which direction.
 */
public class ControllerTimeSkewSnapshot {

    /**
     * Public mutable fields, so a snapshot stays consistent only while no holder writes to it.
     */
    public boolean isTimeSkewed;
    public long skew;
    public boolean isAgentLagging;

    /**
     * Converts an agent time to controller time: adds the skew when the agent clock lags,
     * subtracts it when the agent clock is ahead; unchanged when no skew was found.
     */
    public long adjustForSkew(long agentTime) {
        if (!isTimeSkewed) {
            return agentTime;
        }
        // Example: with skew 250 and agent time 1,000, a lagging agent gives 1,250 and an agent
        // ahead gives 750.
        return isAgentLagging ? agentTime + skew : agentTime - skew;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ControllerTimeSkewSnapshot)) {
            return false;
        }
        ControllerTimeSkewSnapshot that = (ControllerTimeSkewSnapshot) o;
        return isTimeSkewed == that.isTimeSkewed && skew == that.skew && isAgentLagging == that.isAgentLagging;
    }

    @Override
    public int hashCode() {
        int result = isTimeSkewed ? 1 : 0;
        // This folds the 64-bit skew into 32 bits, the same way Long.hashCode does.
        result = 31 * result + (int) (skew ^ (skew >>> 32));
        result = 31 * result + (isAgentLagging ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ControllerTimeSkewSnapshot[skewed=" + isTimeSkewed + ", skew=" + skew + "ms, agentLagging=" + isAgentLagging + "]";
    }
}
