package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.ISocketInfoExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Captures host, port and service of a Jolt call from the JoltRemoteService instance being
 * invoked.
 */
public class JoltCurrentExitCall
        extends AGenericTypeCurrentExitCall
        implements ISocketInfoExitCall
{
    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.JoltCurrentExitCall");
    /**
     * Getter chains followed recursively, starting from the invoked object.
     */
    private static final String[] DEFINITION_NAME_GETTER = new String[]{"s_def", "d_defName"};
    private static final String[] SESSION_ATTR_FIELD_GETTER = new String[]{"r_session", "s_attr"};
    private static final String HOST_FIELD = "s_host";
    /**
     * Read as Object and converted with toString, so both field types give a String.
     */
    private static final String PORT_FIELD = "s_port";//PORT is represented as a String or an int depending on the version
    private String host = null;
    private String port = null;
    private String service = null;

    public JoltCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, Object invokedObject)
    {
        super(interceptor);

        /* Read host, port and service name from the Jolt remote service's session and definition */
        try
        {
            Object joltSessionAttribute = ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(invokedObject, SESSION_ATTR_FIELD_GETTER);

            // Without a session attribute, host, port and service all stay null.
            if (joltSessionAttribute == null)
            {
                logger.debug("Failed to get session attribute");
                return;
            }

            host = (String) ReflectionUtility.getField(joltSessionAttribute, HOST_FIELD);
            Object field = ReflectionUtility.getField(joltSessionAttribute, PORT_FIELD);

            if (field != null)
            {//ToString it in case old "int port"
                port = field.toString();
            }

            // The service name is still looked up after a null port, but not after a reflection
            // failure earlier in the block.
            service = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(invokedObject, DEFINITION_NAME_GETTER);
        }
        catch (ReflectionException e)
        {
            // Cached reflection failures are not logged again, which avoids repeating the same
            // error on every call.
            if (!e.isCached())
            {
                logger.error("Failed to get Jolt identifying properties", e);
            }
        }
    }

    /**
     * @return a String generated using the old method for calculating Jolt cache key (kept for BC).
     */
    @Override
    public String getOldFashionedCacheKey(Object invokedObject)
    {
        /*To keep the BC in place do use the same cache key*/
        return host + port + service;
    }

    /**
     * @return the destination host for ISocketInfoExitCall
     */
    @Override
    public String getHost()
    {
        return host;
    }

    /**
     * @return the destination port for ISocketInfoExitCall
     */
    @Override
    public String getPort()
    {
        return port;
    }

    public String getService()
    {
        return service;
    }
}
