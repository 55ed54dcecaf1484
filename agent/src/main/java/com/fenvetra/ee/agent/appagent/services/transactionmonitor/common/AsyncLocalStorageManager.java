/*
 * Injectable holder for the current transaction and the current exit call that keeps no state.
 * Both getters return null and both setters ignore their argument, so callers must be ready for
 * null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import dagger.CustomImpl;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
public class AsyncLocalStorageManager {

    @Inject
    public AsyncLocalStorageManager() {
    }

    public ICurrentTransactionContext getCurrentTransaction() {
        return null;
    }

    public void setCurrentTransaction(ICurrentTransactionContext ctc) {

    }

    public CurrentExitCall getCurrentExitCall() {
        return null;
    }

    public void setCurrentExitCall(CurrentExitCall cec) {

    }
}
