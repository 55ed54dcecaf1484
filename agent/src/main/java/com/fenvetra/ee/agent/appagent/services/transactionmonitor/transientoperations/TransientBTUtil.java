/*
 * Reports one occurrence of a transient business transaction from the request thread.
 * reportTransientBT first marks the current BT context as inside a transient BT and looks up
 * whether the BT name and entry point already have a registered transaction id. For servlet
 * requests only, it then sends either a URL data item or a full request snapshot to the discovery
 * operations handler. Whatever the branch, it finishes by reporting the transient BT itself, so
 * the handler sees the BT name on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.HTTPDataGathererUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTSnapshot;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTSnapshotConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTURLConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTURLDataItem;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.HashMap;
import java.util.Map;

public class TransientBTUtil {

    /**
     * Precondition: when isServletRequest is true, matchPointPayload must be a ServletRequest,
     * because it is cast without a check.
     */
    public static void reportTransientBT(String transientBTName, IADLogger logger, String entryPointType, boolean isServletRequest, IMatchPointPayload matchPointPayload, ITransactionMonitor transactionMonitor, IAgentProperties agentProperties, ITransientBTDiscoveryOperationsHandler transientBTDiscoveryOperationsHandler) {
        IBTContext btContext = transactionMonitor.getBTContext();
        // Set before any reporting, so the context is marked even if a later report call throws.
        btContext.setInsideTransientBT(true);
        btContext.setTransientBTName(transientBTName);
        // A null result means no transaction is registered for this name and entry point. In that
        // case the URL item, the snapshot and the final report all carry 0 as the BT id.
        Long btID = transactionMonitor.getTransactionRegistry().findTransactionIDIfExists(transientBTName, entryPointType);
        TransientBTSnapshotConfig transientBTSnapshotConfig = transientBTDiscoveryOperationsHandler.getTransientBTSnapshotConfig();
        if (isServletRequest) {
            ServletRequest servletRequest = (ServletRequest) matchPointPayload;
            TransientBTURLConfig transientBTURLConfig = transientBTDiscoveryOperationsHandler.getTransientBTURLConfig();
            // URL capture takes precedence. When a URL config is present, no snapshot is taken for
            // this request, even if the snapshot config also matches.
            if (null != transientBTURLConfig) {
                TransientBTURLDataItem urlDataItem = new TransientBTURLDataItem();
                urlDataItem.setNodeId(TransactionMonitoringService.getNodeID());
                urlDataItem.setUrl(servletRequest.getUrl());
                urlDataItem.setBtId(null != btID ? btID : 0);
                urlDataItem.setTimestamp(ClockUtils.getCurrentTime());
                urlDataItem.setTransientSessionId(transientBTURLConfig.getTransientSessionId());
                urlDataItem.setTransientSessionOpId(transientBTURLConfig.getTransientSessionOpId());
                transientBTDiscoveryOperationsHandler.reportTransientBTURLData(urlDataItem);
            } else if (null != transientBTSnapshotConfig && entryPointType.equals(transientBTSnapshotConfig.getEntryPointType())
                    && transientBTSnapshotConfig.getBtName().equals(transientBTName)) {
                // Reached only when there is no URL config and both the entry point type and the
                // BT name equal the snapshot config's values. entryPointType and the config's BT
                // name must be non-null here, or equals throws.
                TransientBTSnapshot transientBTSnapshotData = new TransientBTSnapshot();
                transientBTSnapshotData.setBtName(transientBTName);
                transientBTSnapshotData.setBtID(null != btID ? btID : 0);
                transientBTSnapshotData.setHost(servletRequest.getHost());
                transientBTSnapshotData.setUrl(servletRequest.getUrl());
                //gather http params
                Map<String, String> httpParams = new HashMap<>();
                // Parameters, cookies and headers each go into their own fresh map, so the three
                // sets stay separate in the snapshot.
                HTTPDataGathererUtil.gatherAllHTTPParameters(httpParams, null, servletRequest, agentProperties, logger);
                transientBTSnapshotData.setHttpParams(httpParams);
                //gather cookies
                Map<String, String> cookies = new HashMap<>();
                HTTPDataGathererUtil.gatherAllCookies(cookies, servletRequest, logger);
                transientBTSnapshotData.setCookies(cookies);
                //gather http headers
                Map<String, String> httpHeaders = new HashMap<>();
                HTTPDataGathererUtil.gatherAllHeadersWithPrefix(httpHeaders, servletRequest, "", logger);
                transientBTSnapshotData.setHttpHeaders(httpHeaders);

                transientBTSnapshotData.setNodeID(TransactionMonitoringService.getNodeID());
                transientBTSnapshotData.setTimestamp(ClockUtils.getCurrentTime());
                // The config's discovery operation id ties this snapshot to the operation that
                // requested it.
                transientBTSnapshotData.setOpID(transientBTSnapshotConfig.getDiscoveryOperationID());
                transientBTDiscoveryOperationsHandler.reportTransientBTSnapshot(transientBTSnapshotData);
            }

        }
        // Runs for servlet and non-servlet requests alike, after any URL or snapshot report.
        transientBTDiscoveryOperationsHandler.reportTransientBT(transientBTName, entryPointType, null != btID ? btID : 0);

    }
}
