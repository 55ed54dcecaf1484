/*
 * Decides for each request whether automatic header or footer injection may happen, and supplies
 * the text for them, using the global EUM configuration and the current transaction's end-user
 * data context. Both doInject checks first require EUM enabled, automatic mode and the agent
 * enabled. The footer depends on the header: it is allowed only after a header is recorded and
 * before any footer. filterStart and filterEnd forward the container filter boundaries to the same
 * context. getHeader and getFooter check only isEnabled, not automatic mode.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.appdynamics.apm.appagent.api.IEndUserMonitoringDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class EndUserMonitoringDelegateInternal implements IEndUserMonitoringDelegate {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.EUMDelegate");

    /**
     * When the global gates pass, the context must have automatic injection on, no header yet, and
     * be inside a client request. For example, a second call after a header was recorded returns
     * false.
     */
    @Override
    public boolean doInjectHeader() {
        if (AgentEUMConfiguration.getInstance().isEnabled() && AgentEUMConfiguration.getInstance().isAutomatic() && TransactionMonitoringService.getTransactionMonitor().getConfigChannel().isAgentEnabled()) {
            IEndUserDataContext eumContext = TransactionMonitoringService.getTransactionMonitor().getEUMContext();

            if (eumContext.isAutomaticInjectionEnabled() && !eumContext.hasInjectedHeader() && eumContext.isInClientRequest()) {
                if (logger.isDebugEnabled())
                    logger.debug((new StringBuilder()).append("Injected eum header ").toString());
                return true;
            } else {
                // Only the header path reports a refused hook to the context; the footer path
                // below does not.
                eumContext.notifyFoundHookForAutomaticHeaderInjection();
                if (logger.isDebugEnabled())
                    logger.debug((new StringBuilder()).append("Did not inject EUM header: eum enabled:  eumContext.isEnabled = ").append(eumContext.isAutomaticInjectionEnabled()).append(" !jsInjected = ").append(!eumContext.hasInjectedHeader()).append(" inFilterContext = ").append(eumContext.isInClientRequest()).toString());
                return false;
            }
        } else {
            return false;
        }
    }

    public void filterStart() {
        TransactionMonitoringService.getTransactionMonitor().getEUMContext().notifyFilterStart();
    }

    public void filterEnd() {
        TransactionMonitoringService.getTransactionMonitor().getEUMContext().notifyFilterEnd();
    }

    /**
     * Requires a header already recorded, no footer yet, and a client request. Failing any of
     * these, or the global gates, returns false without notifying the context.
     */
    @Override
    public boolean doInjectFooter() {
        if (AgentEUMConfiguration.getInstance().isEnabled() && AgentEUMConfiguration.getInstance().isAutomatic() && TransactionMonitoringService.getTransactionMonitor().getConfigChannel().isAgentEnabled()) {
            IEndUserDataContext eumContext = TransactionMonitoringService.getTransactionMonitor().getEUMContext();

            if (eumContext.isAutomaticInjectionEnabled() && eumContext.hasInjectedHeader() && !eumContext.hasInjectedFooter() && eumContext.isInClientRequest()) {
                if (logger.isDebugEnabled())
                    logger.debug((new StringBuilder()).append("Injected eum footer ").toString());
                return true;
            } else {
                if (logger.isDebugEnabled())
                    logger.debug((new StringBuilder()).append("Did not inject eum footer:").append("eumContext.enabled: ").append(eumContext.isAutomaticInjectionEnabled()).append("jsInjected = ").append(eumContext.hasInjectedHeader()).append("!isFooterInjected = ").append(!eumContext.hasInjectedFooter()).append("inFilterContext = ").append(eumContext.isInClientRequest()).toString());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True only while the context reports being inside a client request; no configuration is
     * checked.
     */
    public boolean isValidTransaction() {
        return TransactionMonitoringService.getTransactionMonitor().getEUMContext().isInClientRequest();
    }

    public String getHeader() {
        if (!AgentEUMConfiguration.getInstance().isEnabled()) {
            if (logger.isDebugEnabled())
                logger.debug("getHeader called. EUM is disabled. return blank.");
            return "";
        } else {
            String result = TransactionMonitoringService.getTransactionMonitor().getEUMContext().generateHeader();
            if (logger.isDebugEnabled())
                logger.debug((new StringBuilder()).append("getHeader called: ").append(result).toString());
            return result;
        }
    }

    /**
     * The context is notified before the footer text is generated into the builder. The result is
     * built only when EUM is enabled, and getHeader follows the same check.
     */
    public String getFooter() {
        if (!AgentEUMConfiguration.getInstance().isEnabled()) {
            if (logger.isDebugEnabled())
                logger.debug("getFooter called. EUM is disabled. return blank.");
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            IEndUserDataContext eumContext = TransactionMonitoringService.getTransactionMonitor().getEUMContext();
            eumContext.notifyAboutToInjectFooter();
            eumContext.generateFooter(builder);
            if (logger.isDebugEnabled())
                logger.debug((new StringBuilder()).append("getFooter called: ").append(builder.toString()).toString());
            return builder.toString();
        }
    }
}
