/*
 * Static helpers that find or register business transactions for entry points, build continuing
 * transaction contexts from an incoming correlation header or from an identification context, and
 * record exit calls for snapshots and backend statistics. beginExitCall and endExitCall share a
 * per-thread SnapshotExitCall. Begin stores it when snapshots are enabled and the exit-call limit
 * is not reached, setActivityNameForCurrentThread may rename it, and end fills in timing and
 * removes it, so begin and end must run on the same thread. Header values are comma-separated
 * lists whose positions line up, one entry per link in the caller chain. All monitor state is
 * reached through the static accessors of TransactionMonitoringService.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLinkHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.ClearableThreadLocalHelper;
import com.fenvetra.ee.agent.util.IClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.UnresolvedComponentUtil;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADImmutableObjectList;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper methods for starting and updating the transaction monitor.
 */
public final class TransactionMonitorHelper {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionMonitorHelper");
    /**
     * Event key shared by lastEventTimedOut and throwCappedInternalEvent, so limit events are
     * throttled under this one name.
     */
    public static final String BT_LIMIT_REACHED = "btLimitReached";
    /**
     * Holds the exit call opened by beginExitCall on this thread until endExitCall removes it.
     */
    private static final ClearableThreadLocal<SnapshotExitCall> threadSnapshotExitCall = new ClearableThreadLocal<SnapshotExitCall>();

    private TransactionMonitorHelper()
    {
    }

    public static void clearCachedState()
    {
    	// Try and clear the threadlocal map.
    	try {
			// Clears the thread-local for every thread at once; a reflection failure is only
			// logged, so callers carry on without it.
			threadSnapshotExitCall.unsafeClear();
		} catch (ReflectionException e) {
			// Ensure the message is not emitted if cached
			if (!e.isCached()) {
				logger.warn("Cannot clear thread snapshot exit call threadlocal map", e);
			}
		}
    }

    /**
     * Returns null when transaction detection is disabled for this entry point type; otherwise it
     * looks up or registers the transaction as in getOrCreateBusinessTransactionIfEnabled.
     */
    public static AgentBusinessTransaction getOrCreateBusinessTransaction(String name, String entryPointType) {
        if(!isTransactionDetectionEnabled(entryPointType)){
            
            if (logger.isDebugEnabled()) {
                logger.debug("Transaction will not be identified, as entry point of type [" + entryPointType + "]" + "  is turned off/discovery is off");
            }

            return null;
        }
        return getOrCreateBusinessTransactionIfEnabled(name, entryPointType);
    }

    /**
     * Checks only the entry type's disableEntryType switch, not isTransactionDetectionDisabled, so
     * it can still create transactions in cases where getOrCreateBusinessTransaction returns null.
     */
    public static AgentBusinessTransaction getOrCreateBusinessTransactionForAgentApi(String name, String entryPointType) {
        if(!isEntryTypeEnabled(entryPointType)){
            if (logger.isDebugEnabled()) {
                logger.debug("Transaction will not be identified, as entry point of type [" + entryPointType + "]" + "  is turned off");
            }
            return null;
        }
        return getOrCreateBusinessTransactionIfEnabled(name, entryPointType);
    }
    
 /**
  * An already registered transaction is returned as is. A new name returns null if the registry
  * limit is reached or the monitor excludes it; otherwise it is reported as a custom transaction
  * typed by the enum constant named by entryPointType and tagged with this agent's component ID.
  */
 private static AgentBusinessTransaction getOrCreateBusinessTransactionIfEnabled(String name, String entryPointType) {
		
        ITransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();        
        IBusinessTransactionRegistry btRegistry = transactionMonitor.getTransactionRegistry();
        
        AgentBusinessTransaction agentBT = btRegistry.getRegisteredTransaction(name, entryPointType, null );
        
        if(agentBT  == null){
           
           // The limit is checked before exclusion, so a new name arriving at the limit fires the
           // limit event even if it would have been excluded.
           if (btRegistry.isTransactionLimitReached()) {
                // we have crossed the maximum limit allowed to be reported by one agent. The transaction from here will no longer be identified by the agent
              throwTransactionLimitEvent(name);
                
              return null;
           }

           
           if(transactionMonitor.excludeBT(name,entryPointType)) {
              if (logger.isDebugEnabled()) {
                  logger.debug("excluding business transaction [" + name + "] for type[" + entryPointType + "]");  
              }
              
              return null;
           }
           // ok this is a new internal unregistered transaction
           agentBT =  btRegistry.reportCustomTransaction(name, entryPointType, EnumHelper.getEnum(BusinessTransactionType.class, entryPointType), TransactionMonitoringService.getComponentID());
           
        }
        
        return agentBT;
    }

    
    protected static boolean isTransactionDetectionEnabled(String entryPointTypeString){
        // Resolves the delegate for the type string on every call; a true disabled flag turns into
        // false here.
        return !TransactionMonitoringService.getEntryPointDelegate(entryPointTypeString).isTransactionDetectionDisabled();
    }
    
