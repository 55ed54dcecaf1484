/*
 * Ends async HTTP exit calls made through WebClient. Each intercepted call first checks the shared
 * enable flag and returns null when it is off. Otherwise the first argument is taken as the
 * payload and the call is handed to AAsyncExitPointEndInterceptor, with a finally block that
 * removes the cross-thread correlation entry keyed by that payload. When an exit call is created,
 * the HTTPHost stored under the payload is removed and wrapped in an HTTPCurrentExitCall, with
 * async correlation info attached when some is found. Snapshots show the scrubbed URL, and the
 * backend resolver and exit point type are fixed to HTTP.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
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
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor that is configured for WebClient libraries.
 *
 * Ends the async HTTP exit calls made through WebClient.
 */
@Singleton
public class WebClientExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    /**
     * Logger name follows the com.fenvetra.tm prefix used by the other transaction monitor
     * classes.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." + "WebClientExitEndInterceptor");

    private static final String NAME = "com.fenvetra." + "WebClientExitEndInterceptor";
    private static final String DESCRIPTION = "exit." + "WebClientExitEndInterceptor";
    /**
     * This is the ordinal of the registry enum constant, so its position in
     * FastInterceptorClassRegistry.Id decides the ID.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.WebClientExitEndInterceptor.ordinal();

    /**
     * Fetched once in the constructor and returned for every transformation ID.
     */
    private final ADDRegistrationInfo webClientADDRegInfo;
    private final TransactionMonitor transactionMonitor;
    private final WebClientConfiguration webClientConfiguration;

    @Inject
    public WebClientExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                       AsyncExitADDRegistrar exitADDRegistrar, WebClientConfiguration webClientConfiguration,
                                       SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.transactionMonitor = args.getTransactionMonitor();
        this.webClientADDRegInfo = asyncExitADDRegInfoRegistry.getWebClientHTTPADDRegInfo();
        this.webClientConfiguration = webClientConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // When the flag is off the call returns before any payload is read, so no correlation
        // entry is removed either.
        if (!webClientConfiguration.isEnabled()) {
            logger.trace("Returning as WebClient configuration is disabled");
            return null;
        }

        Object payload = null;
        try {
            // The payload is read before super runs so the finally block can clean it up even if
            // super throws.
            payload = getPayload(invokedObject, paramValues, null, transformationId);

            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        } finally {
            // The removal runs whether super returns or throws, so the entry keyed by this payload
            // does not outlive the call; a null payload, from missing arguments, skips it.
            if (payload != null) {
                transactionMonitor.removeObjectAcrossThreadsCorrelationInfo(payload);
            }
        }
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        // The transformation ID is ignored; every WebClient exit uses the same registration info.
        return webClientADDRegInfo;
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
        // A null or empty argument array gives null; otherwise element 0 is returned. For example,
        // with args [req, x] this returns req.
        if (paramValues == null || paramValues.length < 1) {
            logger.debug("Error retrieving parameter values");
            return null;
        }
        return paramValues[0];
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // The cast assumes the exit call is an HTTPCurrentExitCall; any other type would throw
        // ClassCastException.
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
        // The display URL passes through the scrubber before it becomes snapshot detail text.
        return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
            AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
            Object invokedObject, String className, String methodName,
            Object[] paramValues, int transformationId) {
        // The HTTP host is looked up by the payload it was stored under
        Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        // Removing rather than reading clears the stored host as it is fetched; the cast requires
        // the stored value to be an HTTPHost.
        HTTPHost httpHost = (HTTPHost) transactionMonitor.removeObjectAcrossThreadsCorrelationInfo(payload);
        // Without a stored host there is nothing to describe the exit, so null is returned instead
        // of an exit call.
        if (httpHost == null) {
            logger.debug("httpHost is null");
            return null;
        }
        // This is a lookup, not a removal, so the correlation info stays in place after this call.
        AsyncExitCorrelationInfo correlationInfo = transactionMonitor.lookupAsyncExitCorrelationInfo(payload);
        if (correlationInfo != null) {
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        } else {
            return new HTTPCurrentExitCall(this, httpHost);
        }
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        // The same shared resolver is returned whatever the arguments, exception or return value.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // The exit point type is always HTTP, matching the HTTPCurrentExitCall objects created
        // above.
        return TransactionExitPointType.HTTP;
    }
}
