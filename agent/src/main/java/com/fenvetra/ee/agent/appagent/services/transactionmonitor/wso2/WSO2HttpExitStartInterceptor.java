/*
 * Marks the start of an asynchronous HTTP exit made over a Netty 4 channel, and gives the async
 * start base class the exit type, the payload and a context object. The payload is the raw first
 * parameter. The context is an HttpHost built from the channel reached through the invoked object
 * and from the URI of the unwrapped Netty request, so that host can be tracked between threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WSO2HttpExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final String INTERCEPTOR = "AsyncVertxHttpExitPointStartInterceptor";
    private static final String NAME = "com.fenvetra.AsyncVertxHttpExitPointStartInterceptor";
    private static final String DESC = "exit.AsyncVertxHttpExitPointStartInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.Wso2HttpExitStartInterceptor.ordinal();
    private final NettyV4HttpRequestReflector nettyV4HttpRequestReflector;
    private final NettyV4Utils nettyV4Utils;
    private final WSO2HttpReflectorUtils wso2HttpReflectorUtils;

    @Inject
    public WSO2HttpExitStartInterceptor(ATEPConstructorArgs args, NettyV4HttpRequestReflector nettyV4HttpRequestReflector, NettyV4Utils nettyV4Utils, WSO2HttpReflectorUtils wso2HttpReflectorUtils) {
        super(args);
        this.nettyV4HttpRequestReflector = nettyV4HttpRequestReflector;
        this.nettyV4Utils = nettyV4Utils;
        this.wso2HttpReflectorUtils = wso2HttpReflectorUtils;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // Returns the request message exactly as passed, not the unwrapped Netty request.
        // paramValues must hold at least one element.
        return paramValues[0];
    }

    @Override
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        Object channel = wso2HttpReflectorUtils.getChannelObject(invokedObject);
        // Without a channel there is no host to build, so null is returned and no HttpHost is
        // carried between threads.
        if (channel==null){
            logger.debug("Cannot create HttpHost object as channel is null. Therefore, cannot track HttpHost object between threads.");
            return null;
        }
        // Built the same way as the host in WSO2HttpExitInterceptor: the SSL flag comes from the
        // channel and the URI from the Netty request inside paramValues[0].
        boolean isSsl = nettyV4Utils.isSecure(channel, logger);
        String uri = nettyV4HttpRequestReflector.getURI(wso2HttpReflectorUtils.getRequestObject(paramValues[0], logger));
        return nettyV4HttpRequestReflector.createHttpHost(isSsl, channel, uri);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * Returns true so that the call's parameters reach the begin hook, since getPayload and
     * getContext both read paramValues[0].
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }
}
