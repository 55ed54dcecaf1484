/*
 * Carries correlation and trace headers across Infinispan distributed executions by storing each
 * one as a "name=value" string in a command's key set. On the sending side, the add methods check
 * the command's class against CLASS_NAME and read the keys field by reflection. If that field is
 * null or empty they install a new HashSet, then append the entry. On the receiving side, the get
 * methods take the first Set in the command's getParameters() result and return the text after the
 * first '=' of the first string that starts with the header name. The six public methods each
 * delegate to one private add or get helper.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is used for adding and retrieving correlation headers to and from an org.infinispan.commands.read.DistributedExecuteCommand.
 * Correlation information is injected into the <code>keys</code> set field on the DistributedExecuteCommand.
 * Header information is stored as strings.
 */
public class DistributedExecuteCommand
{

    /**
     * A command is matched against this name through
     * AgentReflectionUtility.equalsOrIsAssignableFrom; a command that fails the check is left
     * unchanged and yields no header.
     */
    public static final String CLASS_NAME = "org.infinispan.commands.read.DistributedExecuteCommand";
    /**
     * The writer reaches the key set through this field, while the reader goes through
     * GET_PARAMETERS, so reading never touches the field itself.
     */
    public static final String KEYS_FIELD = "keys";
    public static final String GET_PARAMETERS = "getParameters";

    public static void addCorrelationHeaderToKeySet(IADLogger logger, Object replicableCommand, String correlationHeader)
    {
        // The value X is stored as the string "singularityheader=X";
        // getCorrelationHeaderFromKeySet looks it up under the same name.
        addHeaderToKeySet(logger, replicableCommand, "singularityheader", correlationHeader);
    }

    public static void addTraceparentHeaderToKeySet(IADLogger logger, Object replicableCommand, String traceparentHeader)
    {
        addHeaderToKeySet(logger, replicableCommand, "traceparent", traceparentHeader);
    }

    public static void addTracestateHeaderToKeySet(IADLogger logger, Object replicableCommand, String tracestateHeader)
    {
        addHeaderToKeySet(logger, replicableCommand, "tracestate", tracestateHeader);
    }

    private static void addHeaderToKeySet(IADLogger logger, Object replicableCommand, String headerName, String header)
    {
        // replicableCommand must be non-null, because getClass is called on it before the try
        // block.
        if (!AgentReflectionUtility.equalsOrIsAssignableFrom(replicableCommand.getClass(), CLASS_NAME))
        {
            logger.debug("ReplicableCommand instance not of type DistributedExecuteCommand");
            return;
        }

        try
        {
            @SuppressWarnings("unchecked")
            Set<Object> keys = (Set<Object>) ReflectionUtility.getField(replicableCommand, KEYS_FIELD);
            // Both a null and an empty key set are replaced by a new HashSet that is written back
            // with setField; a non-empty set is changed in place, so the header joins the keys it
            // already holds.
            if (keys == null || keys.isEmpty())
            {
                logger.debug("Keys field is null or empty");

                keys = new HashSet<Object>();
                logger.debug("Setting keys with new set");
                ReflectionUtility.setField(replicableCommand, KEYS_FIELD, keys, true);
            }

            // Example: headerName "traceparent" and header "abc" give the entry "traceparent=abc";
            // a null header becomes "traceparent=null" through string concatenation.
            final String headerEntry = headerName + "=" + header;
            logger.debug("Adding header to the key set");
            // Because this is a set, adding an identical entry twice keeps one copy; a second
            // value under the same name is kept beside the first, and the reader returns whichever
            // one iteration reaches first.
            keys.add(headerEntry);
        }
        catch (ReflectionException e)
        {
            // The error is logged only when isCached() is false; in both cases the command is sent
            // on without this header.
            if (!e.isCached())
            {
                logger.error("Failed to decorate ReplicableCommand", e);
            }
        }
    }

    public static String getCorrelationHeaderFromKeySet(IADLogger logger, Object replicableCommand)
    {
        return getHeaderFromKeySet(logger, replicableCommand, "singularityheader");
    }

    public static String getTraceparentHeaderFromKeySet(IADLogger logger, Object replicableCommand)
    {
        return getHeaderFromKeySet(logger, replicableCommand, "traceparent");
    }

    public static String getTracestateHeaderFromKeySet(IADLogger logger, Object replicableCommand)
    {
        return getHeaderFromKeySet(logger, replicableCommand, "tracestate");
    }

    private static String getHeaderFromKeySet(IADLogger logger, Object replicableCommand, String headerName)
    {
        String header = null;
        try
        {
            if (!AgentReflectionUtility.equalsOrIsAssignableFrom(replicableCommand.getClass(), CLASS_NAME))
            {
                logger.debug("Not a distributed call. Exiting");
                return null;
            }
            // The command's parameters are scanned instead of the keys field; the first element
            // that is a Set is taken as the key set.
            Object params[] = (Object[]) ReflectionUtility.invokeMethod(replicableCommand, GET_PARAMETERS);
            if (params == null || params.length == 0)
            {
                logger.debug("No parameters to process");
                return null;
            }

            Set<Object> keys = null;
            for (int i = 0; i < params.length; ++i)
            {
                final Object param = params[i];
                if (param instanceof Set)
                {
                    logger.debug("Found a Set in the list of command parameters");
                    @SuppressWarnings("unchecked")
                    Set<Object> set = (Set<Object>) param;
                    keys = set;
                    break;
                }
            }
            if (keys == null)
            {
                logger.debug("Key set is null");
                return null;
            }

            /*
             * The keys set may contain key types other than string. Find first string with header prefix.
             */
            String headerEntry = null;
            Iterator<Object> keysIterator = keys.iterator();
            while (keysIterator.hasNext())
            {
                Object key = keysIterator.next();
                if (key == null)
                {
                    logger.debug("Key is null!");
                    continue; // next iteration
                }

                if (!(key instanceof String))
                {
                    logger.debug("Key element is not a string, will skip to the check the next element");
                    continue; // next iteration
                }

                String potentialHeader = (String) key;
                // The first string in iteration order that starts with headerName wins, and the
                // prefix does not need '=' directly after it.
                if (potentialHeader != null && potentialHeader.startsWith(headerName))
                {
                    logger.debug("Discovered header!");
                    headerEntry = potentialHeader;
                    break;
                }
            }
            if (headerEntry == null)
            {
                logger.debug("Unable to find header");
                return null;
            }
            // The split happens at the first '=', so "tracestate=a=1,b=2" yields "a=1,b=2"; an
            // entry with no '=' yields null.
            final int indexOfValueSeparator = headerEntry.indexOf('=');
            if (indexOfValueSeparator == -1)
            {
                logger.debug("header entry is malformed");
                return null;
            }

            header = headerEntry.substring(indexOfValueSeparator + 1);
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.error("Error occurred while attempting to fetch header", e);
            }
        }

        // header is still null after every early return and after a caught ReflectionException.
        return header;
    }

}
