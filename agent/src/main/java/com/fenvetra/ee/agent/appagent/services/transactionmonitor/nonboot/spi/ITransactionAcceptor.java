/*
 * Declares operations that take an IMatchPointPayload with configuration and return a boolean
 * outcome, a ServiceEndPointADD or a name String, plus lookup of an AgentBusinessTransaction by
 * String id and checks on a BTInfo. No shared state or required call order is stated here, so any
 * sequencing belongs to the implementations.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

public interface ITransactionAcceptor
{

    /**
     * The two acceptAndIdentify methods have the same parameter list and both return boolean. The
     * final modifiers on interface parameters have no effect on callers or on implementing
     * classes, which may redeclare the parameters without final.
     */
    public boolean acceptAndIdentifyTransaction(final IMatchPointPayload payload,
            final int recursionLevel, IConfigHolder configHolder, OtelParams otelParams);

    public boolean acceptAndIdentifyPendingTransaction(final IMatchPointPayload payload,
            final int recursionLevel, IConfigHolder configHolder, OtelParams otelParams);

    /**
     * These are overloads: this one takes the GUID string and TraceContext separately, and the
     * other takes them bundled in ITransactionContinuationInfo, which exposes getRequestGuid and
     * getTraceContext.
     */
    public boolean processContinuingTransaction(
            final String continuationGUID, final TraceContext traceContext);

    public boolean processContinuingTransaction(
            ITransactionContinuationInfo continuationInfo);

    /**
     * Resolves by a String btId, whereas ITransactionMonitor.getBusinessTransaction looks a
     * transaction up by a Long id.
     */
    public AgentBusinessTransaction getOrCreateTransaction(String btId, DiscoveryNamingConfig namingConfig, boolean isRemovingTransientBt);

    /**
     * The request is typed Object, so this layer compiles without any servlet API types. The
     * caller passes in the ITransactionMonitor and contexts on each call rather than the acceptor
     * declaring its own.
     */
    public ServiceEndPointADD acceptAndIdentifyServiceEndPoint(
            IBTContext btContext, ICurrentTransactionContext txContext, Object httpReq, String httpUri, String httpQuery,
            final Object[] params, final int methodHashId, ITransactionMonitor txMonitor,
            IEntryPointDelegate entryPointDelegate, IMatchPointPayload matchPointPayload);

    /**
     * Unlike the boolean acceptors, this returns a String, takes no OtelParams, and adds the
     * defaultTransientBt flag.
     */
    public String acceptAndIdentifyTransientBT(IMatchPointPayload payload, int recursionLevel,
            IConfigHolder configHolder, boolean defaultTransientBt);

    /**
     * Both BTInfo checks return void, so any outcome can surface only through side effects or
     * exceptions.
     */
    void validatePendingBt(BTInfo btInfo);

    void filterPendingBt(BTInfo btInfo);

    /**
     * The isIdcResolution flag is the only input here that the payload, config and delegate do not
     * carry.
     */
    String getNameFromConfiguredNamingScheme(IMatchPointPayload payload, DiscoveryNamingConfig userConfig, IEntryPointDelegate entryPointDelegate, boolean isIdcResolution);

    /**
     * Expose the ServiceEndPoint Discovery delegate to other components.
     */
    IServiceEndpointDetector getServiceEndpointDelegate();
}
