/*
 * Reads and writes header values on dispatcher messages entirely through reflection, so the
 * messaging classes are never referenced at compile time. Writes and most reads share one path:
 * getEnvironmentData checks the message type, takes its _data structure and walks that structure's
 * node list to the node keyed '_env'. From there, addEnvProperty inserts a key and value through a
 * cursor on that node's value, while getEnvProperty walks the value's own node list for the key.
 * The destination id is read separately through the message's getHeader method. The
 * package-private entry points catch the checked reflection failures and log them, returning null
 * or doing nothing instead of throwing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class DispatcherMessageUtils
{

    /**
     * Class name the message must match, via ReflectionUtility.isAssignableFrom, before its _data
     * field is read.
     */
    private static final String DISPATCHER_MESSAGE = "com.wm.app.b2b.server.dispatcher.DispatcherMessage";

    /**
     * Returns the destination id, the placeholder text when the message is null or has no destId
     * header, or null when a ReflectionException escapes, so callers must handle both the
     * placeholder and null.
     */
    static String getDestinationId(IADLogger logger, Object message)
    {
        String result = null;
        try
        {
            result = getDestinationIdInternal(logger, message);
        }
        catch (ReflectionException e)
        {
            // If we've already logged this error, ignore.
            if (!e.isCached())
            {
                logger.warn("Failed to extract header destination id", e);
            }
        }
        return result;
    }

    private static String getDestinationIdInternal(IADLogger logger, Object message) throws ReflectionException
    {
        String header = "destId";
        // Default returned for a null message or a missing header, distinct from the null that
        // getDestinationId returns on reflection failure.
        String destinationId = "<unidentified-destination>";
        if(message == null) return destinationId;

        logger.debugParams("Attempting to fetch header=[{}] from message=[{}]", header, message);
        Class[] types = {String.class};
        Object[] values = {header};
        // Calls getHeader(String) with "destId"; the returned header object carries the id in its
        // value field.
        Object destinationHeader = ReflectionUtility.invokeMethod(message, "getHeader", types, values);
        if(destinationHeader == null)
        {
            logger.debug("Unable to find destination header");
            return destinationId;
        }
        // The value field is cast to String, so a non-String value throws ClassCastException,
        // which getDestinationId does not catch; a null value field yields null rather than the
        // placeholder.
        destinationId = (String)ReflectionUtility.getField(destinationHeader, "value");

        return destinationId;
    }

    /**
     * Stores the correlation header under the _env key singularityheader. A message without _env
     * data is left unchanged and nothing is logged. A ClassNotFoundException is logged every time,
     * a ReflectionException only when not cached.
     */
    static void addCorrelationHeader(IADLogger logger, Object message, String correlationHeader){
        try {
            addEnvProperty(logger, message, "singularityheader", correlationHeader);
        } catch (ReflectionException e) {
            if (!e.isCached())
            {
                logger.warn("Failed to decorate _env property. Enable debug logs for more info.", e);
            }
        } catch (ClassNotFoundException e){
            logger.warn("Failed to decorate _env property. Enable debug logs for more info.", e);
        }
    }

    /**
     * Same as addCorrelationHeader, but under the key traceparent.
     */
    static void addTraceparentHeader(IADLogger logger, Object message, String traceparentHeader){
        try {
            addEnvProperty(logger, message, "traceparent", traceparentHeader);
        } catch (ClassNotFoundException e) {
            logger.warn("Failed to decorate _env property. Enable debug logs for more info.", e);
        } catch (ReflectionException e) {
            if (!e.isCached())
            {
                logger.warn("Failed to decorate _env property. Enable debug logs for more info.", e);
            }
        }
    }

    /**
     * Same again, under the key tracestate.
     */
    static void addTracestateHeader(IADLogger logger, Object message, String tracestateHeader){
        try {
            addEnvProperty(logger, message, "tracestate", tracestateHeader);
        } catch (ClassNotFoundException e) {
            logger.warn("Failed to decorate _env property. Enable debug logs for more info.", e);
        } catch (ReflectionException e) {
            if (!e.isCached())
            {
                logger.warn("Failed to decorate _env property. Enable debug logs for more info.", e);
            }
        }
    }

    /**
     * Locates the '_env' node of the message and inserts the key value pair
     * through the cursor of its value:
     * IDataNode#value(IData)
     * IData#getCursor(IDataCursor)
     * IDataCursor#insertAfter(String, Object)
     */
    private static void addEnvProperty(IADLogger logger, Object message, String key, String value) throws ReflectionException, ClassNotFoundException {
        // Must run first: a null result means the message is not the expected type, has no _data,
        // or has no '_env' node, and nothing is written.
        Object env = getEnvironmentData(logger, message);

        if(env == null) return;

        logger.debug("Will now attempt to insert header as a DataElement of BasicData");

        // env is the '_env' node itself, so its value field holds the nested data that receives
        // the entry.
        Object envBasicData = ReflectionUtility.getField(env, "value");
        Object dataCursor = ReflectionUtility.invokeMethod(envBasicData, "getCursor");
        if(dataCursor == null)
        {
            logger.debug("IDataCursor is null");
            return;
        }
        Class[] types = {String.class, Object.class};
        Object[] values = {key,value};
        // Passes the key and value as (String, Object) to match the insertAfter signature looked
        // up by reflection.
        ReflectionUtility.invokeMethod(dataCursor, "insertAfter", types, values);
        logger.debug("Header injected!");
    }

    /**
     * searches through the message for the appropriate _env elements.
     *
     * Follows path of
     * DispatcherMessage#_data(IData)
     * IData#first(IDataNode)
     * IDataNode#next(IDataNode)
     * IDataNode#key(String)
     * Iterates the linked list looking for '_env' in IDataNode#key(String)
     *
     * @return the IDataNode holding '_env', or null if it is not found
     *
     * **/
    private static Object getEnvironmentData(IADLogger logger, Object message) throws ClassNotFoundException, ReflectionException {

        logger.debug("Message " + message);
        if (message == null) {
            logger.debug("Message is null");
            return null;
        }

        if (!ReflectionUtility.isAssignableFrom(DISPATCHER_MESSAGE, message)) {
            logger.debugParams("Message [{}] is not of type DispatcherMessage, but of type [{}]", message, message.getClass().getName());
            return null;
        }

        logger.debug("Extracting DispatcherMessage#_data field for introspection");
        boolean scanSuperClass = true;
        // _data may be declared on a superclass of the message, hence the superclass scan; the
        // same flag is used when reading the first field of the data object.
        Object data = ReflectionUtility.getField(message, "_data", scanSuperClass);
        if (data == null) {
            logger.debug("_data field is null");
            return null;
        }
        logger.debugParams("_data [{}] is of type [{}] ", data, data.getClass().getName());

        logger.debug("Iteration through IData#first linked list in search of '_env'");
        Object currentDataNode = ReflectionUtility.getField(data, "first", scanSuperClass);
        boolean foundEnv = false;
        // Linear walk of the node list from first through next; the first node keyed '_env' wins,
        // so a later duplicate is never reached. Example: keys [a, _env, b] stop at the second
        // node, which is returned.
        while (currentDataNode != null) {
             String key = (String) ReflectionUtility.getField(currentDataNode, "key");
            if (key != null && key.equals("_env")) {
                logger.debugParams("Found '_env' attribute! currentDataNode.getClass() = {}", currentDataNode.getClass());
                foundEnv = true;
                break;
            }
            currentDataNode = ReflectionUtility.getField(currentDataNode, "next");
        }

        if (!foundEnv) {
            logger.debug("Failed to find an '_env' attribute");
            return null;
        }
        return currentDataNode;
    }

    /**
     * Returns the singularityheader value or null. Catching Exception also covers unchecked
     * failures, such as a ClassCastException from a non-String value, which the traceparent and
     * tracestate getters let through.
     */
    static String getCorrelationHeader(IADLogger logger, Object iMessage)
    {
        String result = null;
        try
        {
            result =  getEnvProperty(logger, iMessage, "singularityheader");
        }
        catch (Exception e)
        {
            logger.error("Failed to fetch correlation header",e);
        }
        return result;
    }

    /**
     * Logs each checked failure at error level, with no isCached filter, and returns null.
     */
    static String getTraceparentHeader(IADLogger logger, Object iMessage){
        String result = null;
        try {
            result = getEnvProperty(logger, iMessage, "traceparent");
        }catch (ClassNotFoundException e){
            logger.error("Failed to fetch traceparent header",e);
        }catch (ReflectionException e) {
            logger.error("Failed to fetch traceparent header",e);
        }
        return result;
    }

    static String getTracestateHeader(IADLogger logger, Object iMessage){
        String result = null;
        try {
            result = getEnvProperty(logger, iMessage, "tracestate");
        }catch (ClassNotFoundException e){
            logger.error("Failed to fetch tracestate header",e);
        }catch (ReflectionException e) {
            logger.error("Failed to fetch tracestate header",e);
        }
        return result;
    }

    /**
     * Locates the '_env' node of the message and iterates the linked list of
     * its value (IData#first, IDataNode#next) looking for the given key.
     *
     * @return the value stored under the key, or null if it is not found
     *
     * **/
    private static String getEnvProperty(IADLogger logger, Object iMessage, String key) throws ReflectionException, ClassNotFoundException {
        Object env = getEnvironmentData(logger, iMessage);
        if (env == null) return null;

        logger.debug("Will not scan _env for header");
        Object envBasicData = ReflectionUtility.getField(env,"value");
        // Walks the nested node list of the '_env' value; only the first node whose key equals the
        // requested key is used. Example: keys [traceparent, tracestate] looked up with tracestate
        // stop at the second node and return its value.
        Object dataElement = ReflectionUtility.getField(envBasicData,"first");
        boolean foundHeader = false;
        while (dataElement != null)
        {
            String dataElementKey = (String)ReflectionUtility.getField(dataElement,"key");
            if(dataElementKey != null && dataElementKey.equals(key)){
                logger.debug("Found header!");
                foundHeader = true;
                break;
            }
            dataElement = ReflectionUtility.getField(dataElement,"next");
        }

        if(!foundHeader)
        {
            logger.debug("Failed to find a header");
            return null;
        }


        // The stored value is cast to String; a null value returns null, just as a missing key
        // does.
        return (String)ReflectionUtility.getField(dataElement,"value");
    }
}
