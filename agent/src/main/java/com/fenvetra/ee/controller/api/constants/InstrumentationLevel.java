package com.fenvetra.ee.controller.api.constants;

/**
 * How much the agent instruments: production settings, or development mode with limits lifted.
 */
public enum InstrumentationLevel {
    /**
     * PRODUCTION is declared first, so it has ordinal 0.
     */
    PRODUCTION,
    DEVELOPMENT
}