    protected static boolean isEntryTypeEnabled( String entryPointTypeString){
        
        return !TransactionMonitoringService.getEntryPointDelegate(entryPointTypeString).disableEntryType();
        
    }
    
    /**
     * Returns null when the header asks for no detection, when the caller chain is too long, when
     * there is no target component, or when the monitor declines the transaction. Otherwise the
     * returned context carries the snapshot, dev mode, sequence, GUID, header and timestamp values
     * read from the header.
     */
    public static ICurrentTransactionContext generateContinuingTransactionContext(String correlationHeader, boolean beginNode) {

        if (logger.isDebugEnabled()) {
            logger.debug("Generating continuing transaction context for " + correlationHeader + ", beginNode " + beginNode);
        }

        CorrelationHeader corHeader = new CorrelationHeader(correlationHeader);
        
        // Boolean.parseBoolean treats a missing or non-"true" value as false, so only an explicit
        // true stops detection.
        if(Boolean.parseBoolean(corHeader.getHeader("notxdetect"))){
            return null;
        }

        String transactionNameHeader = corHeader.getHeader("btname");
        String entryPointTypeHeader = corHeader.getHeader("bttypestr");
        // The string form "bttypestr" wins, and "bttype" is read only when it is empty.
        if(StringOperations.isEmpty(entryPointTypeHeader)) { 
            entryPointTypeHeader = corHeader.getHeader("bttype");
        }
        String btOriginatingComponentHeader = corHeader.getHeader("btcomp");
        String btMatchCriteriaTypeHeader = corHeader.getHeader("mctype");
        String btMatchCriteriaValueHeader = corHeader.getHeader("mcvalue");
        
        
        // Each list keeps the header's comma order, so entries at the same index describe the same
        // transaction.
        List<String> unregisteredNames =  parseHeader(transactionNameHeader);   
        List<String> entryPointTypes = parseHeader(entryPointTypeHeader);
        List<String> compList = parseHeader(btOriginatingComponentHeader);
        List<String> matchCriteriaTypeList = parseHeader(btMatchCriteriaTypeHeader);
        List<String> matchCriteriaValueList = parseHeader(btMatchCriteriaValueHeader);
           
        
        String registeredIDHeader = corHeader.getHeader("btid");
        List<String> registeredIDs = parseHeader(registeredIDHeader);
      
        
        
        List<ComponentLink> componentLinks = readCallerChain(corHeader);
        // Stops correlating here, because a longer chain would exceed the metric length limit.
        if (TransactionCorrelator.isCallerChainTooLong(componentLinks)) {
        	if (logger.isDebugEnabled()) {logger.debug("Stopping correlation here. Component chaining exceeds metric length limit " + CollectionHelper.collectionToString(componentLinks));}
            return null;
        }
        
        List<String> toComponentIDs = parseHeader(corHeader.getHeader("cidto"));
        // With no "cidto" entry there is no target component, and the JMS step below would have no
        // last entry to read.
        if (toComponentIDs.size() == 0) {
            return null;
        }
        
        if (beginNode) {
            List<String> exitTypes = parseHeader(corHeader.getHeader("etypeorder"));
            // Example: "etypeorder" of "HTTP,JMS" and "cidto" of "5,9" append a JMS link from "9"
            // to this node's component ID, because the last hop was a JMS send.
            if(exitTypes.size()>0 && exitTypes.get(exitTypes.size() - 1).equals(EnumHelper.getNameForEnumConstant(TransactionExitPointType.JMS, TransactionExitPointType.JMS))) {
                componentLinks.add( new ComponentLink(toComponentIDs.get(toComponentIDs.size() - 1),
                        TransactionMonitoringService.getComponentIDString(), TransactionExitPointType.JMS));
            }
        }
        
        
        // Runs after the JMS link is appended, because it inspects only the final link of the
        // chain.
        checkForSelfRegistration(componentLinks);
        
        // The caller chain and the parallel name, type, component, match-criteria and ID lists go
        // to the monitor with POJO as the transaction type.
        ICurrentTransactionContext context = TransactionMonitoringService.getTransactionMonitor().addContinuingTransactionToMonitor(unregisteredNames,
                entryPointTypes, compList, matchCriteriaTypeList, matchCriteriaValueList, registeredIDs, BusinessTransactionType.POJO, componentLinks);
        if(context==null){
            return null;
        }
        String requestGUID = corHeader.getHeader("guid");
        
        boolean snapshotEnabled = Boolean.parseBoolean(corHeader.getHeader("snapenable"));
        // The header can only switch snapshots on; a false or missing value leaves the context's
        // existing setting.
        if (snapshotEnabled) {
            context.setSnapshotEnabled(true);
        }
        boolean devModeEnabled = Boolean.parseBoolean(corHeader.getHeader("devmodeenabled"));
        // Dev mode carries over only within the same application, so a caller in another
        // application cannot turn it on here.
        if (devModeEnabled && !isCrossApp(corHeader, TransactionMonitoringService.getTransactionMonitor())) {
            context.setDevModeEnabled(true);
        }
        String snapshotSequenceIdentifier = corHeader.getHeader("exitguid");
        context.setCorrelatedSequenceString(snapshotSequenceIdentifier);
        
        context.setRequestGUID(requestGUID);
        context.setCorrelationHeader(correlationHeader);
        // Without "ts" the skew-adjusted begin timestamp is left unset.
        String skewAdjustedTimeStamp = corHeader.getHeader("ts");
        if (skewAdjustedTimeStamp != null) {
            context.setSkewAdjustedBeginTimestamp(skewAdjustedTimeStamp);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Found Continuing transaction [" + transactionNameHeader + "-" + registeredIDHeader + "]");
            logger.debug("Continuing transaction Caller Chain read -" + ComponentLinkHelper.convertToString(componentLinks));
            logger.debug("Snapshot GUID read [" +requestGUID+"]");
            logger.debug("BT from CTC [" + context.getTransaction() +']');
            logger.debug("Correlation header read ["+corHeader.getHeaderString()+"]");
        
        }
        
        return context;
    }
    
