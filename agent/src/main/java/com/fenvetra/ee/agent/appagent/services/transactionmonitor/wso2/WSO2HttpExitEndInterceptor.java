/*
 * Ends tracking of an outgoing asynchronous WSO2 HTTP call by filling in the WSO2-specific steps
 * of the shared async exit-end interceptor. The payload is the outbound request message, read by
 * reflection from the first intercepted argument. createCurrentExitCall uses that payload as the
 * key to look up async correlation info in the transaction monitor and, when the stored context is
 * an HTTPHost, builds an HTTP exit call from it. Each failure along that chain logs at debug level
 * and returns null rather than throwing. The registration info, backend resolver and exit point
 * type do not vary with the intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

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
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WSO2HttpExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    /**
     * Read once from the registry at construction; this same reference is then returned for every
     * transformation identifier.
     */
    private final ADDRegistrationInfo wso2ADDRegInfo;

    @Inject
    public WSO2HttpExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegistrar asyncExitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry) {
        super(args, asyncExitADDRegistrar, sensitiveDataScrubber);
        this.wso2ADDRegInfo = asyncExitADDRegInfoRegistry.getWso2AddRegInfo();
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationIdentifier) {
        return wso2ADDRegInfo;
    }

    // The template method for obtaining the "payload" of the call.
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationIdentifier) {
        // Only the first argument is used; invokedObject, returnValue and the transformation
        // identifier are ignored, and paramValues must hold at least one element.
        Object payload = null;
        try {
            payload = ReflectionUtility.invokeMethod(paramValues[0], "getOutboundRequestMsg");
        } catch (ReflectionException e) {
            // A cached reflection failure is not logged again; in both cases payload stays null
            // and null is returned.
            if (!e.isCached())
                logger.debugParams("Could not retrieve payload(request object). Returning payload as null [{}]", new Object[]{e});
        }
        return payload;
    }

    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // The cast relies on the exit call being an HTTPCurrentExitCall, like those built in
        // createCurrentExitCall; the display URL is scrubbed before it goes into the snapshot
        // detail.
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
        return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // returnValue is passed as null because this method receives none. A null payload ends the
        // attempt before any correlation lookup.
        final Object payload =  getPayload(invokedObject, paramValues, null, transformationId);

        if(payload == null){
            logger.debug("Failed to create exit call because payload is null");
            return null;
        }

        // The payload object itself is the lookup key; a null result means the monitor holds no
        // correlation info for that request object.
        final AsyncExitCorrelationInfo correlationInfo = txMonitor
                .lookupAsyncExitCorrelationInfo(payload);
        if (correlationInfo == null) {
            logger.debugParams(
                    "Failed to create exit call because async correlation info for payload : {} is null",
                    new Object[]{payload});
            return null;
        }
        // The context may be null or some non-HTTP object, and the instanceof test below rejects
        // both.
        final Object context = correlationInfo.getContext();
        // If the context is not an http host then do nothing
        if (!(context instanceof HTTPHost)) {
            logger.debug("Failed to create currentExitCall as context from correlationInfo is not an instance of HTTPHost");
            return null;
        }

        // Both the host and the full correlation info are passed on, with this interceptor as the
        // first argument.
        return AsyncExitPointUtil.generateHttpCurrentExitCall(
                this, (HTTPHost) context, correlationInfo);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(
            Object invokedObject,
            String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue,
            IRequestDataStore context,
            CurrentExitCall exitCall){
        // Ignores every argument, including thrownException and the exit call, and returns
        // whatever HTTPBackendResolver.getInstance supplies.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Fixed as HTTP, matching the HTTPHost context that createCurrentExitCall requires.
        return TransactionExitPointType.HTTP;
    }
}
