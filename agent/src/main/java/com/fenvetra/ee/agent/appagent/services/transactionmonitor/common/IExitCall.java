/*
 * Read-only view of a recorded exit call. It exposes identifiers, error object, elapsed time, call
 * type and flags, with getters only and no setters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

public interface IExitCall {

    public String getComponentID();

    public String getBackendCallID();

    public boolean isComponentIsAForeignAppId();

    /**
     * @return the errorObject
     */
    public IErrorObject getErrorObject();

    public boolean isTimeElapsedInNanos();

    public int getElapsedTime();

    public String getExitPointIDInString();

    public String getAnalyticsExitCallType();

    public boolean isSynchronous();

    public boolean isDoNotResolve();

    /**
     * Redeclaring toString adds no obligation, since every class already inherits one from Object.
     */
    @Override
    public String toString();
}
