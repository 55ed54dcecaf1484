package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Constructor;

/**
 * Adds a correlation header to outgoing Jolt messages by reflection, so the agent needs no
 * compile-time dependency on the Jolt classes.
 */
public class JOutMsgUtil {

    /* Correlation identifier for Jolt Outbound Messages*/
    private static final int ID = 0xA000000;


    /**
     * Adds the Correlation Header
     * @param logger the current logger
     * @param message the message to decorate
     * @param key the correlation header value
     */
    static void addCorrelationHeader(
            IADLogger logger
            , Object message
            , String key)
    {


        addMessageHeader(
                logger
                , message
                //id of correlation header
                , ID
                //Formatted correlation header
                , format(key));
    }

    /**
     * Wraps the key in begin and end markers, so "abc" becomes "SINGULARITY_BEGIN : abc :
     * SINGULARITY_END". A null key is concatenated as the text "null".
     */
    private static String format(
            String key)
    {
        return
                "SINGULARITY_BEGIN : "
                        + key + " : SINGULARITY_END";
    }

    //
    // The following code is pretty specific to the JoltOutgoing types
    // essentially this method uses reflection to binary concat a new header String object into the payload of the request
    // This gets called by the interceptor used to intercept encodeCALL in the JoltRemoteService
    //
    private static void addMessageHeader(
            IADLogger logger
            , Object message
            , int id
            , String header)
    {
        boolean debug = logger.isDebugEnabled();
        // Any failure, including reflection errors on an unexpected Jolt layout, is logged and
        // swallowed so the outgoing call still proceeds undecorated.
        try
        {
            if (message == null)
            {
                logger.debug("Message is null");
                return;
            }
            // The type check below makes this a no-op when the Jolt classes are absent or the
            // message is some other type.
            Class messageType = message.getClass();
            /**
             * Verify we are dealing with the correct type of object,
             * if we are not using bea, this is essentially a no-op
             */
            if (!ReflectionUtility.isAssignableFrom(
                    "bea.jolt.JoOutMsg"
                    , message))
            {
                if (debug)
                {
                    logger.debug("Message is not of expected type! type = " + messageType);
                }
                return;
            }

            // build new string
            logger.debug("Creating new message header buffer");

            // Assumes the buffer type is the direct superclass of the message class and has a
            // public no-arg constructor; getConstructor finds only public ones.
            Class buffType = messageType.getSuperclass();
            Constructor buffer = buffType.getConstructor();
            // Accessibility is set only around the instantiation and restored afterwards.
            buffer.setAccessible(true);
            Object b = buffer.newInstance();
            buffer.setAccessible(false);

            if (debug)
            {
                logger.debug("Adding correlation header to buffer entity, header=[" + header + "]");
            }

            // this is the equiv of JoltOutMsg.add(int identifier,Object object)
            String methodName = "add";
            // The header buffer takes an int id and a String value, matching add(int, String) on
            // the buffer type.
            Class[] argTypes = new Class[]{int.class, String.class};
            Object[] argValues = new Object[]{id, header};
            ReflectionUtility.invokeMethod(b, methodName, argTypes, argValues);

            logger.debug("Add buffer object to message payload");
            // The filled buffer is then added to the message under PARM_DATA, so the header goes
            // in as a nested buffer inside the payload.
            id = PARM_DATA;  //  0x0E000009;
            // The argument type is the runtime buffer class, so the lookup needs an add overload
            // whose declared type is exactly that class.
            argTypes = new Class[]{int.class, b.getClass()};
            argValues = new Object[]{id, b};
            ReflectionUtility.invokeMethod(message, methodName, argTypes, argValues);
        }
        catch (Throwable t)
        {
            logger.error("Error occurred while attempting to decorate message", t);
        }

    }

    /**
     * Parameter id under which the header buffer is attached to the outgoing message.
     */
    public final static int PARM_DATA = 0x0E000009;

}
