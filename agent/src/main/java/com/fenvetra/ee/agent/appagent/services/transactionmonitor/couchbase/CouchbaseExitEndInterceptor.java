/*
 * Closes out Couchbase exit calls whose completion is seen separately from their start. The
 * intercepted object itself is the correlation key: the exit call stored against it across threads
 * is removed and rebuilt. When async correlation info exists, the rebuilt call carries the
 * original start times and snapshot exit call, so its timing and snapshot entry cover the whole
 * request. The backend resolver and ADD registration info are fetched once in the constructor and
 * returned for every call. A throwable is taken from the method's single argument when that
 * argument is one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CouchbaseExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    private static final String INTERCEPTOR = "CouchbaseExitEndInterceptor";
    private static final String DESC = "exit.couchbase."+INTERCEPTOR;
    private static final String NAME = "com.fenvetra."+INTERCEPTOR;
    /**
     * The ordinal of this interceptor in the registry's Id enum, so it depends on the enum's
     * declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.CouchbaseExitEndInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.couchbase.CouchbaseExitEndInterceptor");


    private static final int PARAMETER_VALUES_LENGTH = 1;

    private final ADDRegistrationInfo couchbaseADDRegInfo;
    private final AGenericExitTypeBackendResolver backendResolver;

    @Inject
    public CouchbaseExitEndInterceptor(AFTEPConstructorArgs args,
                                       AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                       AsyncExitADDRegistrar exitADDRegistrar,
                                       CouchbaseRequestReflector couchbaseRequestReflector,
                                       SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        // This needs a generic delegate registered under "Couchbase" before the interceptor is
        // built, because a missing one makes the getBackendResolver call below fail at
        // construction.
        IExitPointDelegate couchbaseExitPointDelegate =
                TransactionMonitoringService.getGenericExitPointDelegates().get("Couchbase");
        backendResolver =
                ((AGenericExitPointDelegate) couchbaseExitPointDelegate).getBackendResolver();
        // Read once from the registry; getADDRegistrationInfo returns this same object for every
        // transformation id.
        couchbaseADDRegInfo = asyncExitADDRegInfoRegistry.getCouchbaseADDRegInfo();
    }


    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return couchbaseADDRegInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // The invoked object is the key under which the exit call and the correlation info are
        // looked up; the parameters and the return value are ignored.
        return invokedObject;
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        return currentExitCall.getDetailString();
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // No return value is passed at this point; getPayload ignores it anyway.
        final Object payload = getPayload(invokedObject, paramValues, null, transformationId);

        if (payload == null) {
            logger.debug("Failed to create CurrentExitCall as payload object is null.");
            return null;
        }

        // Because the entry is removed rather than only read, a second completion for the same
        // payload finds nothing and returns null.
        CouchbaseExitCall currentExitCall =
                (CouchbaseExitCall) txMonitor.removeObjectAcrossThreadsCorrelationInfo(payload);

        if (currentExitCall == null) {
            logger.debug("No exit call details found against payload");
            return null;
        }

        AsyncExitCorrelationInfo correlationInfo = this.txMonitor.lookupAsyncExitCorrelationInfo(payload);

        CouchbaseExitCall couchbaseExitCall;

        // With correlation info, the new call keeps the original start times and snapshot exit
        // call, so endExitCall writes the elapsed time back into that snapshot entry.
        if (correlationInfo != null) {
            couchbaseExitCall = new CouchbaseExitCall(aFastTransactionExitPointInterceptor, currentExitCall,
                    correlationInfo.getStartTimeInMS(), correlationInfo.getStartTimeInNS(),
                    correlationInfo.getSnapshotExitCall());
        } else {
            // Without correlation info, the three-argument constructor sets no snapshot exit call,
            // so no elapsed time is written back to one.
            logger.debug("Could not find correlation info, so creating a normal Couchbase exit call");
            couchbaseExitCall = new CouchbaseExitCall(this, currentExitCall.getServerPool(),
                    currentExitCall.getVendor(), currentExitCall.getBucket());
        }

        // The detail string is copied separately because neither constructor carries it over.
        couchbaseExitCall.setDetailString(currentExitCall.getDetailString());
        return couchbaseExitCall;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException,
                                                      Object returnValue, IRequestDataStore context,
                                                      CurrentExitCall exitCall) {
        return backendResolver;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Reported as a custom async exit point.
        return TransactionExitPointType.CUSTOM_ASYNC;
    }

    @Override
    protected String getExitPointName() {
        return "Couchbase";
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
    protected Throwable extractThrowable(Object invokedObject, Object[] paramValues) {
        // Exactly one Throwable argument is required. For example, a single IOException argument
        // yields that exception, while two arguments, none, or one String yield null.
        if ((paramValues == null) || (paramValues.length != 1) || !(paramValues[0] instanceof Throwable)) {
            logger.debugParams("Unable to extract throwable since paramValues = {}", new Object[]{Arrays.toString
                    (paramValues)});
            return null;
        }
        return (Throwable) paramValues[0];
    }
}
