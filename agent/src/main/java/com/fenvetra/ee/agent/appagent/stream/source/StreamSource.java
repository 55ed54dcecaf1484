/*
 * Base for sources that feed events of type T to an EventGenerator. It keeps the source id, the
 * generator, and an active flag that starts false, which subclasses update and read through
 * isActive.
 */
package com.fenvetra.ee.agent.appagent.stream.source;

import com.fenvetra.ee.agent.appagent.stream.EventGenerator;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StreamSource<T> {

    protected final String uniqueSourceId;
    protected final EventGenerator<T> eventGenerator;
    protected final AtomicBoolean active = new AtomicBoolean(false);

    public StreamSource(String uniqueId, EventGenerator<T> eventGenerator) {
        this.uniqueSourceId = uniqueId;
        this.eventGenerator = eventGenerator;
    }

    public abstract boolean start();


    public abstract boolean stop();


    protected boolean isActive() {
        return active.get();
    }


}
