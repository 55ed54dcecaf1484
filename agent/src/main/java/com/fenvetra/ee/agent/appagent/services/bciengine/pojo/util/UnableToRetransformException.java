/*
 * Checked exception for a failed retransform that carries the collaborators needed to report a
 * memory-limit condition.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Thrown when classes cannot be retransformed; can report the memory limit as an agent event.
 *
 */
public class UnableToRetransformException extends Exception {
	private static final long serialVersionUID = 1L;

	private final IAgentEventDataHandler agentEventDataHandler;
	private final IMemoryLimitCheck memoryLimitCheck;
	
	public UnableToRetransformException(String message,
			IAgentEventDataHandler agentEventDataHandler,
			IMemoryLimitCheck memoryLimitCheck) {
		super(message);
		this.agentEventDataHandler = agentEventDataHandler;
		this.memoryLimitCheck = memoryLimitCheck;
	}

	/**
	 * Builds the message from the memory limit check for the given context, logs it as a warning
	 * only when a logger is supplied, and always sends it as an info agent event; both
	 * collaborators must be non-null here.
	 */
	public void sendError(IADLogger logger, String context) {
		String message = memoryLimitCheck.getLimitReachedMessage(context);
		if (logger != null)
			logger.warn(message);
		agentEventDataHandler.onInfoAgentEvent("Memory Constraint", null, message, false);
	}

}
