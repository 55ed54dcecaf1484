/*
 * A log4j appender that produces no output, since append has an empty body and close releases
 * nothing; AgentLogRepository attaches one to the loggers returned by its factory lookup.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.util.org.apache.log4j.AppenderSkeleton;
import com.fenvetra.util.org.apache.log4j.spi.LoggingEvent;

@Deprecated
class AgentDebugLogAppender extends AppenderSkeleton {
    private static final IJavaAgentBootExtension javaAgentBootExtension = JavaAgentBootExtension.getInstance();

    public AgentDebugLogAppender() {
        super();
    }

    public void close() {
    }

    public boolean requiresLayout() {
        // log4j will not add a layout
        return false;
    }

    /**
     * Calls append directly rather than through the skeleton's doAppend, so the skeleton's
     * threshold, filter and closed checks are not applied.
     */
    public void doAppend(LoggingEvent event) {
        append(event);
    }

    protected void append(LoggingEvent event) {
    }
}
