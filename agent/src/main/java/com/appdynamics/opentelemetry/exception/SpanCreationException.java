/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.appdynamics.opentelemetry.exception;

public class SpanCreationException extends Exception {

    public SpanCreationException(String msg) {
        super(msg);
    }

}