    /**
     * Returns true only when both application IDs are present and differ; a missing ID on either
     * side counts as the same application.
     */
    public static boolean isCrossApp(CorrelationHeader corHeader, ITransactionMonitor transactionMonitor) {
    	boolean isCrossApplication = false;
    	String remoteAppId = corHeader.getHeader("appId");
    	String localAppId = transactionMonitor.getConfigChannel().getApplicationID();
    	if(remoteAppId != null && localAppId != null && !remoteAppId.equals(localAppId)) {
    		isCrossApplication = true;
    	}
		return isCrossApplication;
	}

	/**
	 * Builds the context for a child segment from an identification context instead of a header.
	 * It copies the snapshot and dev mode flags, origin timestamp, child sequence string, async
	 * segment counter and trace context onto the context the monitor returns.
	 */
	public static ICurrentTransactionContext generateContinuingTransactionContext(
            ITransactionMonitor transactionMonitor, TransactionIdentificationContext transactionIdentificationContext ){
        ICurrentTransactionContext context = transactionMonitor.addChildSegmentToMonitor(transactionIdentificationContext);
        context.setSnapshotEnabled(transactionIdentificationContext.isSnapshotEnabled());
        context.setDevModeEnabled(transactionIdentificationContext.isDevModeEnabled());
        context.setSkewAdjustedBeginTimestamp(transactionIdentificationContext.getSkewAdjustedOriginTimeStamp());
        context.setCorrelatedSequenceString(transactionIdentificationContext.generateChildSegmentSnapshotSequenceString());
        context.setTransactionIdentificationContext(transactionIdentificationContext);
        context.setInProcessSegmentsCounter(transactionIdentificationContext.getAsyncSegmentCounter());
        context.setTraceContext(transactionIdentificationContext.getTraceContext());
      
        return context;
    }
    
