/*
 * A log4j logger hierarchy whose new named loggers are made by AgentLoggerFactory, so they come
 * back as AgentLogger instances carrying an AgentDebugLogAppender.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.util.org.apache.log4j.Hierarchy;
import com.fenvetra.util.org.apache.log4j.Logger;

@Deprecated
class AgentLogRepository extends Hierarchy {
    private AgentLoggerFactory factory = new AgentLoggerFactory();

    AgentLogRepository(Logger root) {
        super(root);

    }

    public Logger getLogger(String name) {

        Logger returnLogger = super.getLogger(name, factory);

        if (returnLogger != null) {
            returnLogger.addAppender(new AgentDebugLogAppender());
        } else {
            // If the factory lookup yields null, this falls back to the hierarchy's default
            // factory, and no appender is added.
            returnLogger = super.getLogger(name);
        }

        return returnLogger;
    }
}
