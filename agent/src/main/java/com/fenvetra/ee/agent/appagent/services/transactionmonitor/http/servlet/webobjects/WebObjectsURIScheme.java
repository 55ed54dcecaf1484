/*
 * Turns a WebObjects request into a URI according to a scheme string. The string is split on
 * commas into alternatives, and each alternative is split on colons into getter names. getUri
 * tries the alternatives in order, returns the first that yields a complete path, and otherwise
 * falls back to the request's "uri" getter. getUrl returns the same value as getUri. Both fields
 * are final and set only in the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.webobjects;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Arrays;

public class WebObjectsURIScheme {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WebObjectsURIScheme");

    private final String originalSchemeString;
    private final WebObjectsURISchemeInternal[] namingSchemes;

    protected WebObjectsURIScheme(String schemeName) {
        originalSchemeString = schemeName;
        // The default scheme gives three alternatives: [applicationName, requestHandlerKey], then
        // [applicationURLPrefix], then [uri].
        String[] schemes = schemeName.split(",");
        namingSchemes = new WebObjectsURISchemeInternal[schemes.length];
        int i = 0;
        for (String scheme : schemes) {
            namingSchemes[i++] = new WebObjectsURISchemeInternal(scheme);
        }
    }

    public String getOriginalNamingScheme() {
        return originalSchemeString;
    }

    public String getUri(Object woRequest) {
        String value;
        for (WebObjectsURISchemeInternal namingScheme : namingSchemes) {
            value = namingScheme.runGetters(woRequest);
            if (value != null) {
                return value;
            }
        }
        // When every alternative fails, the plain "uri" getter is used, and its null is passed on
        // if that also fails.
        return (String) simpleGetter(woRequest, "uri");
    }

    public String getUrl(Object woRequest) {
        return getUri(woRequest);
    }

    private Object simpleGetter(Object target, String methodName) {
        try {
            return ReflectionUtility.invokeSimpleGetter(target, methodName);
        } catch (ReflectionException e) {
            if (!e.isCached())
                logger.warn("Failed to invoke: " +methodName + " on " + target);
            return null;
        }
    }

    protected class WebObjectsURISchemeInternal {
        private final String [] getters;

        public WebObjectsURISchemeInternal(String scheme) {
            getters = scheme.split(":");
        }

        public String runGetters(Object requestObject) {
            Object value;
            StringBuilder builder = null;
            String valStr;

            for (String getter : getters) {
                value = simpleGetter(requestObject, getter);
                // if expected value not found, fail
                if (value == null || StringOperations.isEmpty(String.valueOf(value))) {
                    return null;
                }
                if (builder == null) {
                    builder = new StringBuilder();
                }
                valStr = String.valueOf(value);
                // prefix a slash if the value lacks one
                if (valStr.charAt(0) != '/') {
                    builder.append("/");
                }
                builder.append(value);
            }
            // builder stays null only when there were no getters to run, and then null is returned
            // so getUri moves on to the next alternative.
            if (builder != null)
                return builder.toString();
            return null;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("WebObjectsURISchemeInternal{");
            sb.append("getters=").append(Arrays.toString(getters));
            sb.append('}');
            return sb.toString();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WebObjectsURIScheme{");
        sb.append("namingSchemes=").append(Arrays.toString(namingSchemes));
        sb.append('}');
        return sb.toString();
    }
}
