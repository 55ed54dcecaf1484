/*
 * Reads the host and port of a Sybase connection by reflection from its _currentHostPort field and
 * splits the text at the first colon. It inherits the database-name lookup from SybaseExtractor
 * and keeps that class's split limit and its return of null on any failure.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sybase;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class Sybase4Extractor extends SybaseExtractor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.Sybase4Extractor");
    private static final Sybase4Extractor INSTANCE = new Sybase4Extractor();

    @Override
    public String[] getHostPort(Object connection) {
        try {
            // The field is looked up on the runtime class of the connection, so a null connection
            // throws NullPointerException instead of a ReflectionException.
            Object hostObject = ReflectionUtility.getFieldFromSpecifiedClass(
                    connection.getClass(),
                    connection,
                    "_currentHostPort",
                    true);

            if (hostObject == null) {
                return null;
            }
            String hostPort = hostObject.toString();
            // With a limit of 2 the value is split only at the first colon: "x:4100" gives {"x",
            // "4100"}, while a value with no colon gives one element and ends in the debug log and
            // null.
            String[] returnValue = hostPort.split(":", SybaseExtractor.HOST_PORT_SPLIT_LIMIT);
            if (returnValue.length == SybaseExtractor.HOST_PORT_SPLIT_LIMIT) {
                return returnValue;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Host and Port in unexpected format: " + hostPort);
            }
        } catch (ReflectionException e) {
            if (!e.isCached() && logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
        }
        return null;
    }

    public static Sybase4Extractor getInstance() {
        return INSTANCE;
    }
}
