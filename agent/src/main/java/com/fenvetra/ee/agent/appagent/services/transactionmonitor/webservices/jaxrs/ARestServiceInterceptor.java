/*
 * Shared base for JAX-RS entry-point interceptors. It reports the WEB_SERVICE entry-point type,
 * hands the injected JaxRsTransactionAcceptor to the base class for transaction decisions, and
 * leaves payload creation to subclasses through getRestPayload. When a snapshot is taken, it
 * registers a display name for the intercepted class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;
import com.fenvetra.ee.controller.api.constants.CallType;

public abstract class ARestServiceInterceptor extends ATransactionEntryPointInterceptor {
    public static final String REST_SERVICE_DESC = "REST Service - ";
    private final JaxRsTransactionAcceptor transactionAcceptor;

    public ARestServiceInterceptor(ATEPConstructorArgs args, JaxRsTransactionAcceptor jaxRsTransactionAcceptor) {
        super(args);
        transactionAcceptor = jaxRsTransactionAcceptor;
    }

    @Override
    public String getEntryPointType() {
        return "WEB_SERVICE";
    }

    /**
     * Subclasses decide where the payload instance comes from; GlassfishJerseyInterceptor reuses
     * one cached in the current BT context.
     */
    protected abstract RestPayload getRestPayload();

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String originalClassName, IMatchPointPayload matchPointPayload) {
        ITransactionSnapshotService snapshotService = TransactionMonitoringService.getTransactionMonitor().getSnapshotService();
        // The display name is the prefix plus the class name, e.g. "app.OrderResource" maps to
        // "REST Service - app.OrderResource"; the btContext and payload arguments are not used.
        snapshotService.addClassMapping(originalClassName, CallType.WEB_SERVICE, REST_SERVICE_DESC + originalClassName);
    }

    @Override
    public ITransactionAcceptor getTransactionAcceptor() {
        return transactionAcceptor;
    }
}
