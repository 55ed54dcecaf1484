/*
 * Reads the brokerHost and brokerName fields of a broker transport object by reflection, returning
 * a fixed placeholder string when the read fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class BrokerTransport {
    /**
     * Returned in place of a field value, so callers such as BrokerExitCall get a non-null string
     * when the read fails.
     */
    private static final String UNIDENTIFIED_STRING_VALUE = "<unidentified-string-value>";

    static String getBrokerHost(IADLogger logger, Object brokerTransport) {
        return getStringField(logger, "brokerHost", brokerTransport);
    }

    static String getBrokerName(IADLogger logger, Object brokerTransport) {
        return getStringField(logger, "brokerName", brokerTransport);
    }

    private static String getStringField(IADLogger logger, String fieldName, Object brokerTransport) {
        String result = UNIDENTIFIED_STRING_VALUE;
        try {
            // On ReflectionException the placeholder is returned, and a warning is logged only
            // when the exception's isCached() is false.
            result = (String) ReflectionUtility.getField(brokerTransport, fieldName, true);
        } catch ( ReflectionException e ) {
            if ( !e.isCached() ) {
                logger.warn(String.format("Failed to extract [%s] from BrokerTransport", fieldName), e);
            }
        }
        return result;
    }

}
