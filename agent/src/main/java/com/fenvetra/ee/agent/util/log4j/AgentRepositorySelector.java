/*
 * Supplies log4j with one agent logger repository, created with the selector and rooted at DEBUG,
 * and returns that same repository on every call so all lookups share one hierarchy.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.spi.LoggerRepository;
import com.fenvetra.util.org.apache.log4j.spi.RepositorySelector;
import com.fenvetra.util.org.apache.log4j.spi.RootLogger;

@Deprecated
public class AgentRepositorySelector implements RepositorySelector {
    private LoggerRepository loggerRepository = new AgentLogRepository(new RootLogger(Level.DEBUG));

    public LoggerRepository getLoggerRepository() {       
        return loggerRepository;
    }

}
