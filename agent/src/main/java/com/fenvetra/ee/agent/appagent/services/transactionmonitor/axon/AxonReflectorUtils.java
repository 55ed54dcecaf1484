/*
 * Reads and writes named entries in the MetaData of Axon messages by reflection, using one of two
 * field layouts. The 3.1.x helpers reach the MetaData through "delegate.metaData" and the 2.4.x
 * helpers reach it through "metaData". All of them share one of two private paths. injectHeader
 * asks getMetaDataInternalMap for a mutable copy that has already been installed in the MetaData,
 * then puts the entry into it. getHeader asks for the live "values" map and reads from it.
 * Reflection failures are caught inside these paths, so callers see a missing read as null and a
 * failed write as nothing at all.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * Reflection utils for axon framework.
 */
public class AxonReflectorUtils {

    /**
     * Reflectively injects the correlation header into the message's MetaData (Axon 3.1.x layout, reached via
     * "delegate.metaData"). The MetaData "values" map is replaced by a mutable copy that holds the new entry.
     */
    static void injectCorrelationHeader31x(Object commandMessage, String header, IADLogger logger) {
        String metaDataChain = "delegate.metaData";
        injectHeader(commandMessage, "singularityheader",
                header,
                metaDataChain,
                logger);
    }

    /**
     * Uses the same 3.1.x path as the correlation injector, but writes under the "traceparent"
     * key. Calling it again replaces the earlier value, because the map's put overwrites the
     * existing key.
     */
    static void injectTraceparentHeader31x(Object commandMessage, String header, IADLogger logger) {
        String metaDataChain = "delegate.metaData";
        injectHeader(commandMessage, "traceparent",
                header,
                metaDataChain,
                logger);
    }

    static void injectTracestateHeader31x(Object commandMessage, String header, IADLogger logger) {
        String metaDataChain = "delegate.metaData";
        injectHeader(commandMessage, "tracestate",
                header,
                metaDataChain,
                logger);
    }

    /**
     * Returns null if the message is null, if the MetaData or its "values" map is null, if the key
     * is absent, or if reflection throws.
     */
    static String getCorrelationHeader31x(Object commandMessage, IADLogger logger) {
        String metaDataChain = "delegate.metaData";
        return getHeader(commandMessage,
                metaDataChain,
                "singularityheader",
                logger);
    }

    static String getTraceparentHeader31x(Object commandMessage, IADLogger logger) {
        String metaDataChain = "delegate.metaData";
        return getHeader(commandMessage,
                metaDataChain,
                "traceparent",
                logger);
    }

    static String getTracestateHeader31x(Object commandMessage, IADLogger logger) {
        String metaDataChain = "delegate.metaData";
        return getHeader(commandMessage, metaDataChain,
                "tracestate",
                logger);
    }

    /**
     * In the 2.4.x layout the MetaData hangs directly off the message, so the getter chain is one
     * step long. Apart from that, this behaves like the 3.1.x variant.
     */
    static void injectCorrelationHeader24x(Object commandMessage, String header, IADLogger logger) {
        String metaDataChain = "metaData";
        injectHeader(commandMessage, "singularityheader",
                header,
                metaDataChain,
                logger);
    }

    static void injectTraceparentHeader24x(Object commandMessage, String header, IADLogger logger) {
        String metaDataChain = "metaData";
        injectHeader(commandMessage, "traceparent",
                header,
                metaDataChain,
                logger);
    }

    static void injectTracestateHeader24x(Object commandMessage, String header, IADLogger logger) {
        String metaDataChain = "metaData";
        injectHeader(commandMessage, "tracestate",
                header,
                metaDataChain,
                logger);
    }

    static String getCorrelationHeader24x(Object commandMessage, IADLogger logger) {
        String metaDataChain = "metaData";
        return getHeader(commandMessage,
                metaDataChain,
                "singularityheader",
                logger);
    }

    static String getTraceparentHeader24x(Object commandMessage, IADLogger logger) {
        String metaDataChain = "metaData";
        return getHeader(commandMessage,
                metaDataChain,
                "traceparent",
                logger);
    }

    static String getTracestateHeader24x(Object commandMessage, IADLogger logger) {
        String metaDataChain = "metaData";
        return getHeader(commandMessage,
                metaDataChain,
                "tracestate",
                logger);
    }

    /**
     * The put goes into the copy returned for the mutable path. That copy is already installed as
     * the MetaData's "values" field, so the new entry can be seen through the message afterwards.
     * If there is no MetaData, the header is dropped and only a debug line is logged.
     */
    private static void injectHeader(Object commandMessage, String headerName, String header, String metaDataGetterChain, IADLogger logger) {
        try {
            Map<String, String> metaDataMutable = getMetaDataInternalMap(commandMessage, metaDataGetterChain, true);
            if (metaDataMutable != null) {
                metaDataMutable.put(headerName, header);
                logger.traceParams("Header injected in Axon Message Metadata is = {}", header);
            } else {
                logger.debug("Unable to inject header in Axon message Metadata");
            }
        } catch (ReflectionException ex) {
            // A warning is logged only when the exception does not report isCached(). A cached
            // failure is dropped without any log output.
            if (!ex.isCached()) {
                logger.warn("Unable to inject header in Axon message Metadata", ex);
            }
        }
    }

    /**
     * Result stays null unless the lookup reaches a map and the key is present. A failed lookup is
     * logged at trace level, or at warn level for an uncached ReflectionException.
     */
    private static String getHeader(Object commandMessage, String metaDataGetterChain, String headerName, IADLogger logger) {
        String header = null;
        try {
            Map<String, String> metaDataImmutable = getMetaDataInternalMap(commandMessage, metaDataGetterChain, false);
            if (metaDataImmutable != null) {
                header = metaDataImmutable.get(headerName);
                logger.traceParams("Header retrieved from Axon Message Metadata is = {}", header);
            } else {
                logger.trace("Unable to get header from Axon message Metadata");
            }
        } catch (ReflectionException ex) {
            if (!ex.isCached()) {
                logger.warn("Unable to get header from Axon message Metadata", ex);
            }
        }
        return header;
    }

    /**
     * Returns null without reflecting when the message is null, and also when the getter chain
     * yields null. Otherwise it reads the private "values" field of the MetaData object.
     */
    private static Map<String, String> getMetaDataInternalMap(Object commandMessage, String metaDataGetterChain, boolean mutable) throws ReflectionException {
        if (commandMessage == null) {
            return null;
        }

        // metaData field as getter chain
        Object metaData = ReflectionUtility.invokeSimpleGetterRecursiveWithString(commandMessage, metaDataGetterChain);
        if (metaData == null) {
            return null;
        }

        // we access the values map within metaData
        Map<String, String> internalMap = null;
        Map<String, String> values = (Map)ReflectionUtility.getField(metaData, "values");
        if (mutable) {
            // the caller wants to modify the internal map, so we clone it before making the modifications!

            Map<String, String> metaDataClone = new HashMap<String, String>();
            if (values != null) {
                metaDataClone.putAll(values);
            }

            // The original map is never modified. It is swapped for a HashMap copy. Example:
            // values {a=1} becomes a new map {a=1}, the caller then adds traceparent=X, and the
            // field now holds {a=1, traceparent=X}. Each inject call makes its own copy of
            // whatever map is current at that moment.
            ReflectionUtility.setFinalField(metaData, "values", metaDataClone, false);
            internalMap = metaDataClone;

        } else {
            // The read path returns the live field value without copying it, so callers must only
            // read from it.
            internalMap = values;
        }
        return internalMap;
    }
}
