/*
 * Exit-call state for one broker publish, holding the outgoing message and the transport object
 * and lazily computing the destination id, broker host and broker name that BrokerBackendResolver
 * asks for.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class BrokerExitCall extends CurrentExitCall
{

    private final Object message;
    private final Object brokerTransport;

    /**
     * Each getter stores its first non-null lookup result; a null result is not stored, so the
     * next call looks the value up again.
     */
    private String destinationId;
    private String brokerHost;
    private String brokerName;

    public BrokerExitCall(AFastTransactionExitPointInterceptor exitInterceptor,
            Object message, Object brokerTransport)
    {
        super(exitInterceptor);
        this.message = message;
        this.brokerTransport = brokerTransport;
    }

    String getDestinationId(IADLogger logger)
    {
        if (destinationId != null)
        {
            return destinationId;
        }
        destinationId = DispatcherMessageUtils.getDestinationId(logger, message);
        return destinationId;
    }

    String getBrokerHost(IADLogger logger)
    {
        if (brokerHost != null)
        {
            return brokerHost;
        }
        // BrokerTransport returns a placeholder string instead of null when reflection fails, so a
        // failed lookup is still cached.
        brokerHost = BrokerTransport.getBrokerHost(logger, brokerTransport);
        return brokerHost;
    }

    String getBrokerName(IADLogger logger)
    {
        if (brokerName != null)
        {
            return brokerName;
        }
        brokerName = BrokerTransport.getBrokerName(logger, brokerTransport);
        return brokerName;
    }
}
