/*
 * Instruments asynchronous Apache HTTP client calls as exit calls, building on
 * AApacheHTTP4TransactionDecorator. On method begin it first gets the registered id for the Apache
 * HTTP async registration info, or queues that info for registration, and hands the id and
 * txMonitor to AsyncExitPointUtil before the inherited tracking runs. The overridden hooks supply
 * the request, which is the first argument, and the target host, read reflectively from the
 * invoked object's session attachment. They also supply an OpenTelemetry propagator around that
 * request, a correlation header built from the caller chain with the same id, and an async
 * property added to the snapshot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator.HttpUriRequestPropagator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheHTTPAsyncClientDecorator extends AApacheHTTP4TransactionDecorator {
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.ApacheHTTPAsyncClientDecorator");
    private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTPAsyncClientDecorator.ordinal();
    private static final String NAME = "com.fenvetra.ApacheHTTPAsyncClientDecorator";
    private static final String DESC = "exit.http.ApacheHTTPAsyncClient";

    /**
     * This holds the same instance that the constructor hands to the superclass, kept with its
     * concrete type so it can be passed to getAsyncCorrelationHeader.
     */
    private final TransactionCorrelatorInstance txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Fetched once in the constructor and reused by every registration lookup in this class.
     */
    private final ADDRegistrationInfo apacheADDRegInfo;
    /**
     * Reflective path from the invoked object: session, then its attribute
     * "http.session.attachment", then getTargetHost() on that attribute.
     */
    private final String TARGET_HOST_GETTER_CHAIN =
            "session." +
            "getAttribute(http.session.attachment)." +
            "getTargetHost()";

    @Inject
    public ApacheHTTPAsyncClientDecorator(AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                          AsyncExitADDRegistrar asyncExitADDRegistrar,
                                          SensitiveDataScrubber sensitiveDataScrubber) {
        // Each decorator gets its own new TransactionCorrelatorInstance, and the reflector logs
        // through this class's logger.
        super(new ApacheHTTP4Reflector(logger), new TransactionCorrelatorInstance(), sensitiveDataScrubber);
        this.txCorrelator = (TransactionCorrelatorInstance) super.txCorrelator;
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        apacheADDRegInfo = asyncExitADDRegInfoRegistry.getApacheHTTPADDRegInfo();
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject,
                                       String className, String methodName, Object[] paramValues, int transformationId) {

        // The lookup runs on every call and can give a null id while registration is still queued.
        // AsyncExitPointUtil receives that id before super.onMethodBeginTracked, so the inherited
        // begin logic sees any change it makes to txMonitor.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(apacheADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }


    @Override
    protected boolean isAsync(){ return true; }

    @Override
    protected boolean isResponseTimeAndErrorReporter(){return false;}

    @Override
    protected Object getHttpRequestObjectToDecorate(Object[] paramValues){
        // A null or empty array logs a warning and returns null, and both callers in this class
        // pass that null on without another check.
        if(paramValues == null || paramValues.length == 0){
            logger.warn("Error in extracting parameter values passed to ApacheHTTPAsyncClientDecorator. Was the interceptor applied correctly?");
            return null;
        }

        // the first argument is taken as the http request
        int HTTPREQUEST_PARAM_INDEX = 0;

        // return the http request instance.
        return paramValues[HTTPREQUEST_PARAM_INDEX];
    }


    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Checking here first means that with missing arguments the warning is logged once, not
        // again inside getHttpRequestObjectToDecorate.
        if(paramValues == null || paramValues.length == 0){
            logger.warn("Error in extracting parameter values passed to ApacheHTTPAsyncClientDecorator. Was the interceptor applied correctly?");
            return null;
        }

        try{
            // the target host is read from the session attachment of the invoked object
            Object targetHost = ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, TARGET_HOST_GETTER_CHAIN);
            Object request = getHttpRequestObjectToDecorate(paramValues);
            return ApacheAsyncHTTPHostUtil.generateApacheHttpHost(targetHost, request);
        }catch (ReflectionException re){
            logger.warn("Unexpected ReflectionException when parsing Apache HTTP host", re);
        }

        // Reached only after a ReflectionException, so callers get null both for missing arguments
        // and for reflection failures.
        return null;

    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator provideAppdynamicsPropagator(Object invokedObject, Object[] paramValues) {
        // With null or empty paramValues this logs the warning and the propagator is built around
        // a null request.
        Object httpRequestObjectToDecorate = getHttpRequestObjectToDecorate(paramValues);
        return new HttpUriRequestPropagator(httpRequestObjectToDecorate);
    }


    @Override
    protected String getCorrelationHeader(ICurrentTransactionContext context) {
        // The id is looked up again rather than reused from method begin, so the header uses the
        // id as it stands now, which may still be null.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(apacheADDRegInfo);

        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        TransactionExitPointType exitPointType = getExitPointType();
        String exitPointTypeString = getExitPointName();
        String transactionHeader = AsyncExitPointUtil.getAsyncCorrelationHeader(logger, txMonitor, context, txCorrelator,
                chain, exitPointType, exitPointTypeString, false);
        return transactionHeader;
    }


    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,
                                                Object returnValue, ICurrentTransactionContext context, ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject,
                                                ADLevel logLevel) {
        // The inherited snapshot is built first, and the object returned by
        // addAsyncExitPropertyToSnapshot is what callers receive.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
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


}
