package com.fenvetra.ee.transactiondefinition.config.xml;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.controller.api.constants.ExtendedStringMatchTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.transactiondefinition.config.xml.boot.TagNames;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements TagNames only to share its constants; all methods here are static.
 */
public class ParserUtil
        implements TagNames {


    /**
     * Converts the verbose representation of a StringMatch data to a StringMatch instance.
     *
     * @param element the XML DOM Element node containing the StringMatch element
     * @return the StringMatch instance that is encapsulated in the verbose representation
     * @throws IllegalArgumentException if the underlying representation cannot be converted to a StringMatch instance for whatever reason.
     */
    public static StringMatch convertNode(Element element) throws IllegalArgumentException {

        // the node for the string match. Retrieve its properties
        String filterType = ((String) XMLParseUtility.getAttributeMapForElement(element).get("filter-type")).toUpperCase();
        // The attribute map is rebuilt for each lookup; a missing filter-type makes the
        // toUpperCase call above throw.
        String filterValue = (String) XMLParseUtility.getAttributeMapForElement(element).get("filter-value");
        // A missing or non-"true" inverse attribute parses as false.
        boolean inverse = Boolean.parseBoolean((String) XMLParseUtility.getAttributeMapForElement(element).get("inverse"));
        String regexGroups = (String) XMLParseUtility.getAttributeMapForElement(element).get("regex-groups");

        // create a string match object using the properties above
        StringMatch match = new StringMatch();

        // Unknown extended types get a fixed EQUALS placeholder pattern, while the raw type and
        // value survive in the extended fields below.
        if (!ExtendedStringMatchTypes.isStringMatchType(filterType)) {
            match.setMatchType(StringMatchType.EQUALS);
            match.setMatchPattern("_null_appd_null_");
        } else {
            // Upper-casing again is harmless, since filterType is already upper case.
            StringMatchType matchType = EnumHelper.getEnum(StringMatchType.class, filterType.toUpperCase());
            match.setMatchType(matchType);
            match.setMatchPattern(filterValue);
        }

        // The extended type and pattern are always set, so getAttributesFor will write them back
        // out as given.
        match.setExtendedMatchType(filterType);
        match.setExtendedMatchPattern(filterValue);

        match.setInverse(inverse);
        // Regex groups are optional; absent means the match keeps whatever default it had.
        if (regexGroups != null) {
            match.setRegexGroups(StringOperations.parseCommaSeparatedStringAsIntArray(regexGroups));
        }
        return match;
    }


    /**
     * Processes the StringMatchData and produces Attributes for all the non-null parameters.
     *
     * @param stringMatchData the string match data to convert into a verbose representation
     * @return a map of attribute names to attribute values.
     */
    public static Map<String, String> getAttributesFor(StringMatch stringMatchData) {
        Map<String, String> mapAttribs = new HashMap<String, String>();

        // With no extended type, the plain match type and pattern are written instead.
        if (stringMatchData.getExtendedMatchType() == null) {
            String filterType = EnumHelper.getName(stringMatchData.getMatchType(), stringMatchData.getMatchType());
            mapAttribs.put("filter-type", filterType);
            String filterValue = stringMatchData.getMatchPattern();
            mapAttribs.put("filter-value", filterValue);
        } else {
            mapAttribs.put("filter-type", stringMatchData.getExtendedMatchType());
            mapAttribs.put("filter-value", stringMatchData.getExtendedMatchPattern());

            // Regex groups are written only in the extended branch and only when non-empty, e.g.
            // {1,2} becomes "1,2".
            if (stringMatchData.getRegexGroups() != null && stringMatchData.getRegexGroups().length > 0) {
                mapAttribs.put("regex-groups", StringOperations.convertToCommaSeparateString(stringMatchData.getRegexGroups()));
            }
        }

        // Inverse is written only when true, which round-trips with convertNode reading a missing
        // value as false.
        if (stringMatchData.isInverse()) {
            mapAttribs.put("inverse", Boolean.TRUE.toString());
        }
        return mapAttribs;
    }
}
