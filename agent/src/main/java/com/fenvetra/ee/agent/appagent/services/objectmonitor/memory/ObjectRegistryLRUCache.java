package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map whose eviction is decided per call: set the flag before put, read the
 * candidate key afterwards, then reset.
 */
class ObjectRegistryLRUCache<K, V> extends LinkedHashMap<K, V> {

    // true to remove the eldest from the map. False otherwise.
    boolean removeEldest = false;
    // the key of the element that would be removed by the add call
    K eldestKey = null;

    public void reset() {
        removeEldest = false;
        eldestKey = null;
    }

    public void setRemoveEldest(boolean removeEldest) {
        this.removeEldest = removeEldest;
    }

    /**
     * Records the eldest key on every insert-triggered check, even when it is not removed, so
     * callers learn which entry would go next.
     */
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        eldestKey = eldest.getKey();
        return removeEldest;
    }

    public K getEldestKey() {
        return eldestKey;
    }
}
