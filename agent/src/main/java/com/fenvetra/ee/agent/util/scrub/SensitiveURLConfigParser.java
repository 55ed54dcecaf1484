/*
 * Reads sensitive URL rules from an XML configuration element and returns them as
 * SensitiveURLConfig objects sorted by match type. parse finds the sensitive-url-filters child,
 * hands each sensitive-url-filter element to parseFilter, and drops any filter whose parsing
 * throws IllegalArgumentException, logging a warning instead of failing the whole list.
 * parseFilter applies defaults, checks which attribute combinations are allowed, and uses
 * parseSegments and convertQueryParamsListToRegex to turn comma-separated attribute values into a
 * segment set and a regex.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADHashSet;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SensitiveURLConfigParser {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.SensitiveURLConfigParser");

    private static final String SENSITIVE_URL_FILTERS = "sensitive-url-filters";
    private static final String SENSITIVE_URL_FILTER = "sensitive-url-filter";
    private static final String DELIMITER = "delimiter";
    private static final String DEFAULT_DELIMITER = "/";
    private static final String SEGMENT = "segment";
    private static final String URL_MATCH_FILTER = "match-filter";
    private static final String URL_MATCH_PATTERN = "match-pattern";
    private static final String QUERY_PARAMETER = "query-parameter";
    private static final String PARAM_PATTERN = "param-pattern";
    private static final SensitiveURLStringMatchComparator COMPARATOR = new SensitiveURLStringMatchComparator();

    public static List<SensitiveURLConfig> parse(final Element topElement) {
        final List<SensitiveURLConfig> configs = new ArrayList<SensitiveURLConfig>();
        // A null element or a missing filters element yields an empty list rather than null, so
        // callers can iterate without checks.
        if (topElement == null) {
            return configs;
        }

        final Element filtersElement = XMLParseUtility.getFirstDirectChildUnderWithName(topElement, SENSITIVE_URL_FILTERS);
        if (filtersElement == null) {
            logger.info("No <" + SENSITIVE_URL_FILTERS + "> element present, url scrubbing disabled.");
            return configs;
        }

        final List<Element> filters = XMLParseUtility.getListOfDirectSiblingsUnderWithName(filtersElement, SENSITIVE_URL_FILTER);
        for (Element filter: filters) {
            try {
                // NumberFormatException from segment parsing and PatternSyntaxException from
                // compiling param-pattern both extend IllegalArgumentException, so a bad filter is
                // skipped here while the rest are kept.
                configs.add(parseFilter(filter));
            } catch (IllegalArgumentException e) {
                logger.warn("Failed to parse sensitive url filter", e);
            }
        }

        // Ranks by match type, EQUALS first and NOT_EMPTY last, so more specific URL filters come
        // earlier in the returned list.
        CollectionHelper.sort(configs, COMPARATOR);
        return configs;
    }

    private static SensitiveURLConfig parseFilter(final Element filterElement) {
        final String segmentString = filterElement.getAttribute(SEGMENT);
        final Set<Integer> segments = parseSegments(segmentString);

        String delimiter = filterElement.getAttribute(DELIMITER);
        if (StringOperations.isEmpty(delimiter)) {
            delimiter = DEFAULT_DELIMITER;
        }

        // A missing match-filter defaults to NOT_EMPTY, which needs no pattern; the checks below
        // ignore case, so not_empty counts too.
        String urlMatchFilter = filterElement.getAttribute(URL_MATCH_FILTER);
        if (StringOperations.isEmpty(urlMatchFilter)) {
            urlMatchFilter = "NOT_EMPTY";
        }

        String urlMatchPattern = filterElement.getAttribute(URL_MATCH_PATTERN);
        // Any other filter type must come with a match-pattern, otherwise the filter is rejected.
        if (!urlMatchFilter.equalsIgnoreCase("NOT_EMPTY") && StringOperations.isEmpty(urlMatchPattern)) {
            throw new IllegalArgumentException(String.format("<%s> tag must have \"%s\" attribute", SENSITIVE_URL_FILTER, URL_MATCH_PATTERN));
        }
        // For NOT_EMPTY, any given pattern is discarded and replaced by an empty string.
        if (urlMatchFilter.equalsIgnoreCase("NOT_EMPTY")) {
            urlMatchPattern = "";
        }

        // param-pattern holds a regex and wins; the query-parameter attribute, a comma-separated
        // name list, is read only when param-pattern is blank.
        String queryParamPattern = filterElement.getAttribute(PARAM_PATTERN);
        if (StringOperations.isEmpty(queryParamPattern)) {
            String oldQueryParamPattern = filterElement.getAttribute(QUERY_PARAMETER);
            queryParamPattern = convertQueryParamsListToRegex(oldQueryParamPattern);
        }

        // A filter with no segments and no query pattern would do nothing, so it is rejected.
        if (segments.isEmpty() && StringOperations.isEmpty(queryParamPattern)) {
            throw new IllegalArgumentException(String.format("<%s> tag must have non-empty \"%s\" attribute or \"%s\" attribute", SENSITIVE_URL_FILTER, SEGMENT, PARAM_PATTERN));
        }

        // A blank pattern becomes null so SensitiveURLConfig stores no Pattern for this filter.
        if (StringOperations.isEmpty(queryParamPattern)) {
            logger.warn(String.format("Detected empty/unset <%s> tag, this filter will not redact query params", PARAM_PATTERN));
            queryParamPattern = null;
        }

        return new SensitiveURLConfig(segments, delimiter, urlMatchFilter, urlMatchPattern, queryParamPattern);
    }

    // Turns a comma-separated list of parameter names into an anchored alternation regex
    private static String convertQueryParamsListToRegex(final String queryParams) {
        // A blank list returns null, which parseFilter treats as no query pattern.
        if (StringOperations.isEmpty(queryParams)) {
            return null;
        }
        // Example: " token , sessionId " is trimmed and split on commas with surrounding spaces
        // into token and sessionId, which the loop joins as ^token|sessionId$.
        final String[] queryParamStrings = StringRegexOperations.split(queryParams.trim(), "\\s*,\\s*");
        final StringBuilder sb = new StringBuilder("^");
        for (final String queryParam: queryParamStrings) {
            if (StringOperations.isEmpty(queryParam)) {
                continue;
            }
            sb.append(queryParam);
            sb.append('|');
        }
        final int bufferLength = sb.length();
        // Drops the separator left after the last name; if every entry was blank the buffer holds
        // only ^ and nothing is removed, giving ^$.
        if (sb.charAt(bufferLength - 1) == '|') {
            sb.deleteCharAt(bufferLength - 1);
        }
        sb.append("$");
        return sb.toString();
    }

    private static Set<Integer> parseSegments(final String segmentString) {
        // A blank attribute gives an empty set, which parseFilter accepts only when a query
        // pattern is present.
        if (StringOperations.isEmpty(segmentString)) {
            return CollectionHelper.emptySerializableSet();
        }
        final Set<Integer> returnStrings = new ADHashSet<Integer>();
        // Example: "1, 3,3" yields {1, 3}, since blank entries are skipped and duplicates collapse
        // in the set; a non-numeric entry makes Integer.parseInt throw and fails the whole filter.
        final String[] segmentStrings = StringRegexOperations.split(segmentString.trim(), "\\s*,\\s*");
        for (final String segment: segmentStrings) {
            if (StringOperations.isEmpty(segment)) {
                continue;
            }
            returnStrings.add(Integer.parseInt(segment));
        }
        return returnStrings;
    }
}
