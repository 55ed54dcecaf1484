package com.fenvetra.ee.events.translate;

import com.fenvetra.ee.controller.api.dto.EventDetails;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The encoders of the event detail kinds. Policy events have their own encoder; the other kinds
 * (business transaction overflow, activity trace, object content summary) are written field by
 * field: one entry per non-static field with a value, named after the field.
 */
public final class EventEncoderFactory {

    private static final EventEncoderFactory INSTANCE = new EventEncoderFactory();

    /**
     * The non-policy kinds share one FieldEncoder, which holds no state.
     */
    private final IEventDataEncoder fieldEncoder = new FieldEncoder();
    /**
     * One object serves as both the encoder and the decoder for policy events.
     */
    private final PolicyEventsEncoderDecoder policyEncoder = new PolicyEventsEncoderDecoder();

    private EventEncoderFactory() {
    }

    public static EventEncoderFactory getEncoderFactory() {
        return INSTANCE;
    }

    public IEventDataEncoder getPolicyEventsEncoder() {
        return policyEncoder;
    }

    public IEventDataDecoder getPolicyEventsDecoder() {
        return policyEncoder;
    }

    public IEventDataEncoder getBTOverflowDataEncoder() {
        return fieldEncoder;
    }

    public IEventDataEncoder getActivityTraceEventEncoder() {
        return fieldEncoder;
    }

    public IEventDataEncoder getObjectContentSummaryEncoder() {
        return fieldEncoder;
    }

    /**
     * Writes every non-static field with a value (of the class and its superclasses) as text.
     */
    static final class FieldEncoder implements IEventDataEncoder {
        @Override
        public Map<String, String> encodeEventData(EventDetails eventDetails) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            // Null details give an empty map, not null.
            if (eventDetails == null) {
                return map;
            }
            // Walks from the class itself up to Object, so a subclass field hides a superclass
            // field of the same name.
            for (Class<?> c = eventDetails.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Synthetic fields, such as a reference to an enclosing instance, are not
                    // treated as details.
                    if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || map.containsKey(f.getName())) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        Object value = f.get(eventDetails);
                        if (value != null) {
                            // Primitive arrays are not Object[], so they go through String.valueOf
                            // and come out as type-and-hash text rather than their elements.
                            map.put(f.getName(), value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : String.valueOf(value));
                        }
                    } catch (Exception e) {
                        // a field that cannot be read is left out
                    }
                }
            }
            return map;
        }
    }
}
