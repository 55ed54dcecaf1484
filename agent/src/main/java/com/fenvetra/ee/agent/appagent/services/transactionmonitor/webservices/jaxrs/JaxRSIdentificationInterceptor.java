/*
 * Identification interceptor for JAX-RS calls that pairs transaction naming with the Jersey
 * entry-point logic. On method begin it runs the base identification first, then hands the call to
 * the injected GlassfishJerseyInterceptor and returns that delegate's state. On method end it
 * forwards only to the delegate, without the thrown exception. Identification happens at method
 * begin only. getNameForIdentifiedTransaction derives the name from a RestPayload built from the
 * method arguments, asking the JaxRsTransactionAcceptor first for a payload-based name and then
 * for the configured naming scheme.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

import javax.inject.Inject;

public class JaxRSIdentificationInterceptor extends ATransactionIdentificationInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.JaxRSIdentificationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.GlassfishJerseyIdentificationInterceptor";
    private static final String DESCRIPTION = "entry.webservice.org.glassfish.jersey";

    /**
     * Entry-point interceptor whose begin and end handling this class reuses for the actual
     * transaction work.
     */
    private final GlassfishJerseyInterceptor sepDelegate;
    private final JaxRsTransactionAcceptor transactionAcceptor;
    private final TransactionMonitoringService txMonitoringService;
    private TransactionMonitor txMonitor;

    @Inject
    public JaxRSIdentificationInterceptor(TransactionMonitoringService transactionMonitoringService, JaxRsTransactionAcceptor jaxRsTransactionAcceptor, GlassfishJerseyInterceptor glassfishJerseyInterceptor) {
        super(transactionMonitoringService.getTransactionMonitorInstance());
        this.txMonitoringService = transactionMonitoringService;
        this.txMonitor = transactionMonitoringService.getTransactionMonitorInstance();
        this.transactionAcceptor = jaxRsTransactionAcceptor;
        sepDelegate = glassfishJerseyInterceptor;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String originalClassName, String originalMethodName, Object[] methodParams, int transformationId) {
        // The base result is discarded and only the delegate's state is returned; whatever state
        // arrives at method end is handed to the delegate unchanged.
        super.onMethodBeginTracked(invokedObject, originalClassName, originalMethodName, methodParams, transformationId);

        return sepDelegate.onMethodBeginTracked(invokedObject, originalClassName, originalMethodName, methodParams, transformationId);
    }

    /**
     * The base end handling is not called here; only the delegate's end processing runs.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String originalClassName, String originalMethodName, Object[] methodParams, Throwable thrownException, Object returnValue, int transformationId) {
        // the thrown exception is not passed on to the delegate
        sepDelegate.onMethodEndTracked(state, invokedObject, originalClassName, originalMethodName, methodParams, null, returnValue, transformationId);
    }

    /**
     * Both flags are true, so method end is delivered along with the return value, which is
     * forwarded to the delegate.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * Names are resolved at method begin, where the method parameters that initPayLoad needs are
     * requested through needsMethodParams; identification at method end is off.
     */
    @Override
    protected boolean identifyOnMethodBegin() {
        return true;
    }

    @Override
    protected boolean identifyOnMethodEnd() {
        return false;
    }

    @Override
    protected boolean needsMethodParams() {
        return true;
    }

    @Override
    protected String getNameForIdentifiedTransaction(Object invokedObject, String originalClassName, String originalMethodName, Object[] methodParams, Object returnValue, int transformationId, String entryPointType, IMatchPointRule matchPointRule, String initialName, boolean onMethodBegin, IMatchPointPayload matchPointPayload) {
        // The payload is rebuilt from the raw arguments rather than taken from the
        // matchPointPayload argument. It is null when the first argument is missing or null, and
        // that null still goes to the acceptor.
        IMatchPointPayload restPayload = initPayLoad(invokedObject, methodParams);
        IEntryPointDelegate entryPointDelegate = TransactionMonitoringService.getEntryPointDelegate(entryPointType);
        boolean checkBTexcludeRulesEarly = TransactionMonitoringService.checkBTexcludeRulesEarly();

        String name = transactionAcceptor.getNameFromPayload(restPayload, transformationId, txMonitor, entryPointDelegate, checkBTexcludeRulesEarly);
        // Fall back to the configured naming scheme when no name comes from the payload
        if (name == null) {
            // If the naming scheme also yields null, null is returned as the name.
            name = transactionAcceptor.getNameFromConfiguredNamingScheme(restPayload, null, entryPointDelegate, checkBTexcludeRulesEarly);
        }
        return name;
    }

    protected RestPayload getRestPayload() {
        IBTContext btContext = txMonitor.getBTContext();
        // The payload instance is cached in the BT context, so each call reinitialises the same
        // object for this thread's context.
        return (RestPayload) btContext.getCachedPayloadInstance(RestPayload.class);
    }

    protected IMatchPointPayload initPayLoad(Object invokedObject, Object[] methodParams) {
        RestPayload payload = null;
        // Same guard as GlassfishJerseyInterceptor.initPayLoad: no payload unless a first argument
        // is present.
        if (methodParams != null && methodParams.length >= 1 && methodParams[0] != null) {
            payload = getRestPayload();
            payload.init(invokedObject, methodParams);
        }
        return payload;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

}
