/*
 * Begins agent transactions for incoming Vert.x HTTP requests, treating the intercepted method's
 * first parameter as the request. On method begin it checks the Vert.x HTTP configuration and an
 * optional class-match rule. It then applies any incoming traceparent/tracestate and correlation
 * headers to the TransactionMonitor and delegates to AAsyncHttpEntryInterceptor. The base state is
 * merged with a flag saying whether correlation needs cleanup. The protected overrides give the
 * base class correlation-header detection, a VertxHttpPayload, a URI snapshot label and the
 * response object, and they turn off async payload stashing at method start.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncHttpEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpRuleContext;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxHttpEntryStartInterceptor extends AAsyncHttpEntryInterceptor {
    private static final String INTERCEPTOR = "VertxHttpEntryStartInterceptor";

    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.vertx.http." + INTERCEPTOR;

    /**
     * ID is the ordinal of VertxHttpEntryInterceptor in the registry enum, so reordering that enum
     * changes the value returned here.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxHttpEntryInterceptor.ordinal();

    private final VertxHttpReflectorUtils vertxHttpReflectorUtils;

    private final TransactionMonitor transactionMonitor;

    private final VertxHttpConfiguration vertxHttpConfiguration;

    private final VertxNettyHttpRequestReflector nettyHttpRequestReflector;

    /**
     * Same instance that the constructor passes to the base class as its response reflector;
     * initPayLoad also hands it to each payload.
     */
    private final NettyHttpResponseReflector nettyResponseReflector;

    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public VertxHttpEntryStartInterceptor(AsyncConfiguration asyncConfiguration,
                                          IConfigManager configManager,
                                          AsyncPayloadContextMap asyncPayloadContextMap,
                                          ThreadLocalManager threadLocalManager,
                                          AsyncTransactionUtil transactionUtil,
                                          ATEPConstructorArgs args,
                                          VertxHttpConfiguration vertxHttpConfiguration,
                                          VertxNettyHttpRequestReflector nettyHttpRequestReflector,
                                          VertxNettyHttpResponseReflector nettyHttpResponseReflector,
                                          VertxHttpReflectorUtils vertxHttpReflectorUtils,
                                          TraceContextConfiguration traceContextConfiguration) {
        super(args, configManager, asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager, nettyHttpResponseReflector);
        this.vertxHttpReflectorUtils = vertxHttpReflectorUtils;
        // The TransactionMonitor is taken from the shared constructor args rather than injected
        // separately, so it comes from the same args object handed to the base class.
        this.transactionMonitor = args.getTransactionMonitor();
        this.vertxHttpConfiguration = vertxHttpConfiguration;
        this.nettyHttpRequestReflector = nettyHttpRequestReflector;
        this.nettyResponseReflector = nettyHttpResponseReflector;
        this.traceContextConfiguration = traceContextConfiguration;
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
        return "com.fenvetra.tm.vertx.http." + INTERCEPTOR;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // When Vert.x HTTP monitoring is disabled this returns null before any header is read, so
        // no trace context or correlation is set up.
        if (!vertxHttpConfiguration.isEnabled()) {
            return null;
        }
        // The request is read from paramValues[0], so a null or empty array ends here with null.
        if (paramValues == null || paramValues.length == 0) {
            // If paramValue is empty, log it and return
            logger.debug("Error in retrieving the parameter values.");
            return null;
        }

        // The rule context for this transformation supplies an optional validator. The class check
        // runs only when both the validator and its class-match conditions are present, and a
        // failed match skips the request entirely.
        VertxHttpRuleContext ruleContext = CustomActivityUtil.getRuleContext(transactionMonitor, transformationId, VertxHttpRuleContext.class);
        ValidatorConfig validatorConfig = ruleContext.getValidatorConfig();
        if (validatorConfig != null && validatorConfig.getClassMatchConditions() != null) {
            if (!InstrumentationPointUtil.matchClassUsingStringMatch(validatorConfig.getClassMatchConditions(), invokedObject, className, methodName, paramValues, null, null)) {
                return null;
            }
        }
        boolean needToCleanUpCorrelation = false;
        Object httpRequest = paramValues[0];
        // Trace context is applied only when propagation is enabled and the traceparent header is
        // non-empty; tracestate is then read and passed along whatever value the lookup returns.
        if (traceContextConfiguration.isPropagationEnabled()) {
            String traceparentHeader = vertxHttpReflectorUtils.getTraceparentHeader(httpRequest);
            if (!StringOperations.isEmpty(traceparentHeader)) {
                String tracestateHeader = vertxHttpReflectorUtils.getTracestateHeader(httpRequest);
                transactionMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
            }
        }

        // setUpCorrelation reports whether correlation state was set up, and that flag is carried
        // in the returned state object; with no correlation header the flag stays false.
        String cidHeader = vertxHttpReflectorUtils.getCorrelationHeader(httpRequest);
        if (!StringOperations.isEmpty(cidHeader)) {
            needToCleanUpCorrelation = transactionMonitor.setUpCorrelation(cidHeader);
        }

        // Both header setups run before the base begin logic, so any state they leave on the
        // TransactionMonitor is already in place when the base class handles the request.
        Object stateObj = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

        // mergeStatus combines the base state with the cleanup flag into the single object this
        // hook returns.
        return InterceptorStateUtils.mergeStatus(stateObj, needToCleanUpCorrelation);
    }

    @Override
    public void onMethodEndTracked(Object btObject, Object invokedObject, String className, String methodName, Object[] paramValues,
                                      Throwable thrownException, Object returnVal, int transformationId) {
        logger.debug("End - Vertx entry interceptor");
        // A null btObject gets no base end handling; every early exit in onMethodBeginTracked
        // returns null.
        if (btObject == null) {
            return;
        }
        super.onMethodEndTracked(btObject, invokedObject, className, methodName, paramValues, thrownException, returnVal, transformationId);
    }

    // Specialized to check the presence of correlation header in request.
    @Override
    protected boolean isCorrelationHeaderFound(Object object, String className, String methodName, Object[] paramValues) {
        // This performs the same correlation-header lookup on the first parameter as
        // onMethodBeginTracked and returns true exactly when that header is non-empty.
        Object httpRequest = paramValues[0];
        String cidHeader = vertxHttpReflectorUtils.getCorrelationHeader(httpRequest);
        if (!StringOperations.isEmpty(cidHeader)) {
            return true;
        }
        return false;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // The cast relies on the payload having been built by initPayLoad below; the request URI
        // is stored under the "URI" property of the current transaction's snapshot.
        VertxHttpPayload vertxRequest = (VertxHttpPayload) payload;
        Snapshot snapshot = transactionMonitor.getCurrentTransaction().getSnapshot();
        snapshot.addToProperty("URI", vertxRequest.getUri());
    }

    /**
     * No async payload is extracted here, and together with shouldStashAsyncPayloadOnMethodStart
     * returning false, nothing is stashed when the method starts.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        return null;
    }

    @Override
    protected boolean shouldStashAsyncPayloadOnMethodStart() {
        return false;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The payload comes from the BT context's cache for VertxHttpPayload rather than being
        // created here, and init runs on every call, so each use is filled with the current
        // request, invoked object, class name and both reflectors.
        VertxHttpPayload payload = (VertxHttpPayload) btContext.getCachedPayloadInstance(VertxHttpPayload.class);
        Object httpRequest = paramValues[0];
        // Parameters are flagged as already loaded before init runs.
        payload.setAppHasLoadedParameters(true);
        payload.init(httpRequest, invokedObject, className, nettyHttpRequestReflector, nettyResponseReflector);
        return payload;
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        // The first parameter, the same object read as the request in the other hooks, is handed
        // to the base class as the HTTP response.
        return paramValues[0];
    }

}
