package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Stops the URL capture (or snapshot capture) of the discovery operation transientSessionOpId.
 */
public class StopTransientURLCaptureConfig extends ATransientOperationConfig {

    private static final long serialVersionUID = 1L;


    /**
     * Adds no fields of its own; everything it carries is inherited.
     */
    public StopTransientURLCaptureConfig() {
    }
}
