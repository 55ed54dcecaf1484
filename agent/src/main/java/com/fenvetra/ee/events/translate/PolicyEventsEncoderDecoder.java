/*
 * Converts policy event details to and from a flat string map for event transport, in both
 * directions. Top-level facts use fixed labels as keys, while each triggered condition uses the
 * same labels prefixed by its 1-based position, such as "2:Operator". Both decode entry points
 * first build a PolicyEventDetails from the raw pairs, then fill its typed fields from the map
 * through one shared routine. Encoding writes the scope and conditions only when the details carry
 * a conditions object, and it writes "Num Conditions" only for a non-empty array, which decoding
 * uses to know how many prefixed groups to read.
 */
package com.fenvetra.ee.events.translate;

import com.fenvetra.ee.controller.api.constants.ConditionOperator;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.FunctionType;
import com.fenvetra.ee.controller.api.dto.AggregationScopeTriggeredConditions;
import com.fenvetra.ee.controller.api.dto.ConditionValueFunction;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.EventDetails;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.PolicyEventDetails;
import com.fenvetra.ee.controller.api.dto.TriggeredCondition;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements both directions in one class so that the key labels below stay identical for encoding
 * and decoding.
 */
public class PolicyEventsEncoderDecoder implements IEventDataEncoder, IEventDataDecoder {

    /**
     * Keys for the flat map; the per-condition keys are always used behind an "index:" prefix,
     * while the rest appear once per event.
     */
    private static final String EVENT_KEY_RULE_NAME = "Policy Name";
    private static final String EVENT_KEY_NUM_CONDITIONS = "Num Conditions";
    private static final String EVENT_KEY_OBSERVED_VALUE = "Observed Value";
    private static final String EVENT_KEY_THRESHOLD_VALUE = "Threshold Value";
    private static final String EVENT_KEY_VALUE_FUNCTION = "Value Function";
    private static final String EVENT_KEY_OPERATOR = "Operator";
    private static final String EVENT_KEY_CONDITION_NAME = "Metric Condition Name";
    private static final String EVENT_KEY_CONDITION_ID = "Condition ID";
    private static final String EVENT_KEY_SCOPE_TYPE = "Scope Type";
    private static final String EVENT_KEY_SCOPE_ID = "Scope ID";
    private static final String EVENT_KEY_INCIDENT_ID = "Incident ID";
    private static final String EVENT_KEY_JMX_SCOPE = "JMX Pool Name";
    private static final String EVALUATION_START_TIME = "Evaluation Start Time";
    private static final String EVALUATION_END_TIME = "Evaluation End Time";
    public static final String EVALUATION_SUMMARY = "Evaluation Summary";
    public static final String EVALUATION_DESCRIPTION = "Evaluation Description";

    /**
     * Accepts the raw pair array, which is kept on the details object and also flattened into a
     * map for field lookup.
     */
    public EventDetails decodeEventData(NameValuePair[] eventData) {
        PolicyEventDetails alertEventDetails = new PolicyEventDetails(eventData);
        return decodeEventDataInternal(NameValuePair.convertNameValuePairsToMap(eventData), alertEventDetails);
    }

    /**
     * Map form of the same decode; the map is also converted back to pairs so the details object
     * holds the raw data either way.
     */
    public EventDetails decodeEventData(final Map<String, String> eventDetailsMap) {
        PolicyEventDetails alertEventDetails = new PolicyEventDetails(NameValuePair.convertMap(eventDetailsMap));
        return decodeEventDataInternal(eventDetailsMap, alertEventDetails);
    }

