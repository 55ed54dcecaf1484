/*
 * Holds the exit-call record for one Spring Integration channel send, carrying the component name
 * that the backend resolver sets and that getExitName returns for identifying properties and
 * snapshot details.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

public class SpringExitCall extends CurrentExitCall
{
    private String componentName;

    public SpringExitCall(final AFastTransactionExitPointInterceptor exitInterceptor)
    {
        super(exitInterceptor);
    }

    @Override
    public String getExitName()
    {
        return componentName;
    }

    public void setExitName(final String exitName)
    {
        componentName = exitName;
    }
}
