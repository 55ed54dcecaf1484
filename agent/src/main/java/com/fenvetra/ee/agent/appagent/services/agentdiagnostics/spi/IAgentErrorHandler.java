package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi;

import com.fenvetra.ee.agent.util.log4j.ADLevel;

/**
 * Interface for an agent error handler delegate that handles errors in the correct fashion.
 *
 */
public interface IAgentErrorHandler {

    /**
     * Handle the error in the correct fashion depending on its severity.
     *
     * @param errorHandler Error handler implementation.
     * @param throwable Throwable to be handled.
     * @param severity Severity of this problem.
     */
    void safeHandleError(Object errorHandler, Throwable throwable, ADLevel severity);

    /**
     * Returns a boolean indicating if the handleError <b>method</b> has already been called higher up in the stack.
     *
     * @return <code>true</code> if handleError() has been called already on the current thread.
     */
    boolean safeIsHandleErrorAlreadyCalled();

}
