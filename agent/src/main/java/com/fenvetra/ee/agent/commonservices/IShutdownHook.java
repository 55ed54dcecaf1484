package com.fenvetra.ee.agent.commonservices;

/**
 * A service that has data to send before the JVM exits.
 */
public interface IShutdownHook {

    /**
     * Sends what is still held, without waiting for the next scheduled send.
     */
    void flush();
}
