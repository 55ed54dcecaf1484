package com.fenvetra.ee.transactiondefinition.config.xml;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared reading of match rule elements. Attributes every rule element may carry: enabled
 * (default true), priority (default 0) and display-name. String conditions are child elements
 * in the string match form ParserUtil reads (filter-type, filter-value, inverse).
 */
public abstract class AMatchRuleParser implements TagNames {

    /**
     * Reads the attributes common to all rules into rule.
     *
     * @throws IllegalArgumentException for a priority that is not a number
     */
    protected void parseCommon(Element ruleElement, AMatchPointRule rule) {
        if (ruleElement == null || rule == null) {
            return;
        }
        String enabled = ruleElement.getAttribute(ENABLED);
        // Blank means enabled. Any other value but "true" in any case disables, so "yes" or "1"
        // turn the rule off.
        rule.setEnabled(isBlank(enabled) || Boolean.parseBoolean(enabled.trim()));
        String priority = ruleElement.getAttribute(PRIORITY);
        if (!isBlank(priority)) {
            try {
                // Surrounding blanks are trimmed, so " 5 " gives 5. A value outside the int range
                // also fails here.
                rule.setPriority(Integer.parseInt(priority.trim()));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid priority [" + priority + "] in " + ruleElement.getTagName());
            }
        }
        String displayName = ruleElement.getAttribute(DISPLAY_NAME);
        if (!isBlank(displayName)) {
            // Stored untrimmed, unlike priority and enabled.
            rule.setDisplayName(displayName);
        }
    }

    /** The first direct child element with the given name, or null. */
    protected static Element firstChild(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // name must not be null here. Unlike children, null does not mean any element. Node
            // names include a namespace prefix when one is present.
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /** All direct child elements with the given name, in document order. */
    protected static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        if (parent == null) {
            return result;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(node.getNodeName()))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /** The string match held by the named child, or null when there is no such child. */
    protected static StringMatch stringMatch(Element parent, String childName) {
        Element child = firstChild(parent, childName);
        // A null parent also gives null, through firstChild.
        return child == null ? null : ParserUtil.convertNode(child);
    }

    /** Every named child read as a string match; null when there is none. */
    protected static StringMatch[] stringMatches(Element parent, String childName) {
        List<Element> elements = children(parent, childName);
        // Null rather than an empty array, so callers can tell an absent child from present ones.
        if (elements.isEmpty()) {
            return null;
        }
        StringMatch[] matches = new StringMatch[elements.size()];
        for (int i = 0; i < matches.length; i++) {
            matches[i] = ParserUtil.convertNode(elements.get(i));
        }
        return matches;
    }

    /** Trimmed text of the named child, or null when the child is missing or empty. */
    protected static String childText(Element parent, String childName) {
        Element child = firstChild(parent, childName);
        if (child == null) {
            return null;
        }
        String text = child.getTextContent();
        // getTextContent joins the text of all descendants, and whitespace-only text counts as
        // missing.
        return isBlank(text) ? null : text.trim();
    }

    /** The property children (name and value attributes) of the named child; null when absent. */
    protected static NameValuePair[] properties(Element parent, String childName) {
        Element propertiesElement = firstChild(parent, childName);
        if (propertiesElement == null) {
            return null;
        }
        List<Element> propertyElements = children(propertiesElement, PROPERTY);
        // A properties element with no property children gives an empty array, not null.
        NameValuePair[] pairs = new NameValuePair[propertyElements.size()];
        for (int i = 0; i < pairs.length; i++) {
            Element property = propertyElements.get(i);
            // Per DOM, a missing attribute reads as "", not null.
            pairs[i] = new NameValuePair(property.getAttribute(NAME), property.getAttribute(VALUE));
        }
        return pairs;
    }

    protected static boolean isBlank(String value) {
        // Spaces and control characters up to \x20 count as blank, as String.trim removes them.
        return value == null || value.trim().length() == 0;
    }
}
