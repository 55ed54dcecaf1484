/*
 * Reports a timeout waiting for a BCILock and carries the thread that held it, so that thread's
 * id, name and stack summary can be logged. writeToLog logs them once and then drops the thread
 * reference; after that, getHoldingLockStackTrace returns its fixed fallback message.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;

public class TimeoutWaitingForLockException extends Exception
{
    private Thread threadHoldingLock;

    public TimeoutWaitingForLockException(BCILock lock, Thread threadHoldingLock)
    {
        super(String.format("Timeout waiting for lock %s", lock));
        this.threadHoldingLock = threadHoldingLock;
    }

    public void writeToLog(IADLogger logger)
    {
        logger.info(getHoldingLockStackTrace());
        // once we have logged it, we're all done with the threadHoldingLock
        threadHoldingLock = null;
    }

    public String getHoldingLockStackTrace()
    {
        String returnString = "Unable to find thread holding lock";
        if (threadHoldingLock != null)
        {
            try
            {
                final StringBuilder sb = new StringBuilder();
                sb.append(String.format("Thread holding lock:  %d  %s \n", threadHoldingLock.getId(), threadHoldingLock.getName()));
                String stackSummary = ThreadUtil.getUnfilteredADStackSummary(threadHoldingLock.getStackTrace());

                sb.append(stackSummary);

                returnString = sb.toString();
            }
            catch (Throwable t)
            {
                returnString = String.format("%s caught trying to format stack trace", t);
            }
        }
        return returnString;
    }
}
