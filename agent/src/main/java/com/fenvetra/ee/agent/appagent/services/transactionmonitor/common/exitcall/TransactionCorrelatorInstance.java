/*
 * Forwards each correlation request to the static methods of TransactionCorrelator, so code that
 * depends on the ITransactionCorrelator interface gets the static behaviour through an object. The
 * class holds no state. The header methods take the exit type, subtype, component ID and exit
 * component from the context's current exit call, and the counter from the context. The monitor
 * and its configuration channel come from the global TransactionMonitoringService rather than from
 * injection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

/**
 * Instance wrapper around the static TransactionCorrelator methods
 * so that they can be used behind dependency injection.
 */
@Deprecated
public class TransactionCorrelatorInstance implements ITransactionCorrelator {
    
    @Override
    public String getCorrelationHeader(ICurrentTransactionContext ctc) {
        // Defaults doNotResolve to false, so the backend is resolved unless a caller asks
        // otherwise.
        return getCorrelationHeader(ctc, false);
    }
    
    @Override
    public String getCorrelationHeader(ICurrentTransactionContext ctc, boolean doNotResolve) {
        // A null context has no exit call to describe, so the header that disables downstream
        // correlation is returned instead of dereferencing it.
        if (ctc == null)
            return getDisablingCorrelationHeader();
        
        // The context must have a current exit call, because its getters are called on it
        // directly.
        return TransactionCorrelator.getCorrelationHeader(ctc, 
                ctc.getCurrentExitCall().getExitType(), 
                ctc.getCurrentExitCall().getExitSubtype(),
                ctc.getCurrentExitCall().getComponentID(),
                ctc.getCorrelatedExitCallCounter(),
                false, 
                doNotResolve, 
                ctc.getCurrentExitCall().getExitComponent(),
                false, 
                TransactionMonitoringService.getTransactionMonitor(), 
                TransactionMonitoringService.getTransactionMonitor().getConfigChannel());
    }
    
    
    /**
     * This overload is not part of the interface contract. It passes every argument through
     * unchanged and lets CorrelationHeaderOverSizedException reach the caller, whereas
     * TxCorrelator catches it and substitutes the disabling header.
     */
    public String getCorrelationHeader(ICurrentTransactionContext context, TransactionExitPointType exitType, String exitSubtype, String backendComponentID, int exitCallCounter, boolean skipDupChains, boolean doNotResolveBackend, AExitComponent exitComponent, IConfigurationChannel configChannel, String componentIDString, CorrelationEntryHeaderType headerType, boolean forceAsync, List<ComponentLink> callerChain) throws CorrelationHeaderOverSizedException {
        return TransactionCorrelator._getCorrelationHeader(context, exitType, exitSubtype, backendComponentID, exitCallCounter, skipDupChains, doNotResolveBackend, exitComponent, configChannel, componentIDString, headerType, forceAsync, callerChain);
    }
    
    
    @Override
    public String getDisablingCorrelationHeader() {
        return TransactionCorrelator.getDisablingCorrelationHeader();
    }
    
    @Override
    public boolean isCallerChainTooLong(List<ComponentLink> componentLinks) {
        return TransactionCorrelator.isCallerChainTooLong(componentLinks);
    }

    @Override
    public ICurrentTransactionContext generateContinuingTransactionContext(String correlationHeader, boolean disableMalformedHeader) {
        // The disableMalformedHeader flag is passed straight through; how a malformed header is
        // treated is decided by TransactionCorrelator.
        return TransactionCorrelator.generateContinuingTransactionContext(correlationHeader, disableMalformedHeader);
    }
}