    /**
     * Reads every typed field from the map and stores it on the given details object. Incident ID
     * and both evaluation times must be present and numeric, because Long.parseLong throws
     * NumberFormatException on null or non-numeric text. A conditions object is always attached,
     * even when the map has no scope or conditions.
     */
    private EventDetails decodeEventDataInternal(final Map<String, String> eventDetailsMap, PolicyEventDetails alertEventDetails) {
        alertEventDetails.setPolicyName(eventDetailsMap.get(EVENT_KEY_RULE_NAME));

        AggregationScopeTriggeredConditions astc = new AggregationScopeTriggeredConditions();
        String keyScopeType = eventDetailsMap.get(PolicyEventsEncoderDecoder.EVENT_KEY_SCOPE_TYPE);
        String keyScopeId = eventDetailsMap.get(PolicyEventsEncoderDecoder.EVENT_KEY_SCOPE_ID);

        // Both scope keys are needed to build an entity scope; if either is missing, the JMX pool
        // name is read instead, which may itself be null.
        if (keyScopeType != null && keyScopeId != null) {
            EntityDefinition ed = new EntityDefinition(EnumHelper.getEnum(EntityType.class, keyScopeType),
                    Long.parseLong(keyScopeId));
            astc.setEntityDefinition(ed);
        } else {
            astc.setJmxPoolName(eventDetailsMap.get(PolicyEventsEncoderDecoder.EVENT_KEY_JMX_SCOPE));
        }
        String numOfConditions = eventDetailsMap.get(PolicyEventsEncoderDecoder.EVENT_KEY_NUM_CONDITIONS);
        // A missing or "0" count leaves the conditions array unset rather than empty.
        if (numOfConditions != null && Integer.parseInt(numOfConditions) != 0) {
            int numTriggeredConditions = Integer.parseInt(numOfConditions);
            TriggeredCondition[] conditions = new TriggeredCondition[numTriggeredConditions];
            // Position i reads keys with prefix i+1, matching the 1-based counter used when
            // encoding; with a count of 2, keys "1:..." and "2:..." are read. Condition ID,
            // threshold and observed value must be present for each index, or parsing throws.
            for (int i = 0; i < conditions.length; i++) {
                String keyPrefix = (i + 1) + ":";
                TriggeredCondition cond = new TriggeredCondition();
                cond.setConditionName(eventDetailsMap.get(keyPrefix + PolicyEventsEncoderDecoder.EVENT_KEY_CONDITION_NAME));
                cond.setConditionId(Long.parseLong(eventDetailsMap.get(keyPrefix + PolicyEventsEncoderDecoder.EVENT_KEY_CONDITION_ID)));
                cond.setOperator(EnumHelper.getEnum(ConditionOperator.class,
                        eventDetailsMap.get(keyPrefix + PolicyEventsEncoderDecoder.EVENT_KEY_OPERATOR)));
                ConditionValueFunction valueFunction = new ConditionValueFunction();
                valueFunction.setType(EnumHelper.getEnum(FunctionType.class,
                        eventDetailsMap.get(keyPrefix + PolicyEventsEncoderDecoder.EVENT_KEY_VALUE_FUNCTION)));
                cond.setValueFunction(valueFunction);
                cond.setThresholdValue(Long.parseLong(eventDetailsMap.get(keyPrefix + PolicyEventsEncoderDecoder.EVENT_KEY_THRESHOLD_VALUE)));
                cond.setObservedValue(Long.parseLong(eventDetailsMap.get(keyPrefix + PolicyEventsEncoderDecoder.EVENT_KEY_OBSERVED_VALUE)));
                conditions[i] = cond;
            }
            astc.setConditions(conditions);
        }
        alertEventDetails.setConditions(astc);

        alertEventDetails.setIncidentId(Long.parseLong(eventDetailsMap.get(EVENT_KEY_INCIDENT_ID)));

        alertEventDetails.setEvaluationStartTime(Long.parseLong(eventDetailsMap
                .get(PolicyEventsEncoderDecoder.EVALUATION_START_TIME)));
        alertEventDetails.setEvaluationEndTime(Long.parseLong(eventDetailsMap
                .get(PolicyEventsEncoderDecoder.EVALUATION_END_TIME)));

        alertEventDetails.setSummary(eventDetailsMap.get(PolicyEventsEncoderDecoder.EVALUATION_SUMMARY));
        alertEventDetails.setDescription(eventDetailsMap.get(PolicyEventsEncoderDecoder.EVALUATION_DESCRIPTION));
        return alertEventDetails;
    }

