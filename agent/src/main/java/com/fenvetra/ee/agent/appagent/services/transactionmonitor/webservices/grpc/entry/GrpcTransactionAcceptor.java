/*
 * Names entry-point business transactions for gRPC calls. The constructor hands the transaction
 * monitor to the shared web-service acceptor base class. Both naming overloads produce the same
 * service/operation name from the payload and ignore any configured naming scheme.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceTransactionAcceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class GrpcTransactionAcceptor extends WebServiceTransactionAcceptor {
    @Inject
    GrpcTransactionAcceptor(
            TransactionMonitoringService transactionMonitoringService
    ) {
        // pass to general base class for web "SOAP"-ish services.
        super(
                transactionMonitoringService.getTransactionMonitorInstance()
        );
    }

    /**
     * matchPointPayload must be a SOAPPayload or the casts throw, and txDef is not read. A payload
     * with service pkg.Greeter and operation SayHello yields pkg.Greeter/SayHello.
     */
    @Override
    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload, IConfigHolder txDef) {
        return ((SOAPPayload) matchPointPayload).getWebServiceName()
                + "/"
                + ((SOAPPayload) matchPointPayload).getOperationName();
    }

    @Override
    public String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload, DiscoveryNamingConfig namingConfig, IEntryPointDelegate entryPointDelegate, boolean wasExcluded) {
        // The naming config, delegate and exclusion flag are ignored. Passing a null config holder
        // causes no failure because the other overload never reads it.
        return this.getNameFromConfiguredNamingScheme(matchPointPayload, (IConfigHolder)null);
    }
}
