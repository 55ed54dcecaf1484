package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * Per-thread state of logger error capture, kept in the thread's BT context:
 * captured is set while a logger call is being turned into an error, so the logger calls the
 * logging framework makes internally for the same message are not captured again;
 * errorMarker is set when a logback call carries an error marker, so the formatted-message
 * interceptor that runs next reports that message as an error.
 */
public class RequestLogContext {

    /**
     * Both flags start false, the same state reset() restores.
     */
    private boolean captured;
    private boolean errorMarker;

    public boolean isCaptured() {
        return captured;
    }

    public void setCaptured(boolean captured) {
        this.captured = captured;
    }

    public boolean isErrorMarker() {
        return errorMarker;
    }

    public void setErrorMarker(boolean errorMarker) {
        this.errorMarker = errorMarker;
    }

    /**
     * Back to the state of a thread that is not inside a logger call.
     */
    public void reset() {
        // Both flags are cleared together, so a marker left over from one logger call cannot make
        // the next message on this thread an error.
        captured = false;
        errorMarker = false;
    }
}
