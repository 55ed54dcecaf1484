/*
 * Completes an asynchronous HTTP exit call made through the API once the exit ends, using the
 * correlation info that txMonitor holds for the invoked object. createCurrentExitCall fetches that
 * info and passes its start times and snapshot exit call to ApiHttpHelper, which builds the exit
 * call. getBackendResolver always hands back the helper's HTTP backend resolver. The registry,
 * registrar, external call delegate and scrubber are only passed on to
 * SDKAsyncExitPointEndInterceptor; this class keeps only the helper.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ExitCallImpl;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiHttpHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApiAsyncHttpExitPointEndInterceptor extends SDKAsyncExitPointEndInterceptor {
    /**
     * Fixed identity strings that getName and getDescription return unchanged.
     */
    private static final String NAME = "com.fenvetra.ApiAsyncHttpExitPointEndInterceptor";
    private static final String DESC = "exit.ApiAsyncHttpExitPointEndInterceptor";
    /**
     * Shared by both overrides: it builds the exit call and supplies the backend resolver.
     */
    private final ApiHttpHelper apiHttpHelper;

    @Inject
    public ApiAsyncHttpExitPointEndInterceptor(AFTEPConstructorArgs args,
                                               AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                               AsyncExitADDRegistrar exitADDRegistrar,
                                               CustomExternalCallDelegate externalCallDelegate,
                                               ApiHttpHelper apiHttpHelper, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, asyncExitADDRegInfoRegistry, exitADDRegistrar,externalCallDelegate, sensitiveDataScrubber);
        this.apiHttpHelper = apiHttpHelper;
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
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The invoked object is the key, so only an object that has correlation info stored
        // against it can produce an exit call here.
        AsyncExitCorrelationInfo correlationInfo =
                txMonitor.lookupAsyncExitCorrelationInfo(invokedObject);
        // With no stored correlation info there is nothing to rebuild the call from, so null is
        // returned and the helper is not called.
        if (correlationInfo == null) {
            return null;
        }
        //build the current exit call from the stored correlation info
        String url = null;
        // The URL is read only from an ExitCallImpl, under the "api-exit" unique property; any
        // other object with stored info still gets an exit call, built with a null url.
        if(invokedObject instanceof ExitCallImpl) {
            url = ((ExitCallImpl) invokedObject).getUniquePropertiesIdentifier().get("api-exit");
        }
        // Both the millisecond and nanosecond start times come from the stored info, not from the
        // current clock, so the rebuilt call keeps its original start.
        return apiHttpHelper.createHttpExitCall(aFastTransactionExitPointInterceptor, url, correlationInfo.getStartTimeInMS(),
                correlationInfo.getStartTimeInNS(), correlationInfo.getSnapshotExitCall());

    }

    /**
     * Every argument is ignored, so the resolver is the same whatever the invocation, outcome or
     * exit call.
     */
    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        return apiHttpHelper.getHttpBackendResolver();
    }
}
