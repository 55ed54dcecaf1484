package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

/**
 * A throwable that only carries a message: it is used where an error has to be reported or
 * logged as a throwable but no real exception exists (an error detail given through the API, a
 * warning about instrumentation). No stack trace is filled in, so creating one is cheap and the
 * error shows no misleading agent frames.
 */
public class NoStackTraceThrowable extends Throwable {

    private static final long serialVersionUID = 1L;

    public NoStackTraceThrowable(String message) {
        // There is no cause and suppression is disabled. Because the trace is not writable,
        // setStackTrace has no effect.
        super(message, null, false, false);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
