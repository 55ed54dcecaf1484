/*
 * Holds the remote-call object of one intercepted JRMP invocation and resolves its host, port and
 * jrmp URL on first request, caching each. Resolvers and the interceptor share these cached
 * values, so the reflection in StreamRemoteCall runs at most once per value for each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.ISocketInfoExitCall;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class JRMPExitCall extends CurrentExitCall implements ISocketInfoExitCall {

    private final Object streamRemoteCallInstance;
    private static final String JRMP_PROTO_PREFIX = "jrmp";
    private String host;
    private String port;
    private String cachedServerUrl;

    public JRMPExitCall(AFastTransactionExitPointInterceptor interceptor, Object streamRemoteCall) {
        super(interceptor);
        this.streamRemoteCallInstance = streamRemoteCall;
    }

    public String getCachedServerUrl(IADLogger logger) {
        if (cachedServerUrl == null) {
            cachedServerUrl = JRMP_PROTO_PREFIX + "://" + getCachedHost(logger) + ":" + getCachedPort(logger);
        }
        return cachedServerUrl;
    }

    public String getCachedHost(IADLogger logger) {
        if (host == null) {
            // Failure placeholders ("UnknownHost", "-1") are non-null, so they are cached too and
            // are not retried.
            host = StreamRemoteCall.getConnectionHost(streamRemoteCallInstance, logger);
        }
        return host;
    }

    public String getCachedPort(IADLogger logger) {
        if (port == null) {
            port = StreamRemoteCall.getConnectionPort(streamRemoteCallInstance, logger);
        }
        return port;
    }

    /**
     * getHost and getPort return only what the getCached methods have already filled in, and null
     * before that.
     */
    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }
}
