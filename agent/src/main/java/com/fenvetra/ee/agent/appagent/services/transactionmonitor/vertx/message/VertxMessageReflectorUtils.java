/*
 * Reads and writes Vert.x event bus message metadata through reflection, so the agent does not
 * compile against the message classes. The getters evaluate a textual getter chain against the
 * message, such as "address()" or "headers().get(traceparent)". The add methods fetch the headers
 * object and call its add(String, String) with a fixed header name. The correlation, traceparent
 * and tracestate names appear both in the read chains and in the add calls, so renaming only one
 * side would stop headers written on send from being read on receipt.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

public class VertxMessageReflectorUtils {
    private static final String ADDRESS_GETTER_CHAIN = "address()"; //$NON-NLS-1$
    /**
     * The %s placeholder receives the header name without quotes, so the correlation chain becomes
     * headers().get(singularityheader).
     */
    private static final String HEADER_GETTER_CHAIN = "headers().get(%s)"; //$NON-NLS-1$
    private static final String CORRELATION_HEADER_GETTER_CHAIN = String.format(HEADER_GETTER_CHAIN, "singularityheader"); //$NON-NLS-1$
    private static final String TRACEPARENT_HEADER_GETTER_CHAIN = String.format(HEADER_GETTER_CHAIN, "traceparent"); //$NON-NLS-1$
    private static final String TRACESTATE_HEADER_GETTER_CHAIN = String.format(HEADER_GETTER_CHAIN, "tracestate"); //$NON-NLS-1$

    protected static String getAddress(IADLogger logger, Object messageObject) {
        String address = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(messageObject, ADDRESS_GETTER_CHAIN);
        // Null is the only failure this method checks for, and the caller still receives null
        // after the warning.
        if (address == null) {
            logger.warn("Error getting address"); //$NON-NLS-1$
            return null;
        }
        return address;
    }

    /**
     * Gets the correlation header from the headers of the message.
     *
     * @param logger        Logger used to report a missing header.
     * @param messageObject The message object containing the headers.
     * @return The correlation header, or null if it could not be retrieved.
     */
    protected static String getCorrelationHeader(IADLogger logger, Object messageObject) {
        String correlationHeader = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(messageObject, CORRELATION_HEADER_GETTER_CHAIN);

        if (correlationHeader == null) {
            logger.warn("Error in retrieving correlation header.");
            return null;
        }

        return correlationHeader;
    }

    /**
     * Unlike the address and correlation getters, this one logs no warning, and a missing header
     * comes back as null unchanged.
     */
    protected static String getTraceparentHeader(Object messageObject) {
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(messageObject, TRACEPARENT_HEADER_GETTER_CHAIN);
    }

    protected static String getTracestateHeader(Object messageObject) {
        return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(messageObject, TRACESTATE_HEADER_GETTER_CHAIN);
    }

    protected static void addCorrelationHeader(IADLogger logger, Object message, String header) {
        addHeader(logger, message, "singularityheader", header); //$NON-NLS-1$
    }

    protected static void addTraceparentHeader(IADLogger logger, Object message, String header) {
        addHeader(logger, message, "traceparent", header); //$NON-NLS-1$
    }

    protected static void addTracestateHeader(IADLogger logger, Object message, String header) {
        addHeader(logger, message, "tracestate", header); //$NON-NLS-1$
    }

    /**
     * headerName and header are passed to add(String, String) in that order, and a null header
     * value is forwarded unchanged.
     */
    protected static void addHeader(IADLogger logger, Object message, String headerName, String header) {
        try {
            Object headerMap = ReflectionUtility.invokeMethod(message, "headers"); //$NON-NLS-1$
            // With no headers object there is nothing to add to, so the header is skipped with
            // only a debug message.
            if (headerMap == null) {
                logger.debug("Headers object was null"); //$NON-NLS-1$
                return;
            }

            // The two-String argument types select the add overload that takes a name and a value.
            final Class<?>[] argTypes = Types.STRING_STRING_CLASS_ARRAY;
            Object[] argValues = new Object[] {headerName, header};
            ReflectionUtility.invokeMethod(headerMap, "add", argTypes, argValues); //$NON-NLS-1$
        } catch (ReflectionException e) {
            // Only exceptions whose isCached() is false are logged; cached ones are dropped
            // without a log entry.
            if (!e.isCached()) {
                logger.error("Error occurred in decorating header of request object", e);
            }
        }
    }
}
