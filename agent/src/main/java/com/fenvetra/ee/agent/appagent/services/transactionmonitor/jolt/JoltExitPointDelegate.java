/*
 * Registers Jolt as a generic exit point type and tells the generic framework to create
 * JoltCurrentExitCall objects for it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;

/**
 * Generic exit point delegate for Jolt exit calls.
 */
public  class JoltExitPointDelegate
        extends AGenericExitPointDelegate
{
    private static final String NAME = "JoltExitPointDelegate";

    @Override
    public String getGenericExitPointType()
    {
        // Same string as JoltExitInterceptor's exit point name, which the interceptor uses to look
        // up its delegate.
        return "Jolt";
    }

    @Override
    public Class<? extends AGenericTypeCurrentExitCall> getGenericExitCall()
    {
        return JoltCurrentExitCall.class;
    }

    @Override
    protected String getName()
    {
        return NAME;
    }
}
