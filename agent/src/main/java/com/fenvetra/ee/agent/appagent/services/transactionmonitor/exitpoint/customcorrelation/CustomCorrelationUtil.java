/*
 * Writes a correlation header value into an outgoing payload object and reads it back from an
 * incoming one, both by reflection driven by a CustomCorrelationOperationConfig. The config picks
 * the access path: a non-empty method name wins over a field name, and a non-null key type
 * switches from a one-argument call to a keyed two-argument call. Writing lets reflection failures
 * propagate to the caller, while the config-driven read logs them and returns null. A cached
 * per-thread flag marks threads by their name prefix.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.customcorrelation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

public class CustomCorrelationUtil
{

    private static final IADLogger logger =  ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.customcorrelation.CustomCorrelationUtil");

    public static final String HEADER = "adheader";
    /**
     * Caches the result of isExcludedThread for each thread; null means it has not yet been
     * computed on this thread.
     */
    private static final ThreadLocal<Boolean> excludedThread = new ThreadLocal<Boolean>();

    /**
     * set a header into the payload, using the specified config
     * @param payload - the object to set the header on
     * @param opConfig - the declared configuration, including method name etc
     * @param header - the header key, passed when the config declares a key type
     * @param headerValue - the value of the header
     * @throws Exception
     */
    public static void addHeaderToPayload(Object payload, CustomCorrelationOperationConfig opConfig, String header, String headerValue)
        throws Exception
    {
        if (logger.isDebugEnabled())
            logger.debug("add header, key type="+opConfig.getKeyType());
        // Method-based access is checked first, so a config naming both a method and a field never
        // touches the field.
        if(StringOperations.isNotEmpty(opConfig.getMethodName())){
            Class key = opConfig.getKeyType();
            if(key==null){
                Class value = opConfig.getValueType();
                // The header string is converted to the declared value type before the call,
                // because the reflective lookup uses that type as the parameter signature.
                Object realHeader = CustomActivityUtil.wrapIfNecessary(value,headerValue);
                ReflectionUtility.invokeMethod(payload, opConfig.getMethodName(), new Class[]{value}, new Object[]{realHeader});
            }else{
                Class value = opConfig.getValueType();
                Object realHeader = CustomActivityUtil.wrapIfNecessary(value,headerValue);
                // The keyed form calls methodName(key, value), passing the header name as the key
                // argument declared with the configured key type.
                ReflectionUtility.invokeMethod(payload, opConfig.getMethodName(), new Class[]{key, value}, new Object[]{header, realHeader});
                if (logger.isDebugEnabled())
                    logger.debug("invoked method "+opConfig.getMethodName());
            }

        }else if (StringOperations.isNotEmpty(opConfig.getFieldName())){
            // The field receives the raw string, without the value-type conversion done on the
            // method path; if neither a method nor a field name is set, this method does nothing.
            ReflectionUtility.setField(payload, opConfig.getFieldName(), headerValue,true);
            if (logger.isDebugEnabled())
                logger.debug("set field "+opConfig.getFieldName());
        }
    }

    /**
     * read the header's value - either using method invocation or from field
     *
     * @return the value
     */
    public static String readHeader(Object payload, CustomCorrelationOperationConfig opConfig)
    {
        if(StringOperations.isNotEmpty(opConfig.getMethodName())){
            Class key = opConfig.getKeyType();
            String header = null;
            if(key==null){
                try {
                // The configured method is invoked as a no-argument getter, and any non-null
                // result is turned into text with toString.
                Object headerRead = ReflectionUtility.invokeSimpleGetterRecursiveWithString(payload, opConfig.getMethodName());
                if (logger.isDebugEnabled())
                    logger.debug("readHeader - simple get: Invoked on method "+opConfig.getMethodName()+", result: "+headerRead);
                    if(headerRead!=null)header = headerRead.toString();
                    
                }catch(Exception e) {
                    logger.error("Error while reading correlation key: " + e);
                    logger.debug(e);
                }
            }else{
                
                // Default key passed to the keyed getter when the config names no header key; a
                // non-empty header key name replaces it.
                String headerKey = "singularityheader";
                if(StringOperations.isNotEmpty(opConfig.getHeaderKeyName())){
                  headerKey = opConfig.getHeaderKeyName();
                }
                try {
                // The key string is the sole argument, with the configured key type as the
                // declared parameter type.
                Object headerRead = ReflectionUtility.invokeMethod(payload, opConfig.getMethodName(), new Class[]{key}, new Object[]{headerKey});
                if (logger.isDebugEnabled())
                    logger.debug("Reading header for invoked method: "+opConfig.getMethodName()+" with key class: "+key+" and val: "+headerKey+", Header Read: "+headerRead);
                    if(headerRead!=null)header = headerRead.toString();
                    
                }catch(Exception e) {
                    logger.error("Error while reading correlation key: " + e);
                    logger.debug(e);
                }
            }
            return header;
        }else if(StringOperations.isNotEmpty(opConfig.getFieldName())){
            try {
            // The field value is cast to String, so a field holding another type lands in the
            // catch block and yields null.
            String headerRead = (String) ReflectionUtility.getField(payload, opConfig.getFieldName(), true);
            if (logger.isDebugEnabled())
                    logger.debug("readHeader: Invoked on field "+opConfig.getFieldName()+", result: "+headerRead);
            return headerRead;
            }catch(Exception e) {
                logger.error("Error reading header from field: "+opConfig.getFieldName(), e);
            }
            return null;
        }
        // Reached when the config names neither a method nor a field.
        return null;
    }

    /**
     * read the incoming header's value
     * @return  the value
     * @throws Exception
     */
    public static String readHeader(Object payload, Class keyClass, String methodName, String keyVal)
        throws Exception
    {
        // Unlike the config-driven overload, this one lets reflection errors reach the caller; a
        // null result stays null, anything else is returned through toString.
        Object headerRead = ReflectionUtility.invokeMethod(payload, methodName, new Class[]{keyClass}, new Object[]{keyVal});
        if(headerRead!=null) return headerRead.toString();
        else return null;
    }

    public static boolean isExcludedThread()
    {
        Boolean excluded = excludedThread.get();
        if(excluded == null)
        {
            // A thread counts as excluded when its name starts with either prefix; the answer is
            // computed once per thread and cached, so a later rename of the thread is not seen.
            excluded = new Boolean(Thread.currentThread().getName().startsWith("AD Thread-") || Thread.currentThread().getName().startsWith("AD Thread Pool-"));
            excludedThread.set(excluded);
        }
        return excluded;
    }


}
