/*
 * Buffers text for one output line and hands each finished line or standalone message to a
 * subclass's emit at a chosen level. Subclasses decide where emitted entries go and what flush and
 * setClassName do. Partial text from print is completed by println; the error, info, trace and
 * warn methods first push out any pending partial line so that entries stay in order.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.log;

import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

abstract class ABCTLogger {
    private final static int MAX_LENGTH_IN_ONE_LINE = 2000;
    protected final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BCTLogger");

    static boolean isDebugEnabled() { return logger.isDebugEnabled(); }
    static boolean isInfoEnabled() { return logger.isInfoEnabled(); }
    static boolean isTraceEnabled() { return logger.isTraceEnabled(); }

    private final StringBuilder currentLine = new StringBuilder();

    protected ABCTLogger() {}

    abstract void setClassName(String className);
    protected abstract void emit(ADLevel level, String s);
    protected abstract void emit(ADLevel level, String s, Throwable t);
    abstract void flush();

    /**
     * If the new text would overflow the line, the buffered text goes out first with a marker,
     * e.g. 1990 buffered plus 20 new chars gives 2010 > 2000; s itself is never split, so one long
     * s can still exceed the limit.
     */
    void print(String s) {
        if(currentLine.length()+s.length()>MAX_LENGTH_IN_ONE_LINE) {
            println("-max-length-"+MAX_LENGTH_IN_ONE_LINE+"-reached-");
        }

        currentLine.append(s);
    }

    void println(String s) {
        println(s, ADLevel.INFO);
    }

    /**
     * Emits the whole buffered line plus s as one entry, then clears the buffer for the next line.
     */
    void println(String s, ADLevel level) {
        currentLine.append(s);
        emit(level, currentLine.toString());
        currentLine.setLength(0);
    }

    /**
     * Ensures a half-built print line is emitted, at INFO, before the message that follows,
     * instead of being merged into it.
     */
    private void flushLine() {
        if (currentLine.length()>0)
            println("");
    }

    void error(String msg) {
        flushLine();
        emit(ADLevel.ERROR, msg);
    }

    void error(String msg, Throwable t) {
        flushLine();
        emit(ADLevel.ERROR, msg, t);
    }

    void info(String msg) {
        flushLine();
        emit(ADLevel.INFO, msg);
        // Info and trace also write straight to the shared logger, in addition to the subclass's
        // emit.
        logger.info(msg);
    }

    void trace(String msg) {
        flushLine();
        emit(ADLevel.TRACE, msg);
        logger.trace(msg);
    }

    void warn(String msg) {
        flushLine();
        emit(ADLevel.WARN, msg);
    }

}
