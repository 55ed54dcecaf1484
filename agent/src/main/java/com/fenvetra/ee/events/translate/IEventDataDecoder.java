package com.fenvetra.ee.events.translate;

import com.fenvetra.ee.controller.api.dto.EventDetails;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import java.util.Map;

/**
 * Reads the details of an event back from their flat name/value form.
 */
public interface IEventDataDecoder {

    /**
     * The same flat data in two forms: an array of pairs, or a map from name to value.
     */
    EventDetails decodeEventData(NameValuePair[] eventData);

    EventDetails decodeEventData(Map<String, String> eventDetailsMap);
}
