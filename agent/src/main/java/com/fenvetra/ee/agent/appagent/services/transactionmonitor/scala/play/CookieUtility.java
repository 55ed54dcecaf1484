package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Converts between RequestCookie objects and cookie header text.
 */
public class CookieUtility {

    private static final String PATH = "Path";
    private static final String MAX_AGE = "Max-Age";
    private static final String SECURE = "Secure";
    private static final String COOKIE_DELIM = "; ";
    private static final String SEMI_COLON = ";";
    private static final String EQUALS = "=";
    private static final int SPLIT_COUNT = 2; // Need 2 partitions as we need the key and value.

    //The String used to separate serialized cookies.
    private static final String COOKIE_SEPARATOR = ";;";

    /**
     * Each pair is URL-encoded and followed by "; "; encode(RequestCookie) strips the last
     * separator.
     */
    private static void append(StringBuilder sb, String name, String val) {
        sb.append(URLEncoder.encode(name));
        sb.append(EQUALS);
        sb.append(URLEncoder.encode(val));
        sb.append(COOKIE_DELIM);
    }

    /**
     * Serializes the cookies and separates them with a ";;".
     * @param cookieMap The map of cookies to serialize and separate.
     * @return The serialized cookies.
     */
    public static String encode(Map<String, RequestCookie> cookieMap) {
        StringBuilder cookieStringBuilder = new StringBuilder();
        // Every cookie, including the last, is followed by ";;", e.g. two cookies give
        // "a=1;;b=2;;". A null map entry is appended as "null".
        for (String cookieName : cookieMap.keySet()) {
            cookieStringBuilder.append(CookieUtility.encode(cookieMap.get(cookieName)));
            cookieStringBuilder.append(CookieUtility.COOKIE_SEPARATOR);
        }
        return cookieStringBuilder.toString();
    }

    /**
     * Concatenate a cookie's constituent parts into a single string.
     */
    public static String encode(RequestCookie cookie) {
        if (cookie != null) {
            // construct the header line
            StringBuilder sb = new StringBuilder();
            append(sb, cookie.getName(), cookie.getValue());

            // -1 means no Max-Age, so it is written only for 0 or above.
            if (cookie.getMaxAge() > -1) {
                append(sb, MAX_AGE, cookie.getMaxAge() + "");
            }

            if (cookie.getPath() != null) {
                append(sb, PATH, cookie.getPath());
            }

            if (cookie.getSecure()) {
                sb.append(SECURE);
                sb.append(COOKIE_DELIM);
            }

            // Removes the trailing "; " so "a=1; Path=%2F; " becomes "a=1; Path=%2F". The
            // name/value pair is always written first, so the builder is never empty here.
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 2);
            }

            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Take a cookie header and break it down into a map of cookie name to
     * request cookie, applying the Secure, Path and Max-Age properties that follow each cookie.
     *
     * @param header Cookie header such as "JSESSIONID=<guid>; Path=/; Secure"
     * @return The cookies keyed by name, or an empty map if none were found.
     */
    public static Map<String, RequestCookie> decode(String header) {

        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();

        decodeAndParseCookies(header, names, values);
        // Both lists grow together, so either being empty means no name=value token was found.
        if (names.isEmpty() || values.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, RequestCookie> cookies = new HashMap<>();

        boolean secure = false;
        String path = null;
        int maxAge = -1;

        // The first pair is always treated as a cookie, even if its name is Path, Max-Age or
        // Secure.
        String name = names.get(0);
        String value = values.get(0);
        for (int i = 1; i < names.size(); i++) {

            String probablePropertyName = names.get(i);
            String probablePropertyValue = values.get(i);

            // Secure, Path and Max-Age attach to the most recent cookie; any other name closes
            // that cookie and starts a new one.
            if (SECURE.equalsIgnoreCase(probablePropertyName)) {
                secure = true;
            } else if (PATH.equalsIgnoreCase(probablePropertyName)) {
                path = probablePropertyValue;
            } else if (MAX_AGE.equalsIgnoreCase(probablePropertyName)) {
                // A non-numeric Max-Age throws NumberFormatException out of decode.
                maxAge = Integer.parseInt(probablePropertyValue);
            }else {
                // A repeated cookie name replaces the earlier entry in the map.
                cookies.put(name, createCookie(name, value, path, maxAge, secure));
                secure = false;
                path = null;
                maxAge = -1;
                name = probablePropertyName;
                value = probablePropertyValue;
            }

        }

        // The last cookie has no following name to close it, so it is stored after the loop.
        cookies.put(name, createCookie(name, value, path, maxAge, secure));

        return cookies;
    }

    private static RequestCookie createCookie( String name,
                                               String value,
                                               String path,
                                               int maxAge,
                                               boolean secure) {
        RequestCookie cookie = new RequestCookie(name, value);
        cookie.setMaxAge(maxAge);
        cookie.setPath(path);
        cookie.setSecure(secure);
        return cookie;
    }

    /**
     * A header consists of key/value pairs separated by semi colons.  This method takes in the input, decodes it, and sets the key/value
     * properties.
     *
     * This method is provided to make processing cookie headers simpler and handles the use case where we are splitting a string
     * such as:
     * "[<key>=<value>;<key2>=<value2>;...;<keyN>=<valueN>]
     * into key/value pairs.
     */
    private static void decodeAndParseCookies(String cookieHeader, List<String> names, List<String> values) {
        if (StringOperations.isNotEmpty(cookieHeader)) {
            // The whole header is URL-decoded before splitting, so an encoded ";" or "=" inside a
            // value becomes a delimiter.
            String cookieHeaderDecoded = URLDecoder.decode(cookieHeader);
            StringTokenizer cookieTokens = new StringTokenizer(cookieHeaderDecoded, SEMI_COLON);
            while (cookieTokens.hasMoreTokens()) {
                String cookiePair = cookieTokens.nextToken();
                // Limit 2 keeps any further "=" in the value, e.g. "a=b=c" gives name "a", value
                // "b=c".
                String[] nameValuePair = cookiePair.split(EQUALS, SPLIT_COUNT);
                // Tokens without "=" are dropped here, except a bare "Secure", which is kept with
                // an empty value.
                if (nameValuePair != null && nameValuePair.length==SPLIT_COUNT) {
                    names.add(nameValuePair[0].trim());
                    values.add(nameValuePair[1].trim());
                } else if (nameValuePair != null && nameValuePair.length == 1
                        && SECURE.equalsIgnoreCase(nameValuePair[0].trim())) {
                    names.add(SECURE);
                    values.add("");
                }
            }
        }
    }
}
