/*
 * Intercepts entry into an instrumented BPM system task method so the POJO entry-point framework
 * can start a business transaction for it. Each call takes the payload cached on the BT context,
 * seeds it with the method's arguments and leaves resolution of task, BPD and project values to
 * the payload's lazy getters. Transactions go to the system-task acceptor, and detection follows
 * the enabled flag of the BT naming configuration, which a naming value of none turns off. Custom
 * snapshot and analytics data is added only while the data collector configuration is not
 * disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo;

import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmDataCollectorConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Customer POJO entry points interceptor  - captures execution entering the instrumented component of BPM system task.
 */
@Singleton
public class IbmBpmSystemTaskEntryInterceptor extends APOJOEntryPointInterceptor {
    private static final String INTERCEPTOR = "IbmBpmSystemTaskEntryInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.ibmbpm.pojo." + INTERCEPTOR;
    /**
     * The id is the ordinal of this interceptor's constant in the registry enum, so reordering
     * that enum changes the value returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.IbmBpmSystemTaskEntryInterceptor.ordinal();

    private final IbmBpmUtils ibmBpmUtils;
    private final IbmBpmSystemTaskTxnAcceptor ibmBpmSystemTaskTxnAcceptor;
    private final IbmBpmSystemTaskBTNamingConfiguration ibmBpmSystemTaskBTNamingConfiguration;
    private final IbmBpmDataCollectorConfiguration ibmBpmDataCollectorConfiguration;
    private final Set<DataScope> dataScopes;


    @Inject
    public IbmBpmSystemTaskEntryInterceptor(IbmBpmSystemTaskTxnAcceptor txnAcceptor,
                                            IbmBpmSystemTaskBTNamingConfiguration btNamingConfiguration,
                                            IbmBpmDataCollectorConfiguration dataCollectorConfiguration,
                                            IbmBpmUtils ibmBpmUtils) {
        this.ibmBpmUtils = ibmBpmUtils;
        this.ibmBpmSystemTaskTxnAcceptor = txnAcceptor;
        this.ibmBpmSystemTaskBTNamingConfiguration = btNamingConfiguration;
        this.ibmBpmDataCollectorConfiguration = dataCollectorConfiguration;
        // Read once at construction; every later call reuses whatever set getDataScopes returned
        // at injection time.
        dataScopes = ibmBpmDataCollectorConfiguration.getDataScopes();
    }

    @Override
    protected IMatchPointPayload initPayLoad(final IBTContext btContext, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, int transformationId) {
        // The cast relies on the context returning an IbmBpmSystemTaskPayload for this class key;
        // init stores only the utils and the first argument, from which the task is resolved later
        // on demand.
        IbmBpmSystemTaskPayload payload = (IbmBpmSystemTaskPayload) btContext.getCachedPayloadInstance(IbmBpmSystemTaskPayload.class);
        return payload.init(ibmBpmUtils, paramValues);
    }

    @Override
    protected void addCustomDataForSnapshotAndAnalytics(IBTContext btContext, IMatchPointPayload payload, boolean snapshotEnabled) {
        // Skipping this branch also means the payload's lazy lookups are never triggered for
        // custom data.
        if (!ibmBpmDataCollectorConfiguration.isDisabled()) {
            IbmBpmSystemTaskPayload ibmBpmPayload = (IbmBpmSystemTaskPayload) payload;
            ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
            ibmBpmUtils.addBasicIbmBpmData(ctc, dataScopes, ibmBpmPayload, snapshotEnabled);
        }
    }

    /**
     * Disabling entry interceptor disables BT creation for BPM system tasks
     * @return <code>boolean</code> representing value of "enabled" property of <code>IbmBpmSystemTaskBTNamingConfiguration</code>
     */
    @Override
    protected boolean isTransactionDetectionEnabled() {
        // Reads the volatile flag on each call, so a change to the naming property applies to the
        // next intercepted entry without re-creating this interceptor.
        return ibmBpmSystemTaskBTNamingConfiguration.isEnabled();
    }

    @Override
    public ITransactionAcceptor getTransactionAcceptor() {
        return ibmBpmSystemTaskTxnAcceptor;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    public String getLoggerName() {
        // Shares the com.fenvetra.tm.ibmbpm prefix used by the naming configuration's logger.
        return "com.fenvetra.tm.ibmbpm." + INTERCEPTOR;
    }
}
