/*
 * Ends an asynchronous HTTP exit call made through Jetty 9 by turning the intercepted call's
 * request into an exit call record. createCurrentExitCall pulls the request out of the second
 * argument through getPayload, asks JettyReflector for the target HTTPHost, and then asks
 * txMonitor for async correlation info keyed by that same request object. When such info exists,
 * the exit call is generated through AsyncExitPointUtil; otherwise a plain HTTPCurrentExitCall is
 * built for the host. The snapshot detail is the host's display URL after scrubbing, and backend
 * resolution always goes to the shared HTTPBackendResolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JettyV9AsyncHttpExitEndInterceptor extends AAsyncExitPointEndInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV9AsyncHttpExitEndInterceptor");
    private static final String NAME = "com.fenvetra.JettyV9AsyncHttpExitEndInterceptor";
    private static final String DESCRIPTION = "exit.JettyV9AsyncHttpExitEndInterceptor";
    /**
     * Derived from the enum constant's declaration position, so reordering
     * FastInterceptorClassRegistry.Id changes this interceptor's id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JettyV9AsyncHttpExitEndInterceptor.ordinal();

    /**
     * Read once from the registry in the constructor and then returned for every transformation
     * id, so all transformations share the same Jetty HTTP registration info.
     */
    private final ADDRegistrationInfo jettyADDRegInfo;
    private final JettyReflector jettyReflector;

    @Inject
    public JettyV9AsyncHttpExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar exitADDRegistrar, JettyReflector jettyReflector, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);

        this.jettyADDRegInfo = asyncExitADDRegInfoRegistry.getJettyHTTPADDRegInfo();
        this.jettyReflector = jettyReflector;
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return jettyADDRegInfo;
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
        return DESCRIPTION;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        if (paramValues == null || paramValues.length < 2) {
            logger.debug("Error retrieving paramValues");
            return null;
        }

        // the request is taken from the second argument
        try {
            return ReflectionUtility.invokeMethod(paramValues[1], "getRequest");
        } catch (ReflectionException ex) {
            logger.debug("Error extracting request object");
            return null;
        }
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // The cast throws ClassCastException if the exit call passed in is not an
        // HTTPCurrentExitCall.
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall)currentExitCall;
        // sensitiveDataScrubber is the instance handed to the superclass constructor, so the URL
        // is scrubbed before it becomes the snapshot detail.
        return this.sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The return value is passed as null, which getPayload ignores anyway. The payload itself
        // is null when extraction fails.
        Object payload =  getPayload(invokedObject, paramValues, null, transformationId);

        // The payload is wrapped in a one-element array to match the argument form that
        // createHTTPHostforV9 takes.
        HTTPHost httpHost = jettyReflector.createHTTPHostforV9(logger, new Object[]{payload});
        // Without a host there is nothing to describe, so no exit call is created for this
        // invocation.
        if (httpHost == null) {
            logger.debug("httpHost is null");
            return null;
        }

        // The same request object that produced the host serves as the lookup key. A null result
        // selects the uncorrelated branch below.
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
        if (correlationInfo != null) {
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        } else {
            return new HTTPCurrentExitCall(this, httpHost);
        }
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // The resolver depends on none of the arguments; every call returns the
        // HTTPBackendResolver singleton.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() { return TransactionExitPointType.HTTP; }
}
