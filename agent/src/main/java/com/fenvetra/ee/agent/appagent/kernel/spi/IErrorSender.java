package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Pushes pending errors to the controller; calling it with nothing pending should send nothing.
 */
public interface IErrorSender {
    /** Send errors to the controller, if there are any errors that need sending */
    void attemptToSend();
}
