/*
 * Converts property elements of the agent configuration XML into maps.
 * getPropertiesForElementAsMap reads each named child into an AgentConfigPropertyValue that
 * carries its value, origin and mutability. getPropertyMapFromAgentConfigPropertyMap then flattens
 * such a map back to plain name-to-value strings.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentConfigXMLParseUtility {

    /**
     * A property without a parseable mutable attribute is treated as mutable.
     */
    private static final boolean DEFAULT_MUTABLE = true;

    /**
     * Example: the element property with name "a" and value "1" becomes the entry a to (value "1",
     * origin, mutable true). When two elements share a name, the later put replaces the earlier
     * one.
     */
    public static Map<String, AgentConfigPropertyValue> getPropertiesForElementAsMap(Element configNode, String tagName,
                                                                               AgentConfigOrigin origin) {
        Map<String, AgentConfigPropertyValue> agentConfigPropertyMap = new HashMap<String, AgentConfigPropertyValue>();
        List<Element> elementList = XMLParseUtility.getListOfDirectSiblingsUnderWithName(configNode, tagName);
        for (Element element : elementList) {
            String key = element.getAttribute(AgentConfigTagNames.NAME);
            String value = element.getAttribute("value");
            // safeParseBoolean falls back to DEFAULT_MUTABLE, so only an explicit false makes a
            // property fixed.
            boolean mutable = StringOperations.safeParseBoolean(element.getAttribute("mutable"), DEFAULT_MUTABLE);
            AgentConfigPropertyValue configProperty = new AgentConfigPropertyValue(value, origin, mutable);
            agentConfigPropertyMap.put(key, configProperty);
        }
        return agentConfigPropertyMap;
    }

    /**
     * Keeps only each property's value and drops its origin and mutability. A null input gives
     * null, and an empty map gives an empty map.
     */
    public static Map<String, String> getPropertyMapFromAgentConfigPropertyMap(
            Map<String, AgentConfigPropertyValue> agentConfigPropertyMap) {
        if (agentConfigPropertyMap == null) {
            return null;
        }
        Map<String, String> propertyMap = new HashMap<String, String>();
        for (String propertyName : agentConfigPropertyMap.keySet()) {
            AgentConfigPropertyValue configProperty = agentConfigPropertyMap.get(propertyName);
            propertyMap.put(propertyName, configProperty.getValue());
        }
        return propertyMap;
    }

}
