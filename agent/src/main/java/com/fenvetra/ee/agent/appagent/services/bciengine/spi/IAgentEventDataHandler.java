/*
 * Callback contract for agent events at info, error and warning level, each carrying a subtype, a
 * string property map and a message pattern.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;

import java.util.Map;

public interface IAgentEventDataHandler {

    void onInfoAgentEvent(String subTypeEvent, Map<String, String> propertiesMap, String customMessagePattern, boolean sendLastOnce);

    /**
     * This is the only method that takes an explicit EventTypeBoot. The sendLastOnce flag appears
     * here and on info events only.
     */
    void onErrorEvent(EventTypeBoot eventTypeOnErrorEvent, String subTypeEvent, Map<String, String> propertiesMap,
                      String customMessagePattern, boolean sendLastOnce);

    void onErrorAgentEvent(String subTypeEvent, Map<String, String> propertiesMap, String customMessagePattern);

    void onWarnAgentEvent(String subTypeEvent, Map<String, String> propertiesMap, String customMessagePattern);

}
