/*
 * Builds a JMS incoming-message match rule from an XML element by reading optional child elements
 * for the correlation ID, message properties, destination and message body, and setting each one
 * found on a MessageMatchRule. parseMatchRule starts a fresh rule and hands off to parse, which
 * runs the shared parsing from the parent class and then each private setter in turn. All setters
 * write into the single messageMatchRule field. Property lists, found under message-properties or
 * inside a map message body, go through one helper that turns each property element into match
 * data.
 */
package com.fenvetra.ee.transactiondefinition.config.xml.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.DestinationMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageContentMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessagePropertyMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.PropertyMatchTypeHelper;
import com.fenvetra.ee.transactiondefinition.config.xml.AMatchRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.ParserUtil;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.List;

public class MessageMatchRuleParser extends AMatchRuleParser implements IMatchPointRuleParser
{

    /**
     * Holds the rule being filled. parse writes into whatever rule this holds, so calling parse
     * alone after an earlier parse adds to the object that call already returned.
     */
    private MessageMatchRule messageMatchRule = getMatchRule();

    public MessageMatchRuleParser()
    {
    }

    /**
     * Names the XML element this parser handles.
     */
    public String getMatchRuleTagName()
    {
        return "incoming-message-rule";
    }

    /**
     * Protected so a subclass can supply its own MessageMatchRule instance; both the field
     * initializer and parseMatchRule obtain the rule through it.
     */
    protected MessageMatchRule getMatchRule()
    {
        return new MessageMatchRule();
    }

    /**
     * Parses the incoming Message TD selection Rule
     */
    public IMatchPointRule parseMatchRule(com.appdynamics.org.w3c.dom.Element matchRuleElement)
    {
        // Replaces the rule before each parse so that results from earlier calls share no state.
        messageMatchRule = getMatchRule();
        return parse(matchRuleElement);
    }

    /**
     * Parses the incoming Message TD selection Rule
     */
    public MessageMatchRule parse(com.appdynamics.org.w3c.dom.Element messageMatchRuleElement)
    {
        // The parent class fills the common rule settings first. The four setters that follow each
        // read a different child element and do not depend on one another's results.
        parseCommon(messageMatchRuleElement, messageMatchRule);
        setJMSCorrelationID(messageMatchRuleElement);
        setMessagePropertyMatchData(messageMatchRuleElement);
        setMessageDestinationData(messageMatchRuleElement);
        setMessageContentData(messageMatchRuleElement);
        return messageMatchRule;
    }

    /**
     * Set the JMS Correlation Id match rule
     */
    private void setJMSCorrelationID(com.appdynamics.org.w3c.dom.Element messageMatchRuleElement)
    {
        // Only the first direct child with this name is read, and the correlation ID stays unset
        // when it is absent.
        com.appdynamics.org.w3c.dom.Element corIDElement = XMLParseUtility.getFirstDirectChildUnderWithName(messageMatchRuleElement,
                "jms-correlation-id");
        if (corIDElement != null)
        {
            StringMatch stringData = ParserUtil.convertNode(corIDElement);
            messageMatchRule.setJmsCorrelationID(stringData);
        }
    }

    /**
     * Set the Message property match rule
     */
    private void setMessagePropertyMatchData(com.appdynamics.org.w3c.dom.Element messageMatchRuleElement)
    {
        com.appdynamics.org.w3c.dom.Element messagePropertiesElement = XMLParseUtility.getFirstDirectChildUnderWithName(
                messageMatchRuleElement, "message-properties");
        if (messagePropertiesElement != null)
        {
            messageMatchRule.setMessageProperties(getMapMessageMatchData(messagePropertiesElement));
        }
    }

    /**
     * Set the JMS Destination match rule
     *
     */
    private void setMessageDestinationData(com.appdynamics.org.w3c.dom.Element messageMatchRuleElement)
    {
        com.appdynamics.org.w3c.dom.Element destinationElement = XMLParseUtility.getFirstDirectChildUnderWithName(
                messageMatchRuleElement, "message-destination");
        if (destinationElement != null)
        {
            // The type attribute is passed as read, with no case change, unlike the message-type
            // lookup in setMessageContentData.
            MessageDestinationType destinationType = EnumHelper.getEnum(MessageDestinationType.class, (String) XMLParseUtility
                    .getAttributeMapForElement(destinationElement).get("type"));
            com.appdynamics.org.w3c.dom.Element nameElement = XMLParseUtility.getFirstDirectChildUnderWithName(
                    destinationElement, "destination-name");
            // A destination without a destination-name element still gets a DestinationMatchData,
            // with a null name match.
            StringMatch nameData = null;
            if (nameElement != null)
            {
                nameData = ParserUtil.convertNode(nameElement);
            }
            DestinationMatchData destinationData = new DestinationMatchData(destinationType, nameData);
            messageMatchRule.setDestination(destinationData);
        }
    }

