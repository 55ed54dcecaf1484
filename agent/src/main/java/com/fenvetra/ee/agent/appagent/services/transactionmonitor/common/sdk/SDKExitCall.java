/*
 * Holds what an SDK plugin exit needs alongside the base exit call: the transformation id, the
 * user context, a flag for resolving the host at begin, and the plugin. When a snapshot exit call
 * is supplied, ending the call writes this call's elapsed time into that snapshot record.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.ASDKPlugin;
import com.appdynamics.instrumentation.sdk.contexts.ISDKUserContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public class SDKExitCall extends CurrentExitCall {

    private final int transformationId;
    private final ISDKUserContext context;
    private final boolean resolveHostOnBegin;
    private final SnapshotExitCall originalSEC;

    private ASDKPlugin exit;

    /**
     * This form takes no start times and no snapshot record, so ending a call built this way
     * updates nothing beyond the base class.
     */
    protected SDKExitCall(AFastTransactionExitPointInterceptor interceptor, int id, SDKUserContext context, boolean resolveHostOnBegin, ASDKPlugin exit) {
        super(interceptor);
        transformationId = id;
        this.context = context;
        this.resolveHostOnBegin = resolveHostOnBegin;
        this.exit = exit;
        this.originalSEC = null;
    }

    /**
     * Start times go to the base class; originalSEC may be null, in which case endExitCall skips
     * the snapshot update.
     */
    public SDKExitCall(AFastTransactionExitPointInterceptor exitInterceptor, long startTimeInMS, long startTimeInNS, int transformationId, SDKUserContext context, boolean resolveHostOnBegin, ASDKPlugin exit, SnapshotExitCall originalSEC) {
        super(exitInterceptor, startTimeInMS, startTimeInNS);
        this.transformationId = transformationId;
        this.context = context;
        this.resolveHostOnBegin = resolveHostOnBegin;
        this.exit = exit;
        this.originalSEC = originalSEC;
    }

    public int getTransformationId() {
        return transformationId;
    }

    public ISDKUserContext getContext() {
        return context;
    }

    public boolean isResolveHostOnBegin() {
        return resolveHostOnBegin;
    }

    public ASDKPlugin getSDKPlugin() {
        return exit;
    }

    @Override
    public void endExitCall() {
        // The base end runs before the elapsed time is read and copied.
        super.endExitCall();

        // Set the total time for the SnapshotExitCall.
        if (originalSEC != null) {
            // The snapshot record's duration is taken from this exit call's elapsed time, so it
            // matches the time the call itself measured.
            originalSEC.setTimeTakenInMillis(getElapsedTime());
        }

    }
}
