/*
 * Holds one log entry: its level, its message, and a throwable that is null when there is none.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.log;

import com.fenvetra.ee.agent.util.log4j.ADLevel;

class DeferredLogEntry {
    final ADLevel level;
    final String message;
    final Throwable exception;

    DeferredLogEntry(ADLevel level, String message, Throwable t) {
        this.level = level;
        this.message = message;
        this.exception = t;
    }
}