    /**
     * Set the JMS Body match rule
     */
    private void setMessageContentData(com.appdynamics.org.w3c.dom.Element messageMatchRuleElement)
    {
        com.appdynamics.org.w3c.dom.Element messageContentElement = XMLParseUtility.getFirstDirectChildUnderWithName(
                messageMatchRuleElement, "message-content");
        if (messageContentElement != null)
        {
            // The message-type attribute is upper-cased before the enum lookup, so "text", "Text"
            // and "TEXT" all select MessageType.TEXT. The attribute must be present, because
            // toUpperCase is called on it directly.
            MessageType messageType = EnumHelper.getEnum(MessageType.class, ((String) XMLParseUtility
                    .getAttributeMapForElement(messageContentElement).get("message-type")).toUpperCase());
            MessageContentMatchData messageContentData = new MessageContentMatchData();
            messageContentData.setMessageMatchType(messageType);
            // Only TEXT and MAP bodies read further elements. For any other type, the content data
            // carries just the message type.
            if (messageType == MessageType.TEXT)
            {
                com.appdynamics.org.w3c.dom.Element textMsgElement = XMLParseUtility.getFirstDirectChildUnderWithName(
                        messageContentElement, "text-message");
                StringMatch textMessageData = ParserUtil.convertNode(XMLParseUtility.getFirstDirectChildUnderWithName(
                        textMsgElement, "text"));
                messageContentData.setTextMessageMatchData(textMessageData);
            }
            if (messageType == MessageType.MAP)
            {
                // A map body reuses the property parser, so its property elements follow the same
                // attribute rules as message-properties.
                messageContentData.setMapMessageMatchData(getMapMessageMatchData(XMLParseUtility
                        .getFirstDirectChildUnderWithName(messageContentElement,
                                "map-message")));
            }
            messageMatchRule.setMessageContent(messageContentData);
        }
    }

    /**
     * Gets the property match data for each property element under the given element
     *
     * @param mapMessageElement the element holding the property elements
     * @return the property match data
     */
    private MessagePropertyMatchData[] getMapMessageMatchData(com.appdynamics.org.w3c.dom.Element mapMessageElement)
    {
        // Each property element under the given element becomes one array slot, in document order.
        // With no property elements, the result is a zero-length array.
        List<com.appdynamics.org.w3c.dom.Element> propertyNodes = XMLParseUtility.getListOfDirectSiblingsUnderWithName(
                mapMessageElement, "property");
        MessagePropertyMatchData[] messagePropertyMatches = new MessagePropertyMatchData[propertyNodes.size()];
        int i = 0;
        for (com.appdynamics.org.w3c.dom.Element propertyElement : propertyNodes)
        {
            MessagePropertyMatchData matchData = new MessagePropertyMatchData();
            String name = (String) XMLParseUtility.getAttributeMapForElement(propertyElement).get("name");
            matchData.setName(name);
            String matchType = (String) XMLParseUtility.getAttributeMapForElement(propertyElement).get("match-type");
            // A missing or blank match-type stops the whole parse with an IllegalArgumentException
            // that names the property.
            if (matchType == null || matchType.trim().length() == 0)
            {
                throw new IllegalArgumentException("Message property type is not specified for " + name);
            }
            // match-type is lower-cased before lookup, while type below is upper-cased, so both
            // attributes are case-insensitive in the XML.
            matchData.setMatchType(PropertyMatchTypeHelper.getEnumValue(matchType.toLowerCase()));
            String type = (String) XMLParseUtility.getAttributeMapForElement(propertyElement).get("type");
            if (type == null || type.trim().length() == 0)
            {
                throw new IllegalArgumentException("Property type is not specified for " + name);
            }
            // A failed enum lookup is rethrown with a message naming both the bad type and the
            // property, for example "Invalid property type FOO specified for priority". The
            // original exception is not attached.
            try
            {
                matchData.setType(EnumHelper.getEnum(JMSPropertyType.class, type.toUpperCase()));
            } catch (IllegalArgumentException e)
            {
                throw new IllegalArgumentException("Invalid property type " + type + " specified for " + name);
            }
            com.appdynamics.org.w3c.dom.Element valueElement = XMLParseUtility.getFirstDirectChildUnderWithName(propertyElement,
                    "value");
            // The value element is optional; without it the property match carries no value match.
            if (valueElement != null)
            {
                StringMatch valueData = ParserUtil.convertNode(valueElement);
                matchData.setValue(valueData);
            }
            // i tracks the next free slot. It ends equal to propertyNodes.size(), so every slot is
            // filled.
            messagePropertyMatches[i++] = matchData;
        }
        return messagePropertyMatches;
    }
}
