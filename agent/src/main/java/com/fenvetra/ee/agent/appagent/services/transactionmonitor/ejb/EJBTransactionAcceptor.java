/*
 * Plugs EJB handling into the shared transaction acceptor. It reports the EJB business transaction
 * type and entry point label, and supplies a single EJBRuntimeMatcher for rule matching. It
 * decides whether an incoming EJB call continues an existing transaction by looking for an RMI
 * correlation header.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

public class EJBTransactionAcceptor extends ATransactionAcceptor {

    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.EJBTransactionAcceptor");
    /**
     * One matcher instance, which has no instance fields, is shared by every acceptor of this
     * class.
     */
    private static IMatchPointRuleMatcher ejbRuleMatcher = new EJBRuntimeMatcher();

    public EJBTransactionAcceptor(ITransactionMonitor transactionMonitor) {
        super(transactionMonitor);
    }


    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.EJB;
    }

    @Override
    protected String getTransactionEntryPointType() {
        return "EJB";
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return ejbRuleMatcher;
    }
    @Override
    protected boolean checkForContinuingTransaction(IMatchPointPayload payload, IBTContext btContext ,
            OtelParams otelParams) {
        if (logger.isTraceEnabled()) {
            logger.trace("checking for continuing ejb transaction");
        }

        // The header is taken from the RMI correlation holder, not from the payload or btContext.
        String transactionHeader = RMICorelationHolder.getRMICorelationHolder().getHeader();
        
        if(transactionHeader != null){
            if (logger.isDebugEnabled()) {
                logger.debug("EJB header read [" + transactionHeader + "]");
            }
            // A present header is handed to the base class to resume that transaction, with null
            // as the second argument, and its result becomes this method's result.
            return this.processContinuingTransaction(transactionHeader, null);
        }
        else{
            if (logger.isDebugEnabled()) {
                logger.debug("No EJB correlation header found ");
            }
            // Without a header, false tells the caller that no continuing transaction was found.
            return false;
        }
    }
}
