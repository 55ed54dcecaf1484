package com.fenvetra.ee.agent.debug;

/**
 * A message between the agent and a debugger could not be read or written.
 */
public class MessageException extends Exception {

    /**
     * Fixed serial version, so serialized messages read back while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public MessageException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so a failed read or write can be traced.
     */
    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
