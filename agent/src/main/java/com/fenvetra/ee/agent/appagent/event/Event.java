/*
 * Carries an event with a source, a type, a sequence number, a timestamp and a key-value map that
 * listeners can read and update.
 */
package com.fenvetra.ee.agent.appagent.event;

import java.util.EventObject;
import java.util.Map;

public class Event<K, V> extends EventObject {

    private final String type;
    private final long sequenceNumber;
    private final long timeStamp;
    /**
     * Stored as given, not copied, so set writes into the caller's map; a null map makes get and
     * set throw NullPointerException.
     */
    private final Map<K, V> userData;

    /**
     * Time and sequence values are taken as given; nothing here checks their order or range.
     */
    public Event(Object source, String typ, long sequenceNo, long time, Map<K, V> userData) {
        super(source);
        this.source = source;
        this.type = typ;
        this.sequenceNumber = sequenceNo;
        this.timeStamp = time;
        this.userData = userData;
    }

    public V get(K key) {
        return userData.get(key);
    }

    public void set(K key, V value) {
        userData.put(key, value);
    }

    public String getType() {
        return type;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public String toString() {
        return "Event{" +
                "type='" + type + '\'' +
                ", sequenceNumber=" + sequenceNumber +
                ", timeStamp=" + timeStamp +
                ", userData=" + userData +
                '}';
    }
}
