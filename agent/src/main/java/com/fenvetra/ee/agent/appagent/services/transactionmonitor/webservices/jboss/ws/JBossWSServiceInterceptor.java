/*
 * Entry point interceptor for JBoss web services that gives its begin and end hooks to the shared
 * web service base class. It does so only while the business transaction context reports the JBoss
 * WS entry marker. Service and operation names come from a JBoss payload generator that reads the
 * second intercepted argument. The class also supplies the interceptor ID, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jboss.ws;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

public class JBossWSServiceInterceptor extends AWebserviceEntryPointInterceptor {
    /**
     * The ID is the ordinal of this interceptor's registry enum constant.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JBossWSServiceInterceptor.ordinal();
    /**
     * A single static generator serves all instances; it keeps no per-call state and creates a new
     * reflector on each call.
     */
    private static JBossWSPayLoadGenerator payLoadGenerator = new JBossWSPayLoadGenerator();
    private static final String NAME = "com.fenvetra.JBossWSServiceInterceptor";
    private static final String DESCRIPTION = "entry.webservice.jboss.ws.Service";

    /**
     * {@inheritDoc}
     *
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor#onMethodBeginTracked(java.lang.Object,
     *      java.lang.String, java.lang.String, java.lang.Object[], int)
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Outside the JBoss WS entry marker the call is not treated as a web service entry and
        // nothing is tracked.
        if (TransactionMonitoringService.getTransactionMonitor().getBTContext().isInJBossWSEntryMarker()) {
	        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }
        // Null is passed back as the begin state when tracking is skipped.
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor#onMethodEndTracked(java.lang.Object,
     *      java.lang.Object, java.lang.String, java.lang.String, java.lang.Object[], java.lang.Throwable,
     *      java.lang.Object, int)
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
	    // The same marker check guards the end hook, so the base end logic runs only while the
	    // marker is set.
	    if (TransactionMonitoringService.getTransactionMonitor().getBTContext().isInJBossWSEntryMarker()) {
	        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
	    }
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
        return payLoadGenerator;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
