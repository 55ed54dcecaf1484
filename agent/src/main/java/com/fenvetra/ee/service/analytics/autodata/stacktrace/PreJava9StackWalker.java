/*
 * Captures the current thread's stack through ThreadUtil and trims it with the configuration's
 * class exclusion filter. Elements are scanned from the top of the stack, and the kept elements
 * stay in stack order. getStackTrace returns null, never an empty array, when the raw trace has at
 * most one element or filtering keeps nothing. Both length limits are read from the configuration
 * on each call, so changes apply to the next capture.
 */
package com.fenvetra.ee.service.analytics.autodata.stacktrace;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.service.analytics.autodata.AnalyticsAutoDataCollectionConfiguration;

import java.util.LinkedList;
import java.util.List;

public class PreJava9StackWalker implements IAnalyticsStackWalker {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.PreJava9StackWalker");

    private final AnalyticsAutoDataCollectionConfiguration configuration;

    public PreJava9StackWalker(final AnalyticsAutoDataCollectionConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        final StackTraceElement[] stackTrace = getPreJava9StackTrace();
        // A single-element trace is handled like a missing one, so callers get null in both cases.
        if(stackTrace == null || stackTrace.length <= 1) {
            if(logger.isDebugEnabled()) {
                logger.debug("Stack trace captured is either null or has length less than or equal to one. Skipping.");
            }
            return null;
        }
        final StackTraceElement[] filteredStackTrace = getFilteredStackTrace(stackTrace);
        if(filteredStackTrace == null || filteredStackTrace.length == 0) {
            if(logger.isDebugEnabled()) {
                logger.debug("Filtered stack trace is either null, or has length of 0. " +
                        "This means everything is filtered.");
            }
            return null;
        }

        return filteredStackTrace;
    }

    /**
     * This is an overridable point of capture, and getStackTrace filters whatever it returns.
     */
    protected StackTraceElement[] getPreJava9StackTrace() {
        return ThreadUtil.getStackTrace(ThreadUtil.getCurrentThread());
    }

    protected StackTraceElement[] getFilteredStackTrace(final StackTraceElement[] stackTrace) {
        // A null or empty input is passed back unchanged.
        if(stackTrace == null || stackTrace.length == 0) {
            return stackTrace;
        }

        final int originalStackTraceLength = stackTrace.length;

        int idx = 0;
        int count = 0;
        final int maxNumberOfElementsToCollect = configuration.getNumberOfElementsToRetainPerStackTrace();
        final int maxNumberOfElementsToScan = configuration.getNumberOfElementsToScanPerStackTrace();
        final List<StackTraceElement> filteredStackTrace = new LinkedList<StackTraceElement>();
        // The loop ends at whichever comes first: the retain limit, the scan limit, or the end of
        // the trace. Excluded elements use up the scan budget but not the retain budget. For
        // example, with scan 10, retain 3, and elements 1 and 2 excluded, elements 0, 3 and 4 are
        // kept after scanning five.
        while(count < maxNumberOfElementsToCollect && idx < maxNumberOfElementsToScan && idx < stackTrace.length) {
            // idx is advanced here, so the index logged below is one past the element's array
            // position.
            final StackTraceElement element = stackTrace[idx++];

            final String className = element.getClassName();

            if(logger.isTraceEnabled()) {
                logger.trace("Checking if stack trace element at index " + idx + " : " + element + " is excluded.");
            }

            if(configuration.excludeClass(className)) {
                continue;
            }

            filteredStackTrace.add(element);
            ++count;

            if(logger.isTraceEnabled()) {
                logger.trace("Added stack trace element " + element + " to filtered stack trace list. " +
                        "The filtered stack trace list has now size of " + filteredStackTrace.size());
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Filtered the stack trace with length " + originalStackTraceLength + " to length " +
                    filteredStackTrace.size());
        }
        // The result can be empty here, and getStackTrace turns that into null.
        return filteredStackTrace.toArray(new StackTraceElement[filteredStackTrace.size()]);
    }
}
