/*
 * Logs the agent description and version at info level. For descriptions containing "Java", it
 * also logs whether an IBM binary is in use, and warns when an IBM JVM runs without the IBM
 * binary.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.util.logging.ILogger;

public class AgentVersionLogger {


	public static void logAgentVersion(ILogger logger,
			IAgentEnvironment agentEnvironment,
			IAgentDelegateBase agentDelegate) {
		logger.info("Using "+agentDelegate.getAgentDescription()+" Version ["+agentEnvironment.getAgentVersion()+"]");
		// The match is a case-sensitive substring test, so a description of "java agent" would
		// skip the IBM checks.
		if(agentDelegate.getAgentDescription().contains("Java")){
			
			logger.info("Running IBM "+agentDelegate.getAgentDescription()+" ["+(agentEnvironment.isIBMBinary()?"Yes":"No")+"]");
            if (agentEnvironment.isIBMJVM() && !agentEnvironment.isIBMBinary()) {
                logger.warn("Using SUN Binary on IBM JDK could have negative performance impact");
            }
		}
	
	}

}
