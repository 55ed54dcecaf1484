package com.fenvetra.ee.rest;

/**
 * The controller answered, but its answer could not be read into the expected response object
 * (empty body, not the expected format, missing required part).
 */
public class ResponseReadException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of a reading constructor has to handle an answer that cannot be
     * read.
     */
    public ResponseReadException(String message) {
        super(message);
    }

    public ResponseReadException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResponseReadException(Throwable cause) {
        super(cause);
    }
}
