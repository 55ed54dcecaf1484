/*
 * Handles the completion side of an asynchronous OkHttp exit call, building on
 * AAsyncExitPointEndInterceptor. The first method argument is the key object. The host is read
 * from it through "request().url()", and the same object is used to look up the correlation info
 * recorded for the call in the transaction monitor. It is also returned as the payload. If
 * correlation info exists, AsyncExitPointUtil builds the exit call from it. Otherwise an
 * HTTPCurrentExitCall is made with only the host. A Throwable in the second argument is reported
 * to the error monitor. Snapshots show the exit call's display URL after scrubbing, and backends
 * are resolved by the shared HTTPBackendResolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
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

@Singleton
public class OkHttpV3AndV4AsyncExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.OkHttpV3AndV4AsyncExitEndInterceptor.ordinal();
    private static final String INTERCEPTOR = "OkHttpV3AndV4AsyncExitEndInterceptor";
    private static final String NAME = "com.fenvetra" + INTERCEPTOR;
    private static final String DESC = "exit.http." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.okhttp.client." + INTERCEPTOR);

    private final ADDRegistrationInfo okHttpADDRegInfo;
    private final OkHttpUtils okHttpUtils;
    private final TransactionMonitor transactionMonitor;

    @Inject
    public OkHttpV3AndV4AsyncExitEndInterceptor(
            AFTEPConstructorArgs constructor,
            AsyncExitADDRegInfoRegistry okHttpADDRegInfoRegistry,
            AsyncExitADDRegistrar _exitADDRegistrar,
            OkHttpUtils okHttpUtils,
            SensitiveDataScrubber _sensitiveDataScrubber) {
        super(constructor, _exitADDRegistrar, _sensitiveDataScrubber);
        // The registration info is fetched once here and returned unchanged for every
        // transformation id.
        this.okHttpADDRegInfo = okHttpADDRegInfoRegistry.getOkHttpADDRegInfo();
        this.okHttpUtils = okHttpUtils;
        // This field is taken from the constructor arguments and used only for error reporting.
        // The correlation lookup below uses the inherited txMonitor instead.
        this.transactionMonitor = constructor.getTransactionMonitor();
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
    protected CurrentExitCall createCurrentExitCall(IBTContext innerBTContext, AFastTransactionExitPointInterceptor startExitInterceptor,
                                                    Object invokedObject, String className, String methodName, Object[] paramValues, int _transformationId) {
        // Expects at least one argument. If the host cannot be read, null is returned and no exit
        // call object is built.
        HTTPHost httpHost = okHttpUtils.getHostAndPortInfo(logger, paramValues[0], "request().url()");
        if(httpHost == null) {
            logger.debug("Could not create HTTPHost");
            return null;
        }
        // The lookup is keyed by the same first argument that was used for the host, so both must
        // refer to one object for correlation to be found.
        AsyncExitCorrelationInfo asyncExitCorrelationInfo = txMonitor.lookupAsyncExitCorrelationInfo(paramValues[0]);
        if (asyncExitCorrelationInfo != null) {
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, asyncExitCorrelationInfo);
        } else {
            logger.debug("Could not find correlation info");
            // The fallback still records the HTTP exit call with its host, but without any
            // correlation from the start of the call.
            return new HTTPCurrentExitCall(this, httpHost);
        }
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int _transformationId) {
        //See if the exception parameter is not null and report it to the error monitor
        if(paramValues[1] != null && (paramValues[1] instanceof  Throwable)){
            Object genericExceptionObject = paramValues[1];      //Throwable from okhttp
            transactionMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(genericExceptionObject, null));
        }
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore requestContext, CurrentExitCall currentExitCall) {
        // Every call gets the same resolver instance, whatever the arguments.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int _transformationId) {
        return okHttpADDRegInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int _transformationId) {
        return paramValues[0];
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // The cast throws ClassCastException if a CurrentExitCall that is not an
        // HTTPCurrentExitCall reaches this method. The URL is scrubbed before it becomes snapshot
        // text.
        HTTPCurrentExitCall httpCurrentExitCall = (HTTPCurrentExitCall) currentExitCall;
        return sensitiveDataScrubber.scrubURL(httpCurrentExitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
}
