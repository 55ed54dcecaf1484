/*
 * Captures and reports a call graph for an exit point while a transient operations session is
 * active. The one static method asks the handler whether a session is running and whether the
 * exit-point reporting limit is reached. If reporting is allowed, the call graph generator builds
 * the graph and reports it as a snapshot. The same graph is then tagged with name-value pairs and
 * handed back to the handler for reporting under ExitPointStackReporter. No state is kept between
 * calls; everything lives in the handler and generator passed in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.BasicCallGraphGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler.ExitPointStackReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.uuid.UUIDUtils;

import java.util.ArrayList;
import java.util.List;

public class UninstrumentedCodeUtils {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.bt.UninstrumentedCodeUtils");

    /**
     * Does nothing when no transient session is active, and only logs at trace level once the
     * limit is reached. The noBTSepActive flag is inverted: the BT-OR-SEP-ACTIVE pair is added
     * only when it is false.
     */
    public static void reportTransientStackTraceIfEnabled(boolean noBTSepActive,
                                                        TransientBTDiscoveryOperationsHandler transientBTOpHandler,
                                                        BasicCallGraphGenerator callGraphGenerator, String exitPointName,
                                                        TransactionExitPointType exitPointType) {
        if (transientBTOpHandler.isTransientOperationsSessionActive()) {
            CallGraph callGraph;
            if (!transientBTOpHandler.isExitPointReportingLimitReached()) {
                callGraph = callGraphGenerator.getCallGraph(
                        exitPointName, exitPointType);
                // The generator reports the snapshot first; the same callGraph object is then
                // tagged below and reported a second time through the handler.
                callGraphGenerator.reportSnapshot(callGraph);
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                if (!noBTSepActive) {
                    nvps.add(new NameValuePair("BT-OR-SEP-ACTIVE", "true"));
                }
                // Each report gets the current clock time and a fresh random GUID, so two reports
                // for the same exit point remain separate entries.
                nvps.add(new NameValuePair("SAMPLE_TIMESTAMP",
                        Long.valueOf(ClockUtils.getCurrentTime())));
                nvps.add(new NameValuePair("GUID",
                        UUIDUtils.getRandomUUID()));
                // The array keeps insertion order: BT-OR-SEP-ACTIVE first when present, then
                // SAMPLE_TIMESTAMP, then GUID, giving either two or three entries.
                callGraph.setNameValuePair(nvps.toArray(new NameValuePair[]{}));
                logger.trace("Reporting Uninstrumented Stack Trace.");
                transientBTOpHandler.reportObject(callGraph,
                        ExitPointStackReporter.class);
            }
            else {
                logger.trace("Not reporting stack trace because reporting limit is reached.");
            }
        }
    }

}
