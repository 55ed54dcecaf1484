package com.fenvetra.ee.util.dtoconvert;

import com.fenvetra.ee.events.EventMessage;
import com.fenvetra.ee.util.dtobootimpl.EventMessageBoot;

import java.util.Map;

/**
 * Converts the various versions of the EventMessage enum
 */
public abstract class EventMessageConverter extends ABootConverter {
    private final static Map<String, EventMessage> MAP_OF_EVENT_MESSAGES =  createMapFromEnum(EventMessage.values());
    private final static Map<String, EventMessageBoot> MAP_OF_BOOT_EVENT_MESSAGES =  createMapFromEnum(EventMessageBoot.values());

    /**
     * Converts from a boot strap version to a normal version
     *
     * @param original boot strap flavour of this enum
     * @return normal flavour of this enum
     */
    public static EventMessage convert(EventMessageBoot original) {
        // No fallback in this direction: a name missing from EventMessage yields null.
        return convertGeneric(original,MAP_OF_EVENT_MESSAGES);
    }

    /**
     * Converts from a normal version to a boot strap version
     *
     * @param original normal flavour of this enum
     * @return boot flavour of this enum
     */
    public static EventMessageBoot convert(EventMessage original) {
        // Names missing from EventMessageBoot map to UNKNOWN; only null input gives null.
        return convertGeneric(original,MAP_OF_BOOT_EVENT_MESSAGES,EventMessageBoot.UNKNOWN);
    }
}
