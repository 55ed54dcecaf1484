package com.fenvetra.ee.service.analytics.writer;

import java.io.IOException;

/**
 * A failed send that names how long the sink should pause before its next attempt, for example
 * the license limit pause after a 406 or a random delay after a registration conflict.
 */
public class SinkWriterException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Milliseconds to wait before the next attempt.
     */
    private final long pauseIntervalMillis;

    /**
     * Being an IOException, it is caught wherever send failures are, so writeBatch counts and
     * drops the batch like any other failure.
     */
    public SinkWriterException(String message, long pauseIntervalMillis) {
        super(message);
        this.pauseIntervalMillis = pauseIntervalMillis;
    }

    public long getPauseIntervalMillis() {
        return pauseIntervalMillis;
    }
}
