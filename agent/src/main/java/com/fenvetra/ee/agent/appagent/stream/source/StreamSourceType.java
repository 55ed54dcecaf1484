package com.fenvetra.ee.agent.appagent.stream.source;

/**
 * Various supported input stream sources
 */
public enum StreamSourceType {

    /**
     * Each constant picks the source info class used: fixed path or newest matching file.
     */
    TAILINGLOGFILE,    // Simple tailer for a single file
    TAILROTATINGLOGFILE
}
