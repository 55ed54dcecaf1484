/*
 * Checks ErrorHandler.hasError in two cases: a thread error reported after a non-transaction
 * error, and a forced error with nothing reported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.SimpleStringError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * A business transaction is an error when any reported or sent thread error is a transaction error.
 */
class ErrorHandlerTest {

    @Test
    void aSentThreadErrorCountsBesideAReportedNonTransactionError() {
        // A transaction monitor proxy whose every method returns null.
        ITransactionMonitor txMonitor = (ITransactionMonitor) Proxy.newProxyInstance(ITransactionMonitor.class.getClassLoader(),
                new Class<?>[] { ITransactionMonitor.class }, (proxy, method, args) -> null);
        ErrorHandler errorHandler = new ErrorHandler(null, txMonitor, null);
        SimpleStringError ignored = new SimpleStringError("ignored exception");
        // Reported first, but marked as not a transaction error, so on its own it should not make
        // hasError true.
        ignored.setIsTransactionError(false);
        errorHandler.reportError(ignored);
        SimpleStringError threadError = new SimpleStringError("async task failed");
        threadError.setId(7);
        // The thread error's transaction-error flag is left as constructed, and this error is
        // expected to make hasError true.
        errorHandler.reportThreadError(threadError, null);

        assertTrue(errorHandler.hasError());
    }

    @Test
    void aForcedErrorWithNothingReportedHasNoErrorObjects() {
        ErrorHandler errorHandler = new ErrorHandler(null, null, null);
        // Called for its effect on the handler; the return value is ignored.
        errorHandler.isForceBTError();

        assertTrue(errorHandler.hasError());
        // The error is forced without any error object, so getErrors stays empty.
        assertTrue(errorHandler.getErrors().isEmpty());
    }
}
