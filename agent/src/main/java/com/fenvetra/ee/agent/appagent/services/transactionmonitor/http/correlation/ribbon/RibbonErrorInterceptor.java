/*
 * Reports the Throwable that an observer's onError receives as an error to the transaction
 * monitor's error monitor. The report happens at method end, and only while communication with the
 * controller is active. The monitor is taken once from the constructor arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ThrowableInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RibbonErrorInterceptor extends ThrowableInterceptor {

    private static final String INTERCEPTOR = "RibbonErrorInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * The id is the ordinal of the enum constant RibbonHttpErrorInterceptor, so reordering that
     * enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.RibbonHttpErrorInterceptor.ordinal();
    private static final String DESC = "error.ribbon.http." + INTERCEPTOR;

    private final TransactionMonitor transactionMonitor;

    @Inject
    public RibbonErrorInterceptor(ATEPConstructorArgs args) {
        this.transactionMonitor = args.getTransactionMonitor();
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Nothing is reported while controller communication is inactive.
        if (!transactionMonitor.getConfigChannel().isControllerCommunicationActive()) {
            return;
        }
        // The first argument of onError is the throwable. A call with no arguments or a null first
        // argument reports nothing, and the second factory argument is always null.
        if (paramValues != null && paramValues.length > 0 && paramValues[0] != null) {
            transactionMonitor.getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(paramValues[0], null));
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    /**
     * Returns true so that the call's arguments are passed along; onMethodEndTracked reads the
     * throwable from them.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
}
