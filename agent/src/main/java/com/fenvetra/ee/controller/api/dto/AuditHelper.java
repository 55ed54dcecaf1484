package com.fenvetra.ee.controller.api.dto;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Builds audit records from the audit maps of {@link Auditing} objects.
 */
public final class AuditHelper {

    private AuditHelper() {
    }

    /**
     * One event per property whose value differs between the old and the new map (a property
     * missing on one side counts as null there), in property name order. A null map stands for an
     * object that does not exist (before creation or after deletion).
     */
    public static Collection<PropertyChangeEvent> generatePropertyChangeEvents(Object source,
            Map<String, Object> oldValues, Map<String, Object> newValues) {
        // Null becomes empty, so a creation yields one event per non-null new value, and a
        // deletion one per non-null old value.
        Map<String, Object> before = oldValues == null ? Collections.<String, Object>emptyMap() : oldValues;
        Map<String, Object> after = newValues == null ? Collections.<String, Object>emptyMap() : newValues;
        // Sorted and deduplicated; a null key throws NullPointerException here.
        TreeSet<String> names = new TreeSet<String>(before.keySet());
        names.addAll(after.keySet());
        Collection<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
        for (String name : names) {
            Object oldValue = before.get(name);
            Object newValue = after.get(name);
            // A null value and a missing key both read as null, so neither gives an event.
            if (!Objects.equals(oldValue, newValue)) {
                // PropertyChangeEvent rejects a null source, hence the fallback.
                events.add(new PropertyChangeEvent(source == null ? AuditHelper.class : source, name, oldValue, newValue));
            }
        }
        return events;
    }
}
