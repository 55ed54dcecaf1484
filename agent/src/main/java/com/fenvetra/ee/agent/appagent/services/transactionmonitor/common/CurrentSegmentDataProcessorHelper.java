/*
 * Builds the per-segment data handed on when a transaction segment finishes. It assembles the list
 * of request data gatherers from the transaction config and the current contexts, and caches that
 * list on the transaction context. It copies timing, thread, error and user-experience fields into
 * a CurrentSegmentData. It also writes a one-line summary that puts the snapshot policy or reason
 * in front of the threshold message. It keeps no per-call state: only injected collaborators and a
 * static table of display names for policies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.HTTPDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.SQLDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.WebServiceDataGatherer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.SOAPPayload;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance is shared, so every method works only on its arguments and the injected
 * collaborators, never on per-request fields.
 */
@Singleton
public class CurrentSegmentDataProcessorHelper
{
    /**
     * Keyed by each SnapshotPolicy's toString() so it can be looked up with the policy strings
     * stored on a Snapshot; filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> SNAPSHOT_POLICY_DISPLAY_NAME = new HashMap<String, String>();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CurrentSegmentDataProcessorHelper");

    private TransactionConfigChannel configurationChannel;
    private ThreadLocalManager tlm;
    private AnalyticsConfigState analyticsConfigState;
    
	private SensitiveDataScrubber scrubber;
	
	/**
	 * Any policy not listed here has no entry, so getDisplayNameForSnapshotPolicy returns null for
	 * it.
	 */
	static
    {
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.SLA_FAILURE.toString(), "SLA Failure");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.TIME_SAMPLING.toString(), "Time Scheduling");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.ERROR_SAMPLING.toString(), "Error");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.STALL_SAMPLING.toString(), "Stall");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.OCCURRENCE_SAMPLING.toString(), "Occurrence Scheduling");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.ON_DEMAND.toString(), "Manual Diagnostic Session");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.HOTSPOT.toString(), "Slow Request");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.HOTSPOT_LEARN.toString(), "Transaction Startup");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.APPLICATION_STARTUP.toString(), "Application Startup");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION.toString(), "Slow Diagnostic");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION.toString(), "Error Diagnostic");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION.toString(), "Policy Failure Diagnostic");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.DIAGNOSTIC_SESSION.toString(), "Diagnostic");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.INFLIGHT_SLOW_SESSION.toString(), "Inflight Slow");
        SNAPSHOT_POLICY_DISPLAY_NAME.put(SnapshotPolicy.CONTINUING.toString(), "Continuing");
        
    }

    /**
     * All four collaborators are supplied through injection and kept for the life of the
     * singleton.
     */
    @Inject
    public CurrentSegmentDataProcessorHelper(TransactionConfigChannel configChannel, ThreadLocalManager tlm, 
    		AnalyticsConfigState analyticsConfigState, SensitiveDataScrubber scrubber)
    {
        this.configurationChannel = configChannel;
        this.tlm = tlm;
        this.analyticsConfigState = analyticsConfigState; 
        this.scrubber = scrubber;
    }


    /**
     * Builds the gatherers in a fixed order: HTTP first, then SQL, then a web-service gatherer
     * when the owner payload is SOAP, then the context's custom gatherers. It returns an empty
     * list when there is no gatherer configuration, and null when anything throws.
     */
    public List<IRequestDataGatherer> createAndRunDataGatherers(ICurrentTransactionContext currentContext, 
            ICurrentRequestContext requestContext,
            IAnalyticsCollector analyticsCollector,
            AgentBusinessTransaction agentBT)
    {
        List<IRequestDataGatherer> segmentGathererList = new ArrayList<IRequestDataGatherer>();
        try
        {
            DataGathererConfiguration gathererConfig = configurationChannel.getDataGathererConfiguration();
            logger.debugParams("DataGathererConfiguration = {}", new Object[]{gathererConfig});

            if (gathererConfig != null)
            {
                // The gatherer set is narrowed to the data gatherers attached to this business
                // transaction; the SQL gatherer below ignores this and takes all SQL gatherers
                // from the configuration.
                DataGathererConfiguration.GathererList gathererList = gathererConfig.getGathererList(agentBT.getDataGatherers());
                // When there is no request context the empty HTTP gatherer is used instead, so the
                // list still holds an HTTP entry at its head.
                HTTPDataGatherer httpDataGatherer = HTTPDataGatherer.EMPTY_HTTP_GATHERER;
                if(requestContext != null)
                {
                	ServletRequest servletRequest = requestContext.getServletRequest();
					httpDataGatherer = new HTTPDataGatherer(analyticsConfigState,
                        analyticsCollector,
                        scrubber,
						currentContext,
						gathererList.getHttpGatherers(),
						servletRequest,
                        requestContext.getParamsForStrutsRequest()
                    );
                }
                segmentGathererList.add(httpDataGatherer);
                segmentGathererList.add(addSQLData(currentContext, gathererConfig));
                logger.debugParams("HttpDataGatherer = {}", new Object[]{httpDataGatherer});
                logger.debugParams("CurrentRequestContext = {}", new Object[]{requestContext});
                logger.debugParams("CurrentTransactionContext = {}", new Object[]{currentContext});
                
                if(currentContext != null)
                {
                	IMatchPointPayload payload = currentContext.getOwnerMatchPointPayload();
                    if(payload != null && payload instanceof SOAPPayload)
                    {
                    	SOAPPayload soapPayload = (SOAPPayload)payload;
                    	segmentGathererList.add(new WebServiceDataGatherer(soapPayload, scrubber));
                    }
                    
                    // Custom gatherers come last, after the built-in ones, in the order the
                    // context returns them.
                    addCustomDataGatherers(segmentGathererList, currentContext);
                }
            }
            return segmentGathererList;

        }
        catch (Throwable e)
        {
            // Throwable is caught so that gatherer setup never breaks the monitored request. The
            // null returned then reaches addDataGatherers, which stores it, so the next call for
            // the same context sees null and tries to build the list again.
            logger.warn("error adding data gatherer config...", e);
        }
        return null;
    }


    private void addCustomDataGatherers(List<IRequestDataGatherer> segmentGathererList, ICurrentTransactionContext currentContext)
    {
    	for (IRequestDataGatherer customDataGatherer : currentContext.getCustomDataGatherers()) {
    		segmentGathererList.add(customDataGatherer);
    	}		
	}

    /**
     * The gatherer list is built at most once per transaction context when it succeeds; later
     * segments of the same context reuse the cached list and pass it to the segment data.
     */
    private void addDataGatherers(ICurrentTransactionContext currentContext, ICurrentRequestContext requestContext,
            AgentBusinessTransaction agentBT, CurrentSegmentData csd)
    {
        List<IRequestDataGatherer> segmentGathererList = currentContext.getDataGatherers();  
        if (segmentGathererList==null) {
            // The analytics collector comes from the thread's business-transaction context, which
            // this call creates if it is missing.
            IAnalyticsCollector analyticsCollector = tlm.heavyDutyExtractOrCreateBTContext().getAnalyticsCollector();
        	segmentGathererList = createAndRunDataGatherers(currentContext,requestContext, analyticsCollector, agentBT);
        	currentContext.setDataGatherers(segmentGathererList);
        }
        csd.setDataGatherers(segmentGathererList);
        csd.setUserData(currentContext.getUserData());
    }
   
	/**
	 * Builds an HTTP gatherer from an API naming payload instead of a servlet request, with no
	 * Struts parameters. It returns null if the context, its transaction, the gatherer
	 * configuration or the selected gatherer list is missing.
	 */
	public HTTPDataGatherer createApiHttpDataGatherer(ICurrentTransactionContext currentContext, ApiHttpNamingContextPayload apiHttpNamingContextPayload)
    {
        IAnalyticsCollector analyticsCollector = tlm.heavyDutyExtractOrCreateBTContext().getAnalyticsCollector();
        DataGathererConfiguration gathererConfig = configurationChannel.getDataGathererConfiguration();

        if ((currentContext != null) && (currentContext.getTransaction() != null) && (gathererConfig != null)) {
            DataGathererConfiguration.GathererList gathererList = gathererConfig.getGathererList(currentContext.getTransaction().getDataGatherers());
            if (gathererList == null) {
                return null;
            }
            return new HTTPDataGatherer(
            		analyticsConfigState,
            		analyticsCollector,
            		scrubber,
        			currentContext,
        			gathererList.getHttpGatherers(),
            		apiHttpNamingContextPayload,
            		null
            );
        }
        return null;
    }


    /**
     * When snapshots are on, each non-null query map on the context is sent to the snapshot
     * service as SQL exit calls. The gatherer it returns always starts from an empty list.
     */
    private static SQLDataGatherer addSQLData(ICurrentTransactionContext currentContext,
                                                DataGathererConfiguration gathererConfig)
    {
        if (currentContext.isSnapshotEnabled())
        {
            Map<String, Map<String, SnapshotExitCall>>[] queriesArr = currentContext.getQueryMaps();
            
            // The array may hold null entries; they are skipped rather than sent to the snapshot
            // service.
            for(Map<String, Map<String, SnapshotExitCall>> queries:queriesArr)
            {
            	if(queries != null)
            	{
            		TransactionMonitoringService.getTransactionMonitor().getSnapshotService()
            				.addSQLExitCalls(currentContext, queries);
            	}
            }
        }

        return new SQLDataGatherer(AgentCollectionHelper.emptyList(), gathererConfig.getAllSQLGatherers());
    }

    /**
     * A query is dropped only when it is below both minimums. With a 10 ms minimum time and a
     * minimum count of 5, a 3 ms query run 2 times is dropped, but a 3 ms query run 7 times is
     * kept. Because the test is strict, a query exactly at a minimum is kept.
     */
    protected static boolean isQueryTooSmallToBother(ITransactionSnapshotService snapshotService, SnapshotExitCall query)
    {
        return (query.getTimeTakenInMillis() < snapshotService.getMinJdbcSummaryTime()) &&
               (query.getCount() < snapshotService.getMinJdbcSummaryCount());
    }

    /**
     * Gatherers are attached first, then timing, thread and error fields. If the request
     * experience is missing, it logs and returns early, leaving user experience and summary unset.
     */
    public CurrentSegmentData addToCurrentSegmentData(ICurrentTransactionContext currentContext, 
    		AgentBusinessTransaction agentBT,
    		ICurrentRequestContext currentRequestContext)
    {
        CurrentSegmentData csd = new CurrentSegmentData(agentBT,
            currentContext.getRequestGUID(), currentContext.getThresholdCompareResult());

        addDataGatherers(currentContext, currentRequestContext, agentBT, csd);

        csd.setAsync(currentContext.isAsync());
        csd.setCpuTimeTakenNanos(currentContext.getDataHandler().getResourceHandler().getCpuTimeTaken());
        csd.setLocalStartTime(currentContext.getStartTime());
        // The owner thread can be null; thread ID and name then stay unset on the segment data.
        Thread currentOwnerThread = AgentDelegateFactory.getAgentDelegate().getOwnerThread(currentContext);
        if (currentOwnerThread != null)
        {
            csd.setThreadID(String.valueOf(ThreadUtil.getThreadId(currentOwnerThread)));
            csd.setThreadName(ThreadUtil.getName(currentOwnerThread));
        }
        csd.setErrors(currentContext.getErrors());
        csd.setSnapshotEnabled(currentContext.isSnapshotEnabled());
        csd.setServiceEndPoints(currentContext.getServiceEndPointIds());

        if (currentContext.getRequestExperience() == null)
        {
            // The new Throwable only captures the current stack trace in the log entry; nothing is
            // thrown.
            logger.error("Request user experience is not set for CTC :" + currentContext + ", CSD :" + csd, new Throwable());
            return csd;
        }
        csd.setUserExperience(currentContext.getRequestExperience());

        // A stall message overrides whatever user experience the context reported.
        if (currentContext.getStallEventMsg() != null)
        {
            csd.setUserExperience(RequestUserExperience.STALL);
        }

        // generateCSDSummary reads the threshold result without a null check, so this guard is its
        // precondition.
        if (currentContext.getThresholdCompareResult() != null)
        {
            csd.setSummary(generateCSDSummary(currentContext));
        }

        return csd;
    }

    /**
     * A policy qualifies if its string contains "diagnostic" in any letter case, or if it equals
     * the occurrence or time sampling policy. All other policies are shown by display name instead
     * of reason.
     */
    private boolean shouldAppendSnapshotReason(String snapshotPolicy)
    {
        return snapshotPolicy.toLowerCase().contains("diagnostic") ||
                snapshotPolicy.equals(SnapshotPolicy.OCCURRENCE_SAMPLING.toString()) ||
                snapshotPolicy.equals(SnapshotPolicy.TIME_SAMPLING.toString());
    }

    /**
     * For a reason-style policy with reason R and threshold message M the summary is "R. M". For
     * another mapped policy it is "[<display name>] M", for example "[Slow Request] M" for
     * HOTSPOT. With no snapshot, or an inflight-slow snapshot, it is just M.
     */
    private String generateCSDSummary(ICurrentTransactionContext currentContext)
    {
        StringBuilder sb = new StringBuilder();
        Snapshot snapshot = currentContext.getSnapshot();
        if (snapshot != null && !snapshot.getPolicy().equals(SnapshotPolicy.INFLIGHT_SLOW_SESSION.toString()))
        {
            if (shouldAppendSnapshotReason(snapshot.getPolicy())) 
            {
                sb.append(snapshot.getReason()).append(". ");
            }
            else
            {
                sb.append("[").append(getDisplayNameForSnapshotPolicy(snapshot.getPolicy())).append("] ");
            }

        }
        sb.append(currentContext.getThresholdCompareResult().getMessage());

        return sb.toString();
    }

    /**
     * Returns null for any policy string that is not in the table.
     */
    public static String getDisplayNameForSnapshotPolicy(String policy)
    {
        return SNAPSHOT_POLICY_DISPLAY_NAME.get(policy);
    }

}
