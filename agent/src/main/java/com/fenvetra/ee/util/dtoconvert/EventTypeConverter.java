package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;

import java.util.Map;

/**
 * Converts the various versions of the EventType enum
 */
public abstract class EventTypeConverter extends ABootConverter {
    private final static Map<String, EventType> MAP_OF_EVENT_TYPES =  createMapFromEnum(EventType.values());
    private final static Map<String, EventTypeBoot> MAP_OF_BOOT_EVENT_TYPES =  createMapFromEnum(EventTypeBoot.values());

    /**
     * Converts from a boot strap version to a normal version
     *
     * @param eventTypeBoot boot strap flavour of this enum
     * @return normal flavour of this enum
     */
    public static EventType convert(EventTypeBoot eventTypeBoot) {
        // No fallback: an EventTypeBoot name absent from EventType yields null.
        return convertGeneric(eventTypeBoot,MAP_OF_EVENT_TYPES);
    }

    /**
     * Converts from a normal version to a boot strap version
     *
     * @param eventType normal flavour of this enum
     * @return boot flavour of this enum
     */
    public static EventTypeBoot convert(EventType eventType) {
        // Names missing from EventTypeBoot map to UNKNOWN; only null input gives null.
        return convertGeneric(eventType,MAP_OF_BOOT_EVENT_TYPES,EventTypeBoot.UNKNOWN);
    }
}
