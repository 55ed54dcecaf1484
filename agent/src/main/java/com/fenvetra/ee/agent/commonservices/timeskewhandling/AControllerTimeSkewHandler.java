/*
 * Keeps an estimate of how far the agent's clock is from the controller's and applies it to
 * timestamps. run, unless the check is disabled, hands this handler to a
 * ControllerTimeSkewCommunicator; calculateSkew turns a controller timestamp into an absolute skew
 * plus a direction flag, dropping gaps under ten seconds. adjustWithSkew shifts a local time
 * toward controller time, and getTimeSkewSnapshot reads both values under the same lock
 * calculateSkew writes under. Subclasses supply the controller host, port, machine id and disable
 * switch.
 */
package com.fenvetra.ee.agent.commonservices.timeskewhandling;

import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.httpclient.SimpleHttpClientWrapper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;

/**
 * Handles the time skew issues that might arise between the Controller and the Agent JVMs.
 */
public abstract class AControllerTimeSkewHandler implements IAgentRunnable, IControllerTimeSkewHandler
{

	/**
	 * Skew calculation interval: 5 minutes
	 */
	public static final long SKEW_CALCULATION_INTERVAL_MILLIS = 5 * 60 * 1000;

    /**
     * We ignore a computed skew less than 10 seconds
     */
    public static final long IGNORE_SKEW_MILLIS = 10 * 1000;

    /**
     * Lock to prevent race conditions when reporting metrics immediately after a skew has been calculated
     */
    private final Object skewSnapshotLock = new Object();

    /**
     * A shared logger instance
     */
    private final ILogger logger;

    public ILogger getLogger()
    {
        return logger;
    }

    /**
	 * Holds the number of msecs to adjust with relative to the Controller time.
	 */
	private final IAgentAtomicLong skew = new AgentAtomicLongImpl();

	/**
	 * true if the Agent lags behind the Controller
	 * */
	private volatile boolean agentLagging;


    protected abstract boolean isSkewCheckDisabled();

    protected abstract String getControllerHost();

    protected abstract int getControllerPort();

    protected abstract String getMachineID();

    public AControllerTimeSkewHandler(ILogger logger)
    {
        this.logger = logger;
    }

    /**
     * Hook with no effect here; subclasses may override it.
     */
    public void logRequestResponse(IAppAgentRequest request, IAppAgentRequest response) {

    }


    /**
     * Defaults of null; subclasses return real values where they have them.
     */
    protected String getComponentNodeId() {
        return null;
    }

    protected SimpleHttpClientWrapper getHttpClient() {
        return null;
    }

    /**
     * Skew is local minus controller time; a gap under ten seconds either way stores 0 and leaves
     * agentLagging as it was, otherwise the size is stored and agentLagging records the sign.
     * Local 1,000,000 against controller 1,030,000 stores 30,000 with agentLagging true.
     */
    public void calculateSkew(long controllerTimestamp) {
        long currentTime = ClockUtils.getCurrentTime();
        long currentSkew = 0;
        // Holding the lock keeps skew and agentLagging consistent for getTimeSkewSnapshot, which
        // reads them under the same lock.
        synchronized (skewSnapshotLock)
        {
            currentSkew = currentTime - controllerTimestamp;
            if (Math.abs(currentSkew) < IGNORE_SKEW_MILLIS)
            {
                skew.set(0);
                if (logger.isDebugEnabled())
                {
                    logger.debug("Agent timestamp: " + currentTime
                            + "; Controller timestamp: " + controllerTimestamp
                            + "; Ignoring skew less than " + IGNORE_SKEW_MILLIS + " msec. "
                            + "Skew value set to 0");
                }
            }
            else
            {
                if (currentTime < controllerTimestamp)
                {
                    agentLagging = true;
                }
                else
                {
                    agentLagging = false;
                }

                long absCurrentSkew = Math.abs(currentSkew);
                skew.set(absCurrentSkew);
                logger.info("Agent timestamp: " + currentTime
                        + "; Controller timestamp: " + controllerTimestamp
                        + "; Skew value=" + absCurrentSkew + " msec"
                        + "; agentLagging=" + agentLagging);
            }
        }
    }


	/**
	 * Every Throwable is caught and only logged, so run never throws to its caller.
	 */
	@Override
	public void run()
	{
        try
        {
            if (isSkewCheckDisabled())
            {
                logger.info("Controller Time Skew Handler Run Aborted - Skew Check is Disabled");
                return;
            }
            ControllerTimeSkewCommunicator communicator = new ControllerTimeSkewCommunicator(this);
            if (!communicator.invoke())
            {
                return;
            }
        }
        catch (Throwable e)
        {
            logger.error("Error getting current time from controller", e);
        }

	}

	/**
	 * A lagging agent adds the skew and a leading one subtracts it; with skew 30,000 and
	 * agentLagging true, local 1,000,000 becomes 1,030,000. A zero skew leaves time unchanged
	 * whatever the flag.
	 */
	@Override
	public long adjustWithSkew(long time){

		if (agentLagging)
	    {
	      time += skew.get();
	    }
	    else
	    {
	      time -= skew.get();
	    }
	    return time;
	}

    /**
	 * whether the Agent currently appears to be lagging behind the Controller clock
	 * */
	public boolean isAgentLagging()
	{
		return agentLagging;
	}

	public IAgentAtomicLong getSkew()
	{
		return skew;
	}

	@Override
	public ControllerTimeSkewSnapshot getTimeSkewSnapshot()
	{
		ControllerTimeSkewSnapshot snapshot = new ControllerTimeSkewSnapshot();
		// Reading under skewSnapshotLock makes all three fields come from one calculateSkew
		// result.
		synchronized (skewSnapshotLock)
		{
			snapshot.isTimeSkewed = isTimeSkewed();
			snapshot.skew = getSkew().get();
			snapshot.isAgentLagging = isAgentLagging();
		}
		return snapshot;
	}

	/**
	 * False until calculateSkew finds a gap of at least ten seconds, and false again after it
	 * finds a smaller one, since that stores 0.
	 */
	@Override
	public boolean isTimeSkewed()
	{
		return getSkew().get() != 0;
	}

}
