/*
 * Makes every logger that a log4j hierarchy using this factory creates an AgentLogger.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.util.org.apache.log4j.spi.LoggerFactory;

@Deprecated
public class AgentLoggerFactory implements LoggerFactory {

    public Logger makeNewLoggerInstance(String name) {
        return new AgentLogger(name);
    }
}
