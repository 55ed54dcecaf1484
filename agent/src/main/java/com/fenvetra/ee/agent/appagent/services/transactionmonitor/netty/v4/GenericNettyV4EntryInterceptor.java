/*
 * Marks Netty 4 HTTP entry points, but only when the invoked object implements
 * `io.netty.handler.codec.http.HttpRequest`. The constructor builds a class-match validator once.
 * Each begin callback tests the call against it before passing to the inherited
 * `processHttpEntry`. All other behaviour, including setup of the passed-in services, comes from
 * `NettyV4EntryInterceptor`. The remaining methods return fixed ids and names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * In netty 4, this interceptor reports the http entry points
 * for invoked objects implementing HttpRequest.
 */
@Singleton
public class GenericNettyV4EntryInterceptor extends NettyV4EntryInterceptor {

    private static final String INTERCEPTOR = "GenericNettyV4EntryInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.netty.v4.http." + INTERCEPTOR;
    /**
     * Uses the ordinal of the matching registry enum constant, so the order of those constants
     * fixes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GenericNettyV4EntryInterceptor.ordinal();
    /**
     * Reported through `getLoggerName`, using the short interceptor name rather than `NAME`.
     */
    private static final String LOGGER_NAME = "com.fenvetra.tm.netty.v4." + INTERCEPTOR;
    /**
     * Built once in the constructor and then read on every begin callback without change.
     */
    private final ValidatorConfig validatorConfig;

    @Inject
    public GenericNettyV4EntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager,
                                          AsyncConfiguration asyncConfiguration,
                                          AsyncPayloadContextMap asyncPayloadContextMap,
                                          AsyncTransactionUtil asyncTransactionUtil,
                                          ThreadLocalManager threadLocalManager,
                                          NettyConfiguration nettyConfiguration,
                                          NettyV4HttpRequestReflector nettyRequestReflector,
                                          NettyV4HttpResponseReflector nettyV4HttpResponseReflector,
                                          NettyV4Utils nettyV4Utils,
                                          NettyV4Version nettyV4Version,
                                          TraceContextConfiguration traceContextConfiguration) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, asyncTransactionUtil, threadLocalManager, nettyConfiguration, nettyRequestReflector, nettyV4HttpResponseReflector, nettyV4Utils, nettyV4Version, traceContextConfiguration);
        // Matches by interface: the match condition names `HttpRequest`, and its data gatherer is
        // set up from the `"this"` position.
        validatorConfig = nettyV4Utils.buildValidatorConfig(nettyV4Utils.getClassMatchConditions(POJOMatchType.IMPLEMENTS_INTERFACE,
                "io.netty.handler.codec.http.HttpRequest", MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 1/*first Param*/)));
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The last two arguments to `isValidPayload` are passed as null here.
        if(!nettyV4Utils.isValidPayload(validatorConfig, invokedObject, className, methodName, paramValues, null, null)) {
            logger.trace("Returning as entry does not match validator config");
            // A null return means no entry state exists for this call.
            return null;
        }
        // The value from the inherited entry handling is returned unchanged as this call's state.
        return super.processHttpEntry(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }
}
