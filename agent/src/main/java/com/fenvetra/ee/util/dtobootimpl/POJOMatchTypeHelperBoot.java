package com.fenvetra.ee.util.dtobootimpl;

import java.util.HashMap;
import java.util.Map;

/**
 * POJOMatchTypeBoot helper.
 */
public class POJOMatchTypeHelperBoot {
    /**
     * Maps each match type to its wire string. UNKNOWN has no entry, so it cannot be parsed from a
     * string or turned into one.
     */
    private static final Map<POJOMatchTypeBoot, Fields> helpers = new HashMap<POJOMatchTypeBoot, Fields>();

    static {
        // Each id must be unique; getEnumValue returns the first key whose id matches, and HashMap
        // iteration order is unspecified.
        helpers.put(POJOMatchTypeBoot.MATCHES_CLASS, new Fields("matches-class"));
        helpers.put(POJOMatchTypeBoot.IMPLEMENTS_INTERFACE, new Fields("implements-interface"));
        helpers.put(POJOMatchTypeBoot.INHERITS_FROM_CLASS, new Fields("inherits-from-class"));
        helpers.put(POJOMatchTypeBoot.HAS_CLASS_ANNOTATION, new Fields("has-class-annotation"));
    }

    /**
     * Gets the enum value given the string value
     * 
     * @param input
     *            the string value
     * @return the enum value
     */
    public static POJOMatchTypeBoot getEnumValue(String input) {
        // Linear scan over four entries; a reverse map would only matter if many more types were
        // added.
        for (POJOMatchTypeBoot value : helpers.keySet()) {
            // A null input never matches and falls through to the exception, because equals is
            // called on the stored id.
            if (helpers.get(value).id.equals(input)) {
                return value;
            }
        }
        // Thrown for null, for unknown strings, and for case variants such as "Matches-Class"; the
        // message is the raw input.
        throw new IllegalArgumentException(input);
    }

    /**
     * Gets the String value from the enum
     * 
     * @param matchType
     *            the enum
     * @return the string value
     */
    public static String getStringValue(POJOMatchTypeBoot matchType) {
        // For UNKNOWN or null the lookup returns null, so dereferencing id throws
        // NullPointerException.
        return helpers.get(matchType).id;
    }

    static class Fields {
        final String id;

        Fields(final String id) {
            this.id = id;
        }
    }
}
