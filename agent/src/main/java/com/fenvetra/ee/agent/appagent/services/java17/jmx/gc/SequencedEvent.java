/*
 * Pairs an event with the id under which a sequencer released it.
 */
package com.fenvetra.ee.agent.appagent.services.java17.jmx.gc;

public class SequencedEvent<T> {
    final public long id;
    final public T event;

    public SequencedEvent(long id_, T evt){
        id=id_;     
        event= evt;
    }
}
