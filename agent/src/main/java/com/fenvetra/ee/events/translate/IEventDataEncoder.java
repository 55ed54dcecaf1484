package com.fenvetra.ee.events.translate;

import com.fenvetra.ee.controller.api.dto.EventDetails;

import java.util.Map;

/**
 * Turns the details of an event into the flat name/value form events carry.
 */
public interface IEventDataEncoder {

    /**
     * FieldEncoder returns an empty map, not null, for null details.
     */
    Map<String, String> encodeEventData(EventDetails eventDetails);
}