    /**
     * Builds one link per index from four parallel lists. Only as many links as the shortest list
     * are built, so extra entries are ignored. Example: "cidfrom" of "1,2", "cidto" of "2,3",
     * "etypeorder" of "HTTP,JMS" and "esubtype" of "x" yield a single link from 1 to 2, typed HTTP
     * with subtype x.
     */
    public static List<ComponentLink> readCallerChain(CorrelationHeader corHeader) {
        List<ComponentLink> componentLinks = new ADImmutableObjectList<ComponentLink>();
        
        List<String> fromComponentIDs = parseHeader(corHeader.getHeader("cidfrom"));
        List<String> exitTypes = parseHeader(corHeader.getHeader("etypeorder"));
        List<String> exitSubtypes = parseHeader(corHeader.getHeader("esubtype"));
        List<String> toComponentIDs = parseHeader(corHeader.getHeader("cidto"));
        
        int linkCount = Math.min(Math.min(fromComponentIDs.size(), toComponentIDs.size()),
                Math.min(exitTypes.size(), exitSubtypes.size()));
        for (int i = 0; i < linkCount; i++) {
            String fromComponentID = fromComponentIDs.get(i);
            String toComponentID = toComponentIDs.get(i);
            // The exit type text is turned into the enum constant of that name.
            TransactionExitPointType exitType = EnumHelper.getEnum(TransactionExitPointType.class, exitTypes.get(i));
            String exitSubtype = exitSubtypes.get(i);
            componentLinks.add(new ComponentLink(fromComponentID, toComponentID, exitType, exitSubtype));
        }
        return componentLinks;
    }

