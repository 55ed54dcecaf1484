package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.util;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentSchemeHelper;
import com.fenvetra.ee.util.collections.ArrayUtilsHelper;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.Map;

public final class UriOperations {
    /**
     * The URI comes back whole when the scheme is empty or unrecognised, when "segment-length" is
     * empty, or when a first-N or last-N count parses to 0 or less; a non-numeric count becomes 0
     * through the default. Scheme names are compared with equals, so they must match the names
     * from URISegmentSchemeHelper exactly, case included. In the segment-numbers branch a null
     * from getSegments is passed on rather than replaced by uri.
     */
    public static String applyNamingScheme(String uri, final Map<String, String> properties) {
        String scheme = properties.get("uri-length");
        if (StringOperations.isEmpty(scheme)) {
            //The default is the full uri
            return uri;
        }
        if (scheme.equals( URISegmentSchemeHelper.getName(URISegmentScheme.FULL) )) {
            return uri;
        } else {
            // For first-N and last-N this holds a count; for segment numbers it holds a
            // comma-separated list such as "1,3".
            String schemeDetails = properties.get("segment-length");
            if (StringOperations.isNotEmpty(schemeDetails)) {
                if (scheme.equals( URISegmentSchemeHelper.getName(URISegmentScheme.FIRST_N_SEGMENTS)) ) {
                    int noOfSegments = StringOperations.safeParseInteger(schemeDetails, 0);
                    if (noOfSegments > 0) {
                        return StringOperations.getFirstNSegmentName(uri, noOfSegments);
                    }
                } else if (scheme.equals( URISegmentSchemeHelper.getName(URISegmentScheme.LAST_N_SEGMENTS))) {
                    int noOfSegments = StringOperations.safeParseInteger(schemeDetails, 0);
                    if (noOfSegments > 0) {
                        return StringOperations.getLastNSegmentName(uri, noOfSegments);
                    }
                } else if (scheme.equals( URISegmentSchemeHelper.getName(URISegmentScheme.SEGMENT_NUMBERS))) {
                    return getSegments(uri, schemeDetails, "/");
                }

            }
        }
        return uri;
    }

    /**
     * Segment n is the text after the n-th '/' up to the next '/' or the end of uri. The scan
     * always counts '/', and delimiter only joins the output. Segments come out in ascending order
     * of number, not the order listed. Example: uri "/a/b/c" with suffixKey "3,1" sorts to [1,3]
     * and yields "a/c" for delimiter "/".
     */
    public static String getSegments(String uri, String suffixKey, String delimiter) {
        StringBuilder sb = new StringBuilder();
        // Entries that do not parse become 0, which the skip loop below then discards.
        String[] segmentIndices = StringRegexOperations.split(suffixKey, ",");
        if ((null != segmentIndices) && (segmentIndices.length > 0)) {
            int[] segments = new int[segmentIndices.length];
            for (int i = 0; i < segmentIndices.length; i++) {
                segments[i] = StringOperations.safeParseInteger(segmentIndices[i], 0);
            }
            // Sorting lets one left-to-right pass find every requested segment. A duplicate number
            // is emitted once: by the time the second copy is checked, the delimiter count has
            // already moved past it.
            ArrayUtilsHelper.sort(segments);
            int j = 0;
            char delem = '/';
            char[] chars = uri.toCharArray();
            int numOfOccurrences = 0;
            int startPos = -1;
            boolean lookingForASegment = false;
            int lastPosOfDelimiter = -1;
            // For situations where the 0 segment is used then we must skip past them
            while (j < segments.length && segments[j] == 0) {
                j++;
            }
            for (int i = 0; i < chars.length && j < segments.length; i++) {
                if (chars[i] == delem) {
                    numOfOccurrences++;
                    lastPosOfDelimiter = i;
                }
                // Opens a segment at the delimiter whose count equals the wanted number; startPos
                // marks that delimiter, so the text starts one character after it.
                if (!lookingForASegment && numOfOccurrences == segments[j]) {
                    startPos = lastPosOfDelimiter;
                    lookingForASegment = true;
                }
                // A segment closes when the next delimiter is counted, or when the last character
                // is reached while still inside it. On the last character the end is chars.length;
                // otherwise it is the closing delimiter.
                if (lookingForASegment && (numOfOccurrences == (segments[j] + 1) || ((i == (chars.length - 1)) && numOfOccurrences == segments[j]))) {
                    int endPos;
                    if (i == chars.length - 1) {
                        endPos = i + 1;
                    } else {
                        endPos = lastPosOfDelimiter;
                    }
                    int segmentStart = startPos + 1;
                    int segmentEnd = endPos;
                    // Empty segments, such as those between "//" or after a trailing '/', fail
                    // this test and add neither text nor a joining delimiter.
                    if (segmentStart >= 0 && segmentStart < chars.length && segmentEnd >= 0 && segmentEnd <= chars.length && segmentEnd > segmentStart) {
                        if (delimiter != null && sb.length() > 0) {
                            sb.append(delimiter);
                        }
                        sb.append(uri.substring(segmentStart, segmentEnd));
                    }
                    lookingForASegment = false;
                    startPos = -1;
                    j++;
                    // The closing delimiter of one segment also opens the next, so the next
                    // segment is armed here at once. For "/a//b" with "1,2", waiting for the next
                    // iteration would miss segment 2, because that '/' raises the count to 3
                    // before the open check runs.
                    if (j < segments.length && numOfOccurrences == segments[j]) {
                        startPos = lastPosOfDelimiter;
                        lookingForASegment = true;
                    }
                }
            }
        }
        // When nothing was picked, for instance because every listed number was 0 or unparsable,
        // the result is null rather than "".
        if (sb.length() == 0)
            return null;
        return sb.toString();
    }

    /**
     * The segment starts one character after the position nthIndexOf reports for segmentNumber
     * delimiters. It runs to the next delimiter found from there, or to the end of uri when that
     * search gives -1. An empty segment, where that delimiter sits right at startPos, gives null.
     */
    public static String getSegment(String uri, int segmentNumber, char delimiter) {
        char[] c = uri.toCharArray();
        int startPos = StringOperations.nthIndexOf(c, delimiter, 0, segmentNumber) + 1;
        if (startPos >= 0) {
            int endPos = StringOperations.nthIndexOf(c, delimiter, startPos, 1);
            if (endPos > -1 && endPos > startPos) {
                return uri.substring(startPos, endPos);
            } else if (endPos == -1) {
                return uri.substring(startPos);
            }
        }
        return null;
    }

    /**
     * Only the first 20 characters are searched for the scheme's ':'. If the ':' lies further in,
     * the URI is returned as is.
     */
    private static int CHAR_PARSING_LIMIT = 20;
    public static String parseHostnameFromUri(String uri) {
        // Check for protocol
        for (int index=0; index < CHAR_PARSING_LIMIT && index < uri.length(); index++) {
            if (uri.charAt(index) == ':') {
                if (index+2 < uri.length() && uri.charAt(index+1) == '/' && uri.charAt(index+2) == '/') {
                    int firstSlash = uri.indexOf("/", index+3);
                    if (firstSlash == -1) {
                        return "";
                    }
                    return uri.substring(firstSlash, uri.length());
                }
                // A ':' not followed by "//" leaves the input untouched.
                return uri;
            }
            // A '/' before any ':' means the input is already a path, such as "/app/x".
            if (uri.charAt(index) == '/') {
                return uri;
            }
        }
        return uri;
    }
}
