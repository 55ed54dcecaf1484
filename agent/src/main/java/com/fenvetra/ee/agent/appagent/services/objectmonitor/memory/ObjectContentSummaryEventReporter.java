/*
 * Reports an ObjectHistogram as an application event. The histogram's total size, per-class
 * contained-object counts and error message are copied into an ObjectContentSummaryEventDetails.
 * The details are encoded to a string map with the factory's object-content-summary encoder,
 * wrapped in an INFO event stamped with the current time, correlated by the histogram id, and
 * handed to the event service.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.ObjectContentSummaryEventDetails;
import com.fenvetra.ee.events.ObjectContentSummaryEventData;
import com.fenvetra.ee.events.translate.EventEncoderFactory;
import com.fenvetra.ee.events.translate.IEventDataEncoder;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.memory.IObjectSummaryLogger;
import com.fenvetra.ee.util.memory.ObjectHistogram;

import java.util.Map;

public class ObjectContentSummaryEventReporter implements IObjectSummaryLogger {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.ObjectContentSummaryEventReporter");
    private IEventGenerationService eventService;
    /**
     * Obtained once per reporter, at construction, and reused for every summary.
     */
    private IEventDataEncoder eventEncoder = EventEncoderFactory.getEncoderFactory().getObjectContentSummaryEncoder();

    public ObjectContentSummaryEventReporter(IEventGenerationService eventService) {
        this.eventService = eventService;
    }

    public void logObjectSummary(ObjectHistogram objectContentSummary) {
        ObjectContentSummaryEventDetails eventDetails = new ObjectContentSummaryEventDetails();

        eventDetails.setTotalSize(objectContentSummary.getSize());
        // The contained-object detail map is converted to NameValuePair form for the DTO.
        eventDetails.setContainedObjectCount(NameValuePair.convertMap(objectContentSummary.getContainedObjectDetailAsMap()));
        eventDetails.setErrorMessage(objectContentSummary.getErrorMessage());

        Map<String, String> eventDetailsMap = eventEncoder.encodeEventData(eventDetails);
        // The histogram's toString becomes the event's summary text, and its id identifies the
        // event.
        ObjectContentSummaryEventData eventData = new ObjectContentSummaryEventData(ClockUtils.getCurrentTime(), NotificationSeverity.INFO, EventType.OBJECT_CONTENT_SUMMARY, eventDetailsMap, objectContentSummary.toString(), objectContentSummary.getId());
        // The same histogram id, as a string, is attached as an ADD_ID correlation, so the event
        // can be linked to other data under that id.
        eventData.addCorrelationID(String.valueOf(objectContentSummary.getId()), EventCorrelationType.ADD_ID);
        // Uses the variant that ignores the event service's limits, so summaries are submitted
        // whatever those limits are.
        eventService.addApplicationEventIgnoreLimits(eventData);
    }
}
