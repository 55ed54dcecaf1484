/*
 * Turns a parsed XML element into a list of SensitiveDataConfig filters. parse looks for the first
 * direct <sensitive-data-filters> child and hands each <sensitive-data-filter> under it to
 * parseFilter. parseFilter requires an applies-to attribute, maps its comma-separated tokens to
 * types through parseAppliesTo, and reads the StringMatch and an optional redaction regex through
 * AgentXMLParseUtility. A null element or a missing filters element yields an empty list. An
 * unknown applies-to token throws out of parse, so none of the filters are returned. A regex that
 * cannot compile only logs a warning and leaves the pattern null.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.xml.AgentXMLParseUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.javaspecific.collections.ADHashSet;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class SensitiveDataConfigParser {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.SensitiveDataConfigParser");
    private static final String SENSITIVE_DATA_FILTERS = "sensitive-data-filters";
    private static final String SENSITIVE_DATA_FILTER = "sensitive-data-filter";
    private static final String APPLIES_TO = "applies-to";
    /**
     * These token constants are compared with each applies-to token after it has been trimmed and
     * lower-cased.
     */
    private static final String SYSTEM_PROPERTIES = "system-properties";
    private static final String ENVIRONMENT_VARIABLES = "environment-variables";
    private static final String JMX_MBEANS = "jmx-mbeans";
    /**
     * An alias: it expands to both the HTTP_HEADERS and HTTP_COOKIES types.
     */
    private static final String DATA_COLLECTORS = "data-collectors";
    private static final String HTTP_HEADERS = "http-headers";
    private static final String HTTP_COOKIES = "http-cookies";

    public static List<SensitiveDataConfig> parse(final Element topElement) {
        List<SensitiveDataConfig> configs = new ArrayList<SensitiveDataConfig>();

        // Returns an empty, mutable ArrayList rather than throwing.
        if (topElement == null) {
            return configs;
        }

        Element filtersElement = XMLParseUtility.getFirstDirectChildUnderWithName(topElement, SENSITIVE_DATA_FILTERS);
        if (filtersElement == null) {
            logger.info("No <sensitive-data-filters> element present, data scrubbing disabled.");
            return configs;
        }

        List<Element> filters = XMLParseUtility.getListOfDirectSiblingsUnderWithName(filtersElement, SENSITIVE_DATA_FILTER);
        for (Element filter : filters) {
            // An exception from parseFilter propagates, so a single bad filter element discards
            // all the others.
            configs.add(parseFilter(filter));
        }

        return configs;
    }

    protected static SensitiveDataConfig parseFilter(final Element filterElement) {

        String appliesTo = filterElement.getAttribute(APPLIES_TO);
        // Under DOM rules, a missing attribute reads as an empty string, so a missing applies-to
        // and a blank one are rejected the same way.
        if (StringOperations.isEmpty(appliesTo)) {
            throw new IllegalArgumentException(String.format("<%s> tag must have \"%s\" attribute", SENSITIVE_DATA_FILTER, APPLIES_TO));
        }
        Set<SensitiveDataConfig.Type> appliesToSet = parseAppliesTo(appliesTo);
        StringMatch stringMatch = AgentXMLParseUtility.parseStringMatch(filterElement);

        Pattern redactionPattern = null;
        String redactionRegex = AgentXMLParseUtility.parseRedactionRegex(filterElement);
        // A null means the filter has no redaction regex, and the config gets a null pattern.
        if (redactionRegex != null) {
            // Catching Exception covers PatternSyntaxException. The filter is still built, so only
            // redaction is lost while name matching stays in force.
            try {
                redactionPattern = Pattern.compile(redactionRegex);
            } catch (Exception e) {
                logger.warn("Cannot use redaction pattern " + redactionRegex + " to redact data collectors", e);
            }
        }

        return new SensitiveDataConfig(appliesToSet, stringMatch, redactionPattern);
    }

    protected static Set<SensitiveDataConfig.Type> parseAppliesTo(String appliesTo) {

        // A set, so repeated or overlapping tokens collapse; "http-headers,data-collectors" yields
        // just HTTP_HEADERS and HTTP_COOKIES.
        Set<SensitiveDataConfig.Type> appliesToSet = new ADHashSet<SensitiveDataConfig.Type>();

        // Tokens are trimmed and lower-cased, so "jmx-mbeans, http-headers" with a space is
        // accepted.
        for (String token : StringRegexOperations.split(appliesTo, ",")) {
            // If the split yields a blank token, as between two commas, it matches no constant and
            // ends in the exception below.
            String type = token.trim().toLowerCase();

            if (type.equals(SYSTEM_PROPERTIES)) {
                appliesToSet.add(SensitiveDataConfig.Type.SYSTEM_PROPERTIES);
            } else if (type.equals(ENVIRONMENT_VARIABLES)) {
                appliesToSet.add(SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);
            } else if (type.equals(JMX_MBEANS)) {
                appliesToSet.add(SensitiveDataConfig.Type.JMX_MBEANS);
            } else if (type.equals(DATA_COLLECTORS)) {
                appliesToSet.add(SensitiveDataConfig.Type.HTTP_HEADERS);
                appliesToSet.add(SensitiveDataConfig.Type.HTTP_COOKIES);
            } else if (type.equals(HTTP_HEADERS)) {
                appliesToSet.add(SensitiveDataConfig.Type.HTTP_HEADERS);
            } else if (type.equals(HTTP_COOKIES)) {
                appliesToSet.add(SensitiveDataConfig.Type.HTTP_COOKIES);
            } else {
                // The exception is not caught here or in parse; SensitiveDataConfiguration catches
                // it and publishes an empty list.
                throw new IllegalArgumentException("Illegal applies-to value: '" + type + "'");
            }
        }

        return appliesToSet;
    }
}
