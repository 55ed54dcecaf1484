/*
 * Lists the categories that getType can return; AgentInternalError returns AGENT_INTERNAL_ERROR.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

public enum ErrorType
{
    THROWABLE, HTTP_ERROR_CODE, ERROR_PAGE, LOGGER_MESSAGE, AGENT_INTERNAL_ERROR, STACK_TRACE, SIMPLE_STRING, UNKNOWN
}