    /**
     * Accepts only PolicyEventDetails, since the cast throws ClassCastException for any other
     * subtype. Numeric values are written with String.valueOf so that decode can parse them back
     * with Long.parseLong.
     */
    public Map<String, String> encodeEventData(EventDetails eventDetails) {

        PolicyEventDetails alertEventDetails = (PolicyEventDetails) eventDetails;
        HashMap<String, String> eventDetailsMap = new HashMap<String, String>();

        eventDetailsMap.put(PolicyEventsEncoderDecoder.EVALUATION_START_TIME,
               String.valueOf( alertEventDetails.getEvaluationStartTime()));
        eventDetailsMap.put(PolicyEventsEncoderDecoder.EVALUATION_END_TIME,
               String.valueOf( alertEventDetails.getEvaluationEndTime()));
        eventDetailsMap.put(EVENT_KEY_RULE_NAME, alertEventDetails.getPolicyName());
        AggregationScopeTriggeredConditions astc = alertEventDetails.getConditions();
        eventDetailsMap.put(PolicyEventsEncoderDecoder.EVENT_KEY_INCIDENT_ID, String.valueOf(alertEventDetails
                .getIncidentId()));
        eventDetailsMap.put(PolicyEventsEncoderDecoder.EVALUATION_SUMMARY, alertEventDetails.getSummary());
        eventDetailsMap.put(PolicyEventsEncoderDecoder.EVALUATION_DESCRIPTION, alertEventDetails.getDescription());

        // Without a conditions object, only the top-level keys are written, so decoding such a map
        // yields an empty conditions object with a null JMX pool name.
        if (astc == null) {
            return eventDetailsMap;
        }
        TriggeredCondition[] triggeredConditions = astc.getConditions();

        EntityDefinition entityDefinition = astc.getEntityDefinition();

        // An entity scope takes priority; the JMX pool name is written only when there is no
        // entity and the name is non-null.
        if (entityDefinition != null) {
            eventDetailsMap.put(EVENT_KEY_SCOPE_TYPE, EnumHelper.getName(entityDefinition.getEntityType(),
                    entityDefinition.getEntityType()));
            eventDetailsMap.put(EVENT_KEY_SCOPE_ID, String.valueOf(entityDefinition.getEntityId()));
        } else {
            String jmxPoolName = astc.getJmxPoolName();
            if (jmxPoolName != null) {
                eventDetailsMap.put(PolicyEventsEncoderDecoder.EVENT_KEY_JMX_SCOPE, jmxPoolName);
            }
        }
        // Each condition's keys get the prefix counter + ":", starting at 1; for three conditions
        // the prefixes are "1:", "2:" and "3:", and "Num Conditions" becomes "3".
        int counter = 1;
        if (triggeredConditions != null && triggeredConditions.length != 0) {
            for (TriggeredCondition cond : triggeredConditions) {
                String keyPrefix = counter + ":";
                eventDetailsMap.put(keyPrefix + EVENT_KEY_CONDITION_NAME, cond.getConditionName());
                eventDetailsMap.put(keyPrefix + EVENT_KEY_CONDITION_ID, String.valueOf(cond.getConditionId()));
                eventDetailsMap.put(keyPrefix + EVENT_KEY_OPERATOR, EnumHelper.getName(cond.getOperator(), cond
                        .getOperator()));
                // Assumes each condition has a value function; a null one throws
                // NullPointerException here.
                eventDetailsMap.put(keyPrefix + EVENT_KEY_VALUE_FUNCTION, EnumHelper.getName(cond.getValueFunction()
                        .getType(), cond.getValueFunction().getType()));
                eventDetailsMap.put(keyPrefix + EVENT_KEY_THRESHOLD_VALUE, String.valueOf(cond.getThresholdValue()));
                eventDetailsMap.put(keyPrefix + EVENT_KEY_OBSERVED_VALUE, String.valueOf(cond.getObservedValue()));
                counter = counter + 1;
            }
            eventDetailsMap.put(PolicyEventsEncoderDecoder.EVENT_KEY_NUM_CONDITIONS, String
                    .valueOf(triggeredConditions.length));
        }
        return eventDetailsMap;
    }

}
