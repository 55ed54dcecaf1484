/*
 * Immutable holder. The constructor fills four final fields, and plain getters return them without
 * checks, so null arguments pass straight through.
 */
package com.fenvetra.ee.agent.appagent.stream.source;

import com.fenvetra.ee.agent.appagent.stream.EventGenerator;

/**
 * Simple config to wrap all that is needed to create Stream Source
 */
public class StreamSourceConfig {

    private final String uniqueSourceId;
    private final StreamSourceType type;
    private final StreamSourceInfo info;
    /**
     * Raw EventGenerator type, so the config does not tie the generator's event type to the
     * source.
     */
    private final EventGenerator eventGenerator;

    public StreamSourceConfig(String uniqueSourceId, StreamSourceType type, StreamSourceInfo info, EventGenerator eventGenerator) {
        this.uniqueSourceId = uniqueSourceId;
        this.type = type;
        this.info = info;
        this.eventGenerator = eventGenerator;
    }

    public String getUniqueSourceId() {
        return uniqueSourceId;
    }

    public StreamSourceType getType() {
        return type;
    }

    public StreamSourceInfo getInfo() {
        return info;
    }

    public EventGenerator getEventGenerator() {
        return eventGenerator;
    }
}
