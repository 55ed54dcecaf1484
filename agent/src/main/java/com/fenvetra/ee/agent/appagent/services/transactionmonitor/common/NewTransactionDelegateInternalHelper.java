/*
 * Static provider method marked @Singleton. A plain Java call to it still builds a new
 * POJOEntryPointInterceptor every time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.POJOEntryPointInterceptor;

import javax.inject.Singleton;

/**
 * Supplies the interceptor used for class/method entry points.
 */
public class NewTransactionDelegateInternalHelper
{
    @Singleton
    public static POJOEntryPointInterceptor getClassMethodInterceptor()
    {
        return new POJOEntryPointInterceptor();
    }
}
