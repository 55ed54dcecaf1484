/*
 * Maps the configuration strings accepted in the "uri-suffix-scheme" property to URISuffixScheme
 * constants, one string per constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import java.util.HashMap;
import java.util.Map;

public class URISuffixSchemeHelper
{
    private static final Map<String, URISuffixScheme> fields = new HashMap<String, URISuffixScheme>();

    static
    {
        fields.put("uri-segment-number", URISuffixScheme.URI_SEGMENT_NUMBER);
        fields.put("param-value", URISuffixScheme.PARAM_VALUE);
        fields.put("header-value", URISuffixScheme.HEADER_VALUE);
        fields.put("cookie-value", URISuffixScheme.COOKIE_VALUE);
        fields.put("method", URISuffixScheme.METHOD);
        fields.put("remote-user", URISuffixScheme.REMOTE_USER);
        fields.put("last-n-segments", URISuffixScheme.LAST_N_SEGMENTS);
        fields.put("first-n-segments", URISuffixScheme.FIRST_N_SEGMENTS);
        fields.put("remote-host", URISuffixScheme.REMOTE_HOST);
        fields.put("remote-addr", URISuffixScheme.REMOTE_ADDR);
        fields.put("attribute", URISuffixScheme.ATTRIBUTE);
        fields.put("session-key", URISuffixScheme.SESSION_KEY);
        fields.put("custom-expression", URISuffixScheme.CUSTOM_EXPRESSION);
    }

    /**
     * Exact, case-sensitive lookup: an unknown or differently cased string, or null, returns null,
     * which getSuffix logs as an unknown scheme before falling back to the prefix.
     */
    public static URISuffixScheme getEnumValue(String input)
    {
        return fields.get(input);
    }
}
