/*
 * Static factory that builds a SpyMaster from the tag, logger, workspace, the four spies and the
 * sink writer task list. It returns the result typed as IAnalyticsCollector, so callers depend
 * only on the interface.
 */
package com.fenvetra.ee.service.analytics;

import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.collector.HeaderFooterSpy;
import com.fenvetra.ee.service.analytics.collector.ServletSpy;
import com.fenvetra.ee.service.analytics.collector.SpyMaster;
import com.fenvetra.ee.service.analytics.collector.TransactionSpy;
import com.fenvetra.ee.service.analytics.collector.UserDataSpy;
import com.fenvetra.ee.service.analytics.workspace.Workspace;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.List;

public class AnalyticsHelper {
  public static IAnalyticsCollector createSpyMaster(Object tag, IADLogger logger, Workspace workspace,
      HeaderFooterSpy headerFooterSpy, TransactionSpy txnSpy, UserDataSpy userDataSpy,
      ServletSpy servletSpy, List<IAgentScheduledFuture> sinkWriterTasks) {
    // Arguments are forwarded in the order they arrive, and every call creates a new instance with
    // nothing cached.
    return new SpyMaster(tag, logger, workspace, headerFooterSpy, txnSpy, userDataSpy, servletSpy, sinkWriterTasks);
  }
}
