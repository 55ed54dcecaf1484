/*
 * Provides reflection helpers shared by the Spring Integration interceptors: locating the
 * NamedComponent interface, reading tracing headers from a message, writing the correlation header
 * into Kafka headers and deriving a business transaction name. Reads start at
 * message.getHeaders(). From there they use either the Spring Kafka raw headers, whose values are
 * bytes and where native Kafka record headers are preferred, or the plain headers field map, whose
 * values are Strings. getNamedComponentClz is the common lookup for the other callers and caches
 * its result in static state shared across threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.ref.WeakReference;

public class SpringIntegrationHelper
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.springintegration.SpringIntegrationHelper");

    /**
     * Tried in order; the first name that loads wins, which covers both package locations of the
     * interface.
     */
    private static final String[] NAMED_COMPONENT_CLASS_NAMES = {
            "org.springframework.integration.context.NamedComponent",
            "org.springframework.integration.support.context.NamedComponent"
    };
    /**
     * Held weakly, so the cached interface class does not prevent its collection; if it is
     * collected, the next call looks it up again.
     */
    private static volatile WeakReference<Class> namedComponentIfClzRef = new WeakReference<Class>(null);
    private static volatile boolean cnfeLoggedAtleastOnce = false;

    /**
     * Set once neither name loads; after that the lookup is never retried and every call returns
     * null.
     */
    private static boolean errorGettingNamedComponentClass;

    /**
     * Uses the class loader of the invoked object, so the interface is resolved as the
     * application's Spring classes see it. Messages go to the logger parameter, not to the class
     * logger.
     */
    public static Class getNamedComponentClz(final Object invokedObject, IADLogger logger)
    {
        Class namedComponentIfClz = namedComponentIfClzRef.get();

        if (null == namedComponentIfClz && !errorGettingNamedComponentClass)
        {
            ClassLoader classLoader = invokedObject.getClass().getClassLoader();

            for (String className : NAMED_COMPONENT_CLASS_NAMES)
            {
                try
                {
                    namedComponentIfClz = ReflectionUtility.classForName(className, false, classLoader);
                    namedComponentIfClzRef = new WeakReference<Class>(namedComponentIfClz);
                    logger.debugParams("NamedComponent Spring class has been loaded - class name {}", new Object[]{className});
                    break;
                }
                catch (ClassNotFoundException e)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(e.toString() + " occurred trying to load Spring NamedComponent class", e);
                    }
                }
            }

            // Only the first failed lookup logs at error level, while debug logging records each
            // ClassNotFoundException.
            errorGettingNamedComponentClass = namedComponentIfClz == null;
            if (errorGettingNamedComponentClass && !cnfeLoggedAtleastOnce)
            {
                cnfeLoggedAtleastOnce = true;
                logger.error("NamedComponent cls not found");
            }
        }
        return namedComponentIfClz;
    }

    /**
     * Expects the message as the first parameter. An empty array throws
     * ArrayIndexOutOfBoundsException, which is not caught here, while a null message yields null.
     */
    public static String readCorrelationHeaderFromParameter(final Object[] paramValues)
    {
        Object messageObj = paramValues[0];
        return readHeaderFromMessage(messageObj, CorrelationHeader.getCorrelationHeaderObjectArray());
    }

    public static String readTraceparentHeaderFromParameter(final Object[] paramValues)
    {
        Object messageObj = paramValues[0];
        return readHeaderFromMessage(messageObj, TraceContext.TRACEPARENT_HEADER_OBJECT_ARRAY);
    }

    public static String readTracestateHeaderFromParameter(final Object[] paramValues)
    {
        Object messageObj = paramValues[0];
        return readHeaderFromMessage(messageObj, TraceContext.TRACESTATE_HEADER_OBJECT_ARRAY);
    }

    /**
     * headerObjectArray is passed as the argument list of get, or of lastHeader on the Kafka path,
     * so it carries the header key. The method returns null for a null message, missing headers or
     * a reflection failure.
     */
    public static String readHeaderFromMessage(final Object message, final Object[] headerObjectArray)
    {
        if (null == message)
        {
            logger.debug("Message Object is null");
            return null;
        }

        try
        {
            Object messageHeadersObj = ReflectionUtility.invokeMethod(message, SpringIntegrationConstants.GET_HEADERS_METHOD);
            if (null == messageHeadersObj)
            {
                logger.debug("Message Headers is null");
                return null;
            }
            // Spring Kafka headers are read through getRawHeaders and decoded from bytes, so they
            // take a separate path.
            if (StringOperations.eqOrNull(SpringIntegrationConstants.KAFKA_MESSAGE_HEADERS_CLASS, messageHeadersObj.getClass().getName())) {
                Object headersObj = ReflectionUtility.invokeMethod(messageHeadersObj, SpringIntegrationConstants.GET_RAW_HEADERS_METHOD);
                if (null == headersObj)
                {
                    logger.debug("No header is present in kafka message headers");
                    return null;
                }
                return readHeaderFromKafkaMessageHeaders(headersObj, headerObjectArray);
            }
            Object headersObj = ReflectionUtility.getField(messageHeadersObj, SpringIntegrationConstants.HEADERS);

            if (null == headersObj)
            {
                logger.debug("No header is present");
                return null;
            }

            // The cast expects a String, which matches the value the exit interceptor puts into
            // this map.
            Object header = ReflectionUtility.invokeMethod(headersObj, SpringIntegrationConstants.GET_METHOD, Types.OBJECT_CLASS_ARRAY, headerObjectArray);
            return (String) header;
        }
        catch (ReflectionException e)
        {
            // Logged only when the exception does not report itself as cached.
            if (!e.isCached())
            {
                logger.debug("Unable to retrieve header", e);
            }
        }
        return null;
    }

    /**
     * When the raw map has a kafka_nativeHeaders entry, the last record header with the requested
     * key is read and its byte value decoded. Otherwise the raw map's own entry is cast to byte[]
     * and decoded. Both paths decode with the platform default charset, and any exception,
     * including a failed cast, yields null.
     */
    public static String readHeaderFromKafkaMessageHeaders(Object headers, Object[] headerObjectArray)
    {
        try{
            Object kafkaNativeHeaders = ReflectionUtility.invokeMethod(headers, SpringIntegrationConstants.GET_METHOD, Types.OBJECT_CLASS_ARRAY,
                    new Object[]{SpringIntegrationConstants.KAFKA_NATIVE_HEADERS});
            if (kafkaNativeHeaders != null) {
                Object recordHeader = ReflectionUtility.invokeMethod(kafkaNativeHeaders, SpringIntegrationConstants.LAST_HEADER_METHOD, Types.STRING_CLASS_ARRAY, headerObjectArray);
                Object header = null;
                if (recordHeader != null)
                {
                    header = ReflectionUtility.invokeMethod(recordHeader, SpringIntegrationConstants.VALUE_METHOD);
                }
                return header != null ? new String((byte[]) header) : null;
            } else {
                Object header = ReflectionUtility.invokeMethod(headers, SpringIntegrationConstants.GET_METHOD, Types.OBJECT_CLASS_ARRAY,headerObjectArray);
                return header!=null ? new String((byte[]) header) : null;
            }
        } catch (Exception ex) {
            logger.debug("Unable to retrieve header", ex);
            return null;
        }
    }

    /**
     * Prefers the native Kafka record headers: the header with the correlation key is removed, and
     * the Headers object returned by remove receives the new value as bytes under
     * singularityheader. Without native headers the bytes go into the raw map. transactionHeader
     * must be non-null, because getBytes on null throws and only ReflectionException is caught.
     */
    public static void writeCorrelationHeaderToKafkaMessageHeaders(final Object headers, final String transactionHeader)
    {
        try
        {
            Object kafkaNativeHeaders = ReflectionUtility.invokeMethod(headers, SpringIntegrationConstants.GET_METHOD, Types.OBJECT_CLASS_ARRAY, new Object[] {SpringIntegrationConstants.KAFKA_NATIVE_HEADERS});
            if(kafkaNativeHeaders != null) // replace the header inside the native Kafka record headers
            {
                kafkaNativeHeaders = ReflectionUtility.invokeMethod(headers, SpringIntegrationConstants.GET_METHOD, Types.OBJECT_CLASS_ARRAY, new Object[]{SpringIntegrationConstants.KAFKA_NATIVE_HEADERS});
                Object recordHeaders = ReflectionUtility.invokeMethod(kafkaNativeHeaders, SpringIntegrationConstants.REMOVE_METHOD, Types.STRING_CLASS_ARRAY, CorrelationHeader.getCorrelationHeaderObjectArray());
                Class[] argTypes = {String.class, byte[].class};
                // getBytes uses the platform default charset, the same charset
                // readHeaderFromKafkaMessageHeaders decodes with.
                Object[] argValues = {"singularityheader", transactionHeader.getBytes()};
                ReflectionUtility.invokeMethod(recordHeaders, SpringIntegrationConstants.ADD_METHOD, argTypes, argValues);
            }
            else { // no native headers: put the header into the raw headers map
                ReflectionUtility.invokeMethod(headers, SpringIntegrationConstants.PUT_METHOD, Types.OBJECT_OBJECT_CLASS_ARRAY, new Object[]{"singularityheader", transactionHeader.getBytes()});
            }
        } catch (ReflectionException ex) {
            if(!ex.isCached()) {
                logger.debug("Error propagating header [" + transactionHeader + "]", ex);
            }
        }
    }

    /**
     * A NamedComponent with a non-null component name uses that name, and one returning null keeps
     * MessageHandler.handleMessage. Any other object, or every object when the interface cannot be
     * loaded, gets its simple class name plus .handleMessage, so OrderRouter becomes
     * OrderRouter.handleMessage. A reflection failure is logged and the default is returned.
     */
    public static String discoverBTName(final BasicMatchPointPayload basicMatchPointPayload,
                                                  IADLogger logger)
    {
        final Object invokedObject = basicMatchPointPayload.getMethodEnv().getInvokedObject();
        String transactionName = "MessageHandler.handleMessage";
        try
        {
            Class namedComponentIface = SpringIntegrationHelper.getNamedComponentClz(invokedObject, logger);
            if (null != namedComponentIface && namedComponentIface.isAssignableFrom(invokedObject.getClass()))
            {
                String name = (String) ReflectionUtility.invokeMethodOnSpecifiedClass(namedComponentIface, invokedObject, "getComponentName",
                        ReflectionUtility.EMPTY_CLASS_ARRAY, ReflectionUtility.EMPTY_OBJECT_ARRAY);
                if (null != name)
                {
                    transactionName = name;
                }
            } else
            {
                transactionName = invokedObject.getClass().getSimpleName() + ".handleMessage";
            }
        } catch (ReflectionException e)
        {
            logger.error("Error discovering BT name - ", e);
        }
        return transactionName;
    }
}
