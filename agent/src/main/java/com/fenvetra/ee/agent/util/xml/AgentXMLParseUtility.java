/*
 * Turns XML configuration elements into string-match values. parseStringMatches collects the
 * direct children of a container that have a given tag name and hands each one to
 * parseStringMatch. parseStringMatch reads the match-type and match-pattern attributes and
 * converts the type through parseStringMatchType. parseRedactionRegex reads a separate attribute
 * from a single element. All methods are static and share no state.
 */
package com.fenvetra.ee.agent.util.xml;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AgentXMLParseUtility
{
    private static final String MATCH_TYPE = "match-type";
    private static final String MATCH_PATTERN = "match-pattern";
    private static final String REDACTION_REGEX = "redaction-regex";

    public static StringMatch[] parseStringMatches (Element containerElem, String tagName)
    {
        List<StringMatch> result = new ArrayList<StringMatch>();
        List<Element> elems = XMLParseUtility.getListOfDirectSiblingsUnderWithName(containerElem, tagName);
        // When the helper returns a null list, the method returns null instead of an array, so
        // callers must check for null before using the result.
        if (null != elems)
        {
            for (Element elem : elems)
            {
                // Results are added in the order the helper lists the elements, so the returned
                // array keeps that order, one entry per matching child.
                result.add(parseStringMatch(elem));
            }

            return CollectionHelper.collectionToArray(result, new StringMatch[result.size()]);
        }
        return null;
    }

    public static StringMatch parseStringMatch (Element elem)
    {
        Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(elem);
        String matchType = attributes.get(MATCH_TYPE);
        // A missing attribute gives null here, and that null is passed into the StringMatch
        // unchecked.
        String matchPattern = attributes.get(MATCH_PATTERN);

        return new StringMatch(parseStringMatchType(matchType), matchPattern);
    }

    public static String parseRedactionRegex (Element elem)
    {
        Map<String, String> attributes = XMLParseUtility.getAttributeMapForElement(elem);
        return attributes.get(REDACTION_REGEX);
    }

    public static StringMatchType parseStringMatchType (String matchType)
    {
        try
        {
            return EnumHelper.getEnum(StringMatchType.class, matchType);
        }
        catch (Exception e)
        {
            // Any exception from the enum lookup is replaced by this one, which carries the raw
            // attribute text; the original exception is not attached as the cause.
            throw new IllegalArgumentException("Invalid string match type : " + matchType);
        }
    }
}
