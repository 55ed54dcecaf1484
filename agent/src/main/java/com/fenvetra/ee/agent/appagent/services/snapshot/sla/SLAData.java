/*
 * Accumulates response times and error counts for one business transaction ID over a collection
 * window, and checks them against an SLAThreshold. Callers add each request with addToOccurrence.
 * evaluateAndResetSLAThresholds then compares the mean response time and the error count with the
 * limits and clears the window. totalOccurrences keeps counting across windows.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.sla;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class SLAData {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SLAData");

    /**
     * A lifetime count that is never reset; occurrences is the per-window count.
     */
    private long totalOccurrences;
    private int occurrences;
    private int responseTime;
    private int errors;
    private long id;

    public SLAData(long id){
        this.id = id;
    }

    public long getTotalOccurrences() {
        return totalOccurrences;
    }

    public int getOccurrences() {
        return occurrences;
    }

    public int getResponseTime() {
        return responseTime;
    }

    public int getErrors() {
        return errors;
    }

    public void addToOccurrence(int rt, boolean error) {
        this.totalOccurrences++;
        this.occurrences++;
        // Response times are summed here; the mean is computed only at evaluation.
        this.responseTime += rt;
        if (error) {
            this.errors++;
        }
    }

    /**
     * Returns true when the window breached either limit. Both comparisons are strict, so a mean
     * of 200 against a threshold of 200, or 5 errors against 5, is not a breach.
     */
    public boolean evaluateAndResetSLAThresholds(SLAThreshold threshold) {
        /*
        Have any collected SLA data been more than the thresholds that exist ?
         */
        if(logger.isDebugEnabled()) {
            logger.debug("evaluating SLA thresholds for business transaction  ID [" + id + "]");
            logger.debug("Comparing against response time [" + threshold.getResponseTimeThreshold() + "] error threshold [" + threshold.getErrorThreshold() + "]");

        }
        try {
            // The mean response time uses integer division, so 250 over 3 becomes 83. If there are
            // no occurrences the response time check is skipped, and the finally block still
            // resets.
            if (occurrences > 0 && this.responseTime / occurrences > threshold.getResponseTimeThreshold()) {
               if(logger.isDebugEnabled()) {
                   logger.debug("response time [" + this.responseTime + "] exceeded [" + threshold.getResponseTimeThreshold() + "]");
               }
                return true;
            }
            else if (this.errors > threshold.getErrorThreshold()) {
                if(logger.isDebugEnabled()) {
                    logger.debug("errors [" + this.errors + "] exceeded [" + threshold.getErrorThreshold() + "]");
                }
                return true;
            }
            return false;
        } finally {
            /*
            Reset to start collecting afresh
             */
            this.occurrences = 0;
            this.responseTime = 0;
            this.errors = 0;
        }
    }
}
