/*
 * Async HTTP exit start interceptor for http4s. It supplies the base class with a fixed id, name
 * and description, and with the HTTP exit type. getContext turns the first method parameter into a
 * host object through Http4sRequestReflector. getPayload hands back the invoked object.
 * shouldPassParamsToOnMethodBegin returns true, and getContext reads paramValues[0].
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Http4sExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final String INTERCEPTOR = "Http4sExitStartInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.Http4sExitStartInterceptor");
    private static final String NAME = "com.fenvetra.scala.Http4sExitStartInterceptor";
    /**
     * The id is the ordinal of this entry in FastInterceptorClassRegistry.Id. Reordering that enum
     * changes the value returned here.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Http4sExitStartInterceptor.ordinal();
    private static final String DESC = "exit.scala.akka.http.Http4sExitStartInterceptor";

    private final Http4sRequestReflector http4sRequestReflector;

    @Inject
    public Http4sExitStartInterceptor(ATEPConstructorArgs args, Http4sRequestReflector http4sRequestReflector) {
        super(args);
        this.http4sRequestReflector = http4sRequestReflector;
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
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        Object host;
        if (paramValues == null || paramValues.length < 1 || paramValues[0] == null) {
            logger.debug("Unable to create HTTPHost because of error in retrieving paramValues.");
            host = null;
        } else {
            host = http4sRequestReflector.createHttpHost(logger, paramValues[0]);
        }
        return host;
    }

    /**
     * Returns true unconditionally. getContext depends on paramValues[0] being present.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * @return we are sure that this is an HTTP exit call.
     */
    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    /**
     * payload is the invoked object
     *
     * @param invokedObject the invoked object
     * @param returnValue   the return value
     * @param paramValues   the param values
     * @return the payload
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // A null invoked object is only logged at debug level, not treated as an error. null is
        // still returned as the payload.
        Object payload = invokedObject;
        if (payload == null) {
            logger.debug("invokedObject(payload) is null.");
        }
        return payload;
    }
}
