/*
 * Declares a mutable carrier of continuation data: the request GUID, the ComponentLink caller
 * chain, the snapshot and dev-mode flags, the BT id, the trace context and async settings. Most
 * values come in getter and setter pairs. The async configs are set-only, while the
 * disable-downstream flag, the OTel span and the snapshot sequence strings can only be read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.List;
import java.util.Set;

public interface ITransactionContinuationInfo
{
    String getRequestGuid();

    void setRequestGuid(final String requestGuid);

    List<ComponentLink> getCallerChain();

    void setCallerChain(final List<ComponentLink> callerChain);

    boolean isSnapshotEnabled();

    void setSnapshotEnabled(final boolean snapshotEnabled);

    boolean isDevModeEnabled();

    void setDevModeEnabled(final boolean devModeEnabled);

    void markForMultipleUse();

    String getPrimarySnapshotSequenceString();

    /**
     * This has no setter, and the declaration leaves open whether consecutive calls return the
     * same String.
     */
    String generateChildSegmentSnapshotSequenceString();

    /**
     * The timestamp is carried as a String, while the BT id below is a long.
     */
    String getSkewAdjustedOriginTimeStamp();

    void setSkewAdjustedOriginTimeStamp(String skewAdjustedOriginTimeStamp);

    long getBtID();

    void setBtID(long btID);

    boolean isDisableDownStreamTxDetection();

    boolean isDoNotResolve();

    void setDoNotResolve(final boolean doNotResolve);

    void setAsyncTransactionConfigs(Set<AsyncTransactionConfig> asyncTransactionConfigs);

    /**
     * The counter is held as an IAgentAtomicInteger object rather than a primitive int, and the
     * setter replaces the whole instance.
     */
    IAgentAtomicInteger getAsyncSegmentCounter();

    void setAsyncSegmentCounter(IAgentAtomicInteger asyncSegmentCounter);

    void setFromDispatchHandOff(boolean fromDispatchHandOff);

    boolean isFromDispatchHandOff();

    TraceContext getTraceContext();

    void setTraceContext(TraceContext traceContext);

    OtelSpan getOtelSpan();
}
