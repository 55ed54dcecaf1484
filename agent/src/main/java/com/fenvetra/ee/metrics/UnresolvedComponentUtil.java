package com.fenvetra.ee.metrics;

/**
 * Component ids of backends not resolved to a tier yet: {@code {[UNRESOLVED][<backend call id>]}}.
 */
public final class UnresolvedComponentUtil {

    /**
     * Parsing finds this prefix anywhere in the id, not only at the start.
     */
    public static final String UNRESOLVED_PREFIX = "{[UNRESOLVED][";
    public static final String UNRESOLVED_SUFFIX = "]}";
    public static final String UNKNOWN_HOST = "UNKNOWN_HOST";

    private UnresolvedComponentUtil() {
    }

    public static String generateBackendCallInfo(String backendCallID) {
        return UNRESOLVED_PREFIX + backendCallID + UNRESOLVED_SUFFIX;
    }

    /**
     * The backend call id inside an unresolved component id; null when the id is not of that form.
     */
    public static String parseBackendCallID(String componentID) {
        if (componentID == null) {
            return null;
        }
        int start = componentID.indexOf(UNRESOLVED_PREFIX);
        if (start < 0) {
            return null;
        }
        // Moves past the prefix, so start points at the first character of the call id.
        start += UNRESOLVED_PREFIX.length();
        int end = componentID.indexOf(UNRESOLVED_SUFFIX, start);
        // Without a closing "]}" the rest of the string is the id, e.g. "{[UNRESOLVED][abc" gives
        // "abc".
        return end < 0 ? componentID.substring(start) : componentID.substring(start, end);
    }

    /**
     * Host information of an exit call whose host is not known.
     */
    public static String generateUnknownHostInfo() {
        // Gives "{[UNRESOLVED][UNKNOWN_HOST]}", which parseBackendCallID reads back as
        // UNKNOWN_HOST.
        return generateBackendCallInfo(UNKNOWN_HOST);
    }
}
