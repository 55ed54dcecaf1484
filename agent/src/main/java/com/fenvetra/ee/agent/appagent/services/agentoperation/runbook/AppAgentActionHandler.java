/*
 * Ties runbook action handlers to the app agent. Subclasses supply the logger, and error messages
 * go to it. Application events are handed to the transaction monitor's event service. Timestamps
 * are the current clock time adjusted for controller time skew. The transaction monitor is looked
 * up on every call rather than held, so it must be available whenever these methods run.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.runbook.ActionHandler;
import com.fenvetra.ee.agent.runbook.IActionResponder;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;

public abstract class AppAgentActionHandler extends ActionHandler
{
   public AppAgentActionHandler(IActionResponder responder)
   {
      super(responder);
   }

   protected abstract IADLogger getLogger();

   @Override
   protected void logErrorMessage(String errorMessage)
   {
      getLogger().error(errorMessage);
   }

   @Override
   protected void addApplicationEvent(AgentEventData toAdd)
   {
      TransactionMonitor tm = TransactionMonitoringService.getTransactionMonitor();
      tm.getEventService().addApplicationEvent(toAdd);
   }

   @Override
   protected long getTimestamp()
   {
      TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
      ControllerTimeSkewSnapshot timeSkewSnapshot =
         txMonitor.getConfigChannel().getSkewHandler().getTimeSkewSnapshot();
      // The raw clock reading passes through the current skew snapshot, so the returned value can
      // differ from ClockUtils.getCurrentTime().
      return timeSkewSnapshot.adjustForSkew(ClockUtils.getCurrentTime());
   }
}
