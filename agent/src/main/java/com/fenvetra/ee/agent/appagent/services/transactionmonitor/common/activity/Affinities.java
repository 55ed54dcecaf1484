package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

/**
 * Helper that binds the current request context to a producer activity when correlation is already
 * present on the BT context.
 */
public abstract class Affinities
{
    /**
     * Auto-purge timeout used when the configured value is negative
     */
    private static final long DEFAULT_CRC_TIMEOUT_VALUE = -1L;

    /**
     * Sets up the CRC affinity to the POJO transaction context of the current custom activity
     *
     * @param isCorrelationHeaderSetUpOnBTContext         Indicates if a correlation header is set up on the BT context
     * @param currentActivityContext                      Activity context of the custom 'consumer' activity
     * @param pojoTransactionActivityContext              Activity context of the custom 'producer' activity
     * @param txMonitor                                   TX monitor reference
     * @return                                            true if a CRC is still owned, false once the affinity was set up
     */
    static boolean setUpAffinity(
            boolean isCorrelationHeaderSetUpOnBTContext,
            CustomActivityContext currentActivityContext,
            CustomActivityContext pojoTransactionActivityContext,
            ITransactionMonitor txMonitor)
    {
        boolean ownsCRC = true; // We own a CRC by default unless we get an affinity on the current BT context

        // Affinity is only attempted when a header is on the BT context and a producer activity
        // context exists; otherwise the caller keeps owning a CRC.
        if (isCorrelationHeaderSetUpOnBTContext && null != pojoTransactionActivityContext)
        {
            ICurrentRequestContext crc = txMonitor.getCurrentRequestContext();

            if (crc != null)
            {
                // The affinity object is set before the timeout, so auto-purge applies to the
                // context that now carries the affinity.
                crc.setAffinityObject(pojoTransactionActivityContext);

                // Setup auto-purge timeout if necessary
                long timeoutValue = currentActivityContext.getAutoPurgeTimeoutValue();
                // For example, a configured value of -5 becomes -1, while 0 stays 0 and skips
                // auto-purge.
                if (timeoutValue < 0)
                    timeoutValue = DEFAULT_CRC_TIMEOUT_VALUE;

                if (timeoutValue != 0) // A timeout value of 0 disables auto-purge
                {
                    crc.setAutoPurgeAfter(timeoutValue, null);
                }
            }
            // Set to false even when no current request context was found, because ownership
            // depends only on the affinity path being taken.
            ownsCRC = false; // Don't own a CRC anymore once the affinity path was taken
        }

        return ownsCRC;
    }
}
