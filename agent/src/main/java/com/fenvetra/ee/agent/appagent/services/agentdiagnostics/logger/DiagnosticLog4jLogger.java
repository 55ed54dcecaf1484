/*
 * Sends diagnostic output to a named logging category instead of a file. It writes a banner on
 * construction and a timestamp plus the message on each print, only when info level is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.logger;

import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.IDiagnosticLogger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Date;

public class DiagnosticLog4jLogger implements IDiagnosticLogger {

    public static final String NEW_LINE = "\n";
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.diagnostics.ThreadDumpLogger");

    public DiagnosticLog4jLogger() {
        if(logger.isInfoEnabled()){
            logger.info("#############################################################");
            logger.info("Agent Diagnostics Logs at " + new Date());
            logger.info("#############################################################");
        }
    }

    public void print(String str) {
        if(logger.isInfoEnabled()) {
            // Each piece goes out as its own info call, so bracket, date, bracket and message
            // become four separate log records.
            logger.info("[");
            logger.info(new Date(System.currentTimeMillis()));
            logger.info("]");
            logger.info(str);
        }
    }

    /**
     * Nothing is closed here, because the static category logger stays in use.
     */
    public void close(){

    }


}