    /**
     * Backend call id in header is used to correlate the caller with the CEM item corresponding to backend call represented
     * by that id. However, one possibility is that caller and the CEM item are on the same agent. In such case, the agent
     * reports itself as the backend target.
     * @param callerChain caller chain associated with this continuing transaction
     */
    public static void checkForSelfRegistration(List<ComponentLink> callerChain) {
        // A null or empty chain has no final link to inspect.
        if (callerChain == null || callerChain.isEmpty()) {
            return;
        }
        ComponentLink lastLink = callerChain.get(callerChain.size() - 1);
        // Only a final target carrying the unresolved-component marker holds a backend call ID to
        // claim.
        if (lastLink.getToComponentID() != null && lastLink.getToComponentID().contains("{[UNRESOLVED][")) {
            String backendID = UnresolvedComponentUtil.parseBackendCallID(lastLink.getToComponentID());
            long backendCallID;
            try {
                // An ID that is not a number is logged at debug level and skipped, and nothing is
                // reported.
                backendCallID = Long.parseLong(backendID);
            } catch (NumberFormatException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to read backend call id from [" + lastLink.getToComponentID() + "]");
                }
                return;
            }
            // Tells the exit call registry that this agent is itself the target of that backend
            // call.
            TransactionMonitoringService.getTransactionMonitor().getTransactionRegistry().getExitCallRegistry().reportSelfAsBackendTarget(backendCallID);
        }
    }

    
    private static List<String> parseHeader(String header){
        // Splits one comma-separated header value into its entries.
        return StringOperations.parseCommaSeparatedString(header);

    }
    
    /**
     * Always increments the exit-call counter, even with snapshots off, so every outgoing header
     * gets its own sequence number. With snapshots on, it records a snapshot exit call before
     * building the correlation header.
     */
    public static String beginExitCall(ICurrentTransactionContext originatingContext, String exitCallDetail, TransactionExitPointType exitPointType ) {
      
        int exitCallCounter = originatingContext.incrementAndGetExitCallCounter();
       
        // Once the context's exit-call limit is reached, no more snapshot exit calls are recorded,
        // but a header is still produced.
        if(originatingContext.isSnapshotEnabled() && !originatingContext.isExitCallLimitReached() ){
            SnapshotExitCall snapshotExitCall = new SnapshotExitCall();  
            String seqString = originatingContext.getCorrelatedSequenceString();
            if(seqString!=null){
                // Example: a sequence string of "1|3" and counter 2 give "1|3|2"; with no sequence
                // string the value is just "2".
                snapshotExitCall.setSnapshotSequenceCounter(seqString + "|" + exitCallCounter);
            }
            else{
                snapshotExitCall.setSnapshotSequenceCounter(String.valueOf(exitCallCounter));
            }
            snapshotExitCall.setToComponentId(TransactionMonitoringService.getTransactionMonitor().getConfigChannel().getComponentIDString());
            snapshotExitCall.setType(exitPointType);
            if(exitCallDetail!= null){
                snapshotExitCall.setDetailString(exitCallDetail);
            }
            // The start time is kept as a name/value property holding the clock's current time as
            // text.
            NameValuePair nameValuePair = new NameValuePair("Start Time", Long.toString(ClockUtils.getCurrentTime()));
            snapshotExitCall.addProperties(nameValuePair);
            
            // Both the snapshot addition and header generation lock on the context, so threads
            // sharing the context update it one at a time.
            synchronized (originatingContext) {
                TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addExitCall(originatingContext, snapshotExitCall);

            }
            
            
            // Kept so endExitCall and setActivityNameForCurrentThread on this thread can reach the
            // same object.
            threadSnapshotExitCall.set(snapshotExitCall);

        }

        
        String componentID = TransactionMonitoringService.getTransactionMonitor().getConfigChannel().getComponentIDString();

        String transactionHeader;
        synchronized (originatingContext) { 
            transactionHeader = TransactionCorrelator.getCorrelationHeader(originatingContext, exitPointType, EnumHelper.getName(exitPointType, exitPointType), componentID, 
                    exitCallCounter, false, false, null, false, TransactionMonitoringService.getTransactionMonitor(), TransactionMonitoringService.getTransactionMonitor().getConfigChannel());
            if (logger.isDebugEnabled()) { logger.debug("In beginExitCall txHeader generated ["+transactionHeader+"]");}
        }
        
        return transactionHeader;
    }
    
    /**
     * Completes this thread's pending snapshot exit call when snapshots are on, then sends timing
     * to the backend call handler for registered transactions.
     */
    public static void endExitCall(ICurrentTransactionContext originatingContext, int timeTaken , TransactionExitPointType exitPointType, AExitComponent exitComponent) {
        
        if(originatingContext.isSnapshotEnabled() ){
            SnapshotExitCall snapshotExitCall = threadSnapshotExitCall.get();
            // Null when beginExitCall recorded nothing on this thread, for example because the
            // exit-call limit was reached.
            if( snapshotExitCall!=null ){
                String activityName = snapshotExitCall.getDetailString();
                // An unnamed exit call falls back to the current thread's name as its detail
                // string.
                if(StringOperations.isEmpty(activityName)){
                    snapshotExitCall.setDetailString(ThreadUtil.getName(Thread.currentThread()));
                }
                
                snapshotExitCall.setTimeTakenInMillis(timeTaken);
                // Removing it keeps a later exit call on this thread from finding this finished
                // one.
                threadSnapshotExitCall.remove();
            }
            
        }

        
        // send back stats to the BackendCallHandler for the BT
        AgentBusinessTransaction bt = originatingContext.getTransaction();
        // Backend statistics are sent only for a transaction that exists and is registered.
        if (bt != null && bt.isRegistered()) {
            BackendCallHandler backendCallHandler = TransactionMonitoringService.getTransactionMonitor().getBackendCallHandler();
            backendCallHandler.endBackendInvocation(bt, timeTaken, TransactionMonitoringService.getComponentIDString(), exitPointType, originatingContext
                .getCallerComponentList(), false, true, exitComponent);
        }
    }
    
    
    /**
     * Returns false when the name is null or no exit call is pending on this thread. Otherwise it
     * sets the detail string, which endExitCall then keeps because it is not empty.
     */
    public static boolean setActivityNameForCurrentThread(String activityName){
        if(activityName == null){
            return false;
        }
        SnapshotExitCall snapshotExitCall = threadSnapshotExitCall.get();
        if (snapshotExitCall == null) {
            return false;
        }
        
        snapshotExitCall.setDetailString(activityName);
    
        return true;
    }
    
    public static void throwTransactionLimitEvent(String txName) {
        ITransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        IBusinessTransactionRegistry btRegistry = transactionMonitor.getTransactionRegistry();
        
        // Throttled: the event and the warnings are issued only once the previous event under this
        // key has timed out.
        if(transactionMonitor.getEventService().getInternalEventGenerator().lastEventTimedOut(BT_LIMIT_REACHED)) {
            String TX_LIMIT_REACHED = "Maximum limit of identifying transactions "  + btRegistry.getTransactionLimit() + "reached, no more transactions will be identified. " + 
            "Please modify your transaction identification rules or exclude your discovered transactions to allow new transactions";
            // The dropped transaction name goes with the event as its single property.
            Map<String, String> droppedTx = new HashMap<String, String>(1);
            droppedTx.put("Dropped Transaction",txName);
            transactionMonitor.getEventService().getInternalEventGenerator().throwCappedInternalEvent(BT_LIMIT_REACHED, TX_LIMIT_REACHED, droppedTx);
            logger.warn("Dropping Transaction ["+txName+"]");
            logger.warn("Maximum Transaction limit of [" + btRegistry.getTransactionLimit() + "] reached, no more transactions will be identified.");
        }
    }
    
    public static SnapshotExitCall getExitCallForCurrentThread(){
        // Returns null when no exit call is pending on this thread.
        return threadSnapshotExitCall.get();
    }
    
	public static void cleanupCacheForThread ( Thread thread)
	{
	    // Clears this helper's thread-local for the given thread only.
	    ClearableThreadLocalHelper.clearAllAppDynamicsThreadLocalsForThread(thread, logger, new IClearableThreadLocal[]{threadSnapshotExitCall});
	}
	
	 /**
     * Check if we are dealing with a transaction that is defined as an ETE latency.
     * If there are no definitions returned OR there are no definitions that match this BT, it will return false
     * If there is a definition returned that match this BT, it will return true.
     *
     * @param ctc current transaction context
     * @return whether the transaction is defined as an ETE latency transaction
     */
    public static boolean determineIfETELatencyDefinedTransaction(ICurrentTransactionContext ctc) {
    	boolean isDefinedAsETELatencyTransaction = false;
    	ETELatencyCorrelationDelegator eteLatencyDelegator = TransactionMonitoringService.getEteLatencyCorrelationDelegator();
    	// With no delegator or no context the result stays false.
    	if (eteLatencyDelegator != null && ctc != null) {
    		isDefinedAsETELatencyTransaction =  eteLatencyDelegator.isDefinedAsAsync2Transaction(ctc);
    	}
    	// The result is stored on the context so later checks can read the flag without asking the
    	// delegator again.
    	if (ctc != null) {
    		ctc.setEteLatencyDefinedTransaction(isDefinedAsETELatencyTransaction);
    	}
    	return isDefinedAsETELatencyTransaction;
    }

    /**
     * Copies the async transaction configs for the context's transaction ID onto the
     * identification context. It needs a delegator and a context with a transaction, because
     * neither is checked for null.
     */
    public static void markTIContextAsETELatencyTransaction(ICurrentTransactionContext ctc, TransactionIdentificationContext tiContext) {
        ETELatencyCorrelationDelegator eteLatencyDelegator = TransactionMonitoringService.getEteLatencyCorrelationDelegator();
        tiContext.setAsyncTransactionConfigs(eteLatencyDelegator.getAsyncTransactionConfigsForBT(ctc.getTransaction().getId()));
    }
	
}
