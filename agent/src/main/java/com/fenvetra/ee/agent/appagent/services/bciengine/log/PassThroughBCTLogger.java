package com.fenvetra.ee.agent.appagent.services.bciengine.log;

import com.fenvetra.ee.agent.util.log4j.ADLevel;

/**
 * Each entry is sent directly to the logger.
 */
class PassThroughBCTLogger extends ABCTLogger {
    @Override
    void setClassName(String className) {
        // do nothing, no need for this piece of information
    }

    @Override
    protected void emit(ADLevel level, String s) {
        logger.log(level, s);
    }

    @Override
    protected void emit(ADLevel level, String s, Throwable t) {
        logger.log(level, s, t);
    }

    @Override
    void flush() {
        // do nothing, there is no internal buffer to flush
    }
}
