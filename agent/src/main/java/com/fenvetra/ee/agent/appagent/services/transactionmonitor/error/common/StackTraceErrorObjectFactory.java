/*
 * Singleton that builds StackTraceErrorObjects, handing each one the single injected
 * StackTraceHelper. That way every error object computes its hash with the same helper.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StackTraceErrorObjectFactory {

    private StackTraceHelper stackTraceHelper;

    @Inject
    public StackTraceErrorObjectFactory(StackTraceHelper stackTraceHelper) {
        this.stackTraceHelper = stackTraceHelper;
    }

    /**
     * Returns a new object on every call; callers compare them through their error keys.
     */
    public StackTraceErrorObject create(IThrowableErrorObject throwableErrorObject) {
        return new StackTraceErrorObject(throwableErrorObject, stackTraceHelper);
    }
}
