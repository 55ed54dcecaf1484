/*
 * Reads the remote endpoint's host and port from a JRMP remote-call object by following the getter
 * chain "this.out.conn.channel.ep" reflectively. When the chain yields nothing, it logs a warning
 * and returns placeholder values, so callers never get null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class StreamRemoteCall {

    /**
     * Shared prefix of the chain; ".host" or ".port" is appended to read the final field.
     */
    public static final String STREAM_REMOTE_CALL_OUTGOING_CHANNEL_GETTER_CHAIN = "this.out.conn.channel.ep";

    public static String getConnectionHost(Object streamRemoteCall, IADLogger logger) {
        String hostName = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(streamRemoteCall, STREAM_REMOTE_CALL_OUTGOING_CHANNEL_GETTER_CHAIN + ".host");
        if (hostName == null) {
            logger.warn("Error pulling host from StreamRemoteCall");
            hostName = "UnknownHost";
        }
        return hostName;
    }

    public static String getConnectionPort(Object streamRemoteCall, IADLogger logger) {
        Integer port = (Integer) ReflectionUtility.invokeSimpleGetterRecursiveWithString(streamRemoteCall, STREAM_REMOTE_CALL_OUTGOING_CHANNEL_GETTER_CHAIN + ".port");
        if (port == null) {
            // A missing port becomes -1, which String.valueOf turns into "-1".
            port = -1;
            logger.warn("Error pulling backend info from StreamRemoteCall.");
        }
        return String.valueOf(port);
    }

}
