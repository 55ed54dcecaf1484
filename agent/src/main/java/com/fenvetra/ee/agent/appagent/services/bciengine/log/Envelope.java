/*
 * Holds the ordered entries one thread logged, together with that thread's name, and is queued and
 * written as one unit.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.log;

import com.fenvetra.ee.agent.util.log4j.ADLevel;

import java.util.LinkedList;

class Envelope {
    final String threadName;
    final LinkedList<DeferredLogEntry> entries;

    Envelope(String threadName) {
        this.threadName = threadName;
        entries = new LinkedList<DeferredLogEntry>();
    }

    void append(ADLevel level, String s, Throwable t) {
        // Appends in call order, so entries are written in the order they were logged.
        entries.add(new DeferredLogEntry(level, s, t));
    }

    String getReportingThreadName() {
        return threadName;
    }
}
