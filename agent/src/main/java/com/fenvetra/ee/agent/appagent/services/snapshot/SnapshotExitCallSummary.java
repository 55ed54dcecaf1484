/*
 * Gathers one business transaction segment's exit calls and turns them into a single array for a
 * snapshot. Non-database calls go into a bounded list, database calls are merged per target
 * component id and detail string, SQL maps from a request data store are queued, and repeated
 * turbo calls are kept as a count and a total time. convertToArray must run after all additions:
 * it folds in the queued maps and turbo totals, normalizes and re-merges database calls,
 * generalizes Mongo query text, caps database calls at the per-snapshot limit and builds the
 * truncation message that the getters then expose.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentSegmentDataProcessorLanguageSpecific;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.RawSQLData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SQLNormalizer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.CommandEventUtil;
import com.fenvetra.ee.agent.util.SynchronizedPoolingHashMapPool;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedArrayList;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashMap;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.poolable.PoolingHashMap;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class encapsulates ExitCallSummary attributes
 */
public class SnapshotExitCallSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Returned by optimizeExitCallList when no source holds anything, so an empty summary shares
	 * one array instead of allocating a new one.
	 */
	private static final SnapshotExitCall[] EMPTY_SNAPSHOT_EXIT_CALL_ARRAY = new SnapshotExitCall[0];

	// All of the exit calls captured along the life of the current business transaction segment
	private SnapshotExitCall[] exitCalls;

    /**
     * Non-database exit calls, created on first use; during conversion it also becomes the output
     * list that turbo totals and merged database calls are appended to.
     */
    private transient ArrayList<SnapshotExitCall> exitCallList = null;
    /**
     * How many merged database calls the per-snapshot cap cut; for 120 merged calls against a
     * limit of 100 it grows by 20.
     */
    private transient int dataTruncationCount;
    /**
     * Counted only through incrementJDBCCallsOfSignificanceNotReported and reported in the
     * truncation message when above zero.
     */
    private transient int jdbcCallsOfSignificanceNotReported;
    /**
     * Set by optimizeExitCallList when the cap cuts calls, or from outside through
     * setDataTruncated; either way convertToArray then builds a message.
     */
    private boolean dataTruncated;
    private String dataTruncationMessage;
    /**
     * It is bounded when addToExitCalls creates it and a plain HashMap when addSQLExitCalls does,
     * so whichever runs first decides the bound.
     */
    private Map<String /*toComponentId*/, Map<String /*JDBC detail*/, SnapshotExitCall>> sqlExitCallsMap;
    /**
     * SQL maps queued by addSQLExitCalls; during conversion they are merged into sqlExitCallsMap,
     * returned to their pool and dropped.
     */
    private transient List<Map<String, Map<String, SnapshotExitCall>>> sqlExitCallsMapsFromRDS;
    /**
     * Turbo exit calls grouped by SnapshotExitCall key equality, each with its running count and
     * summed time.
     */
    private Map<SnapshotExitCall, CountTimeTaken> mapTurboExitCall;
    

    /**
     * Source of the limits: the maximum exit calls for the collections, and the JDBC per-snapshot
     * and per-callgraph limits used for capping and in the message.
     */
    private final ITransactionSnapshotService snapshotService;

    public SnapshotExitCallSummary(ITransactionSnapshotService snapshotService) {
        this.snapshotService = snapshotService;
    }

    /**
     * Looked up on every use; callers treat a null component as a reason to skip detail building,
     * normalization and Mongo generalization.
     */
    protected ServiceComponent getServiceComponent() {
        return LifeCycleManager.getInjector();
    }

    public boolean isDataTruncated() {
        return dataTruncated;
    }

    public void incrementJDBCCallsOfSignificanceNotReported() {
        jdbcCallsOfSignificanceNotReported++;
    }

    public void setDataTruncated(boolean dataTruncated) {
        this.dataTruncated = dataTruncated;
    }

    /**
     * Adds an exit call to this summary. Database calls are merged per target component and query,
     * other calls are collected in a list. Both collections are bounded by the snapshot service's
     * maximum number of exit calls.
     * @param exitCall
     */
    public synchronized void addToExitCalls(SnapshotExitCall exitCall) {
        // The exit call type alone picks the path: database types are merged, all others are kept
        // as one entry per call.
        if (!EntryExitPointTypeUtils.isDatabaseType(exitCall.getType())) {
            if(exitCallList == null) {
                exitCallList = new BoundedArrayList<SnapshotExitCall>(snapshotService.getMaxExitCalls(), "SnapshotService", "Tx-SnapshotExitCallSummary-exitCallList-limit");
            }
            exitCallList.add(exitCall);
        } else {
        	if(sqlExitCallsMap==null){
        		// Created with the service's exit call limit; merging keeps one entry per
        		// component and query, so repeats of the same query do not add entries.
        		sqlExitCallsMap = new BoundedHashMap(snapshotService.getMaxExitCalls(), "SnapshotService", "Tx-SnapshotExitCallSummary-sqlExitCallsMap-limit");
        	}
            mergeSQLExitCallToMap(sqlExitCallsMap, exitCall);
        }
    }
    
    /**
     * Aggregate for one turbo exit call: each addTime adds one to count and the given time to
     * time, so calls of 3 and 4 ms give count 2 and time 7.
     */
    private static class CountTimeTaken{
    	int count=0;
    	int time=0;
    	
    	void addTime(int timeTaken){
    		this.time+=timeTaken;
    		this.count++;
    	}
    }

    /** 
     * 
     * @param snapshotExitCall
     * @param timeTaken A non negative int value which represents the time taken by the exit call. 
     * This value is added to count-time taken for that exit call.
     */
	public void addTurboExitCall(SnapshotExitCall snapshotExitCall, int timeTaken) {
		// Created on first use; later calls with an equal key reuse the same CountTimeTaken
		// instead of storing another call object.
		if(mapTurboExitCall==null){
			this.mapTurboExitCall = new HashMap<SnapshotExitCall, CountTimeTaken>();
		}
		CountTimeTaken countTimeTaken = mapTurboExitCall.get(snapshotExitCall);
		if(countTimeTaken==null){
			countTimeTaken = new CountTimeTaken();
			mapTurboExitCall.put(snapshotExitCall, countTimeTaken);
		}
		countTimeTaken.addTime(timeTaken);
	}

    /**
     * Only queues the map; its entries are merged when convertToArray runs. sqlExitCallsMap is
     * created here too, because that later merge writes into it and needs it to exist.
     */
    public void addSQLExitCalls(Map<String, Map<String, SnapshotExitCall>> sqlCallsFromRDS) {
    	if(null==sqlExitCallsMapsFromRDS){
	    	// Created on first use with 4 and the service's exit call limit, under the same limit
	    	// label as the database map.
	    	sqlExitCallsMapsFromRDS = new BoundedArrayList<Map<String, Map<String, SnapshotExitCall>>>(
	    			4, snapshotService.getMaxExitCalls(), "SnapshotService", 
	    			"Tx-SnapshotExitCallSummary-sqlExitCallsMap-limit");
    	}
    	sqlExitCallsMapsFromRDS.add(sqlCallsFromRDS);
    	
    	if(null==sqlExitCallsMap){
    		sqlExitCallsMap = new HashMap<String, Map<String, SnapshotExitCall>>(4);
    	}
	}
    
    /**
     * Returns the database exit calls, keyed by target component id and query detail.
     * This method is not synchronized.
     */
    public Map<String, Map<String, SnapshotExitCall>> getSqlExitCallsMap() {
        // Returns the live map, not a copy; it is null until the first database call or queued SQL
        // map arrives.
        return sqlExitCallsMap;
    }
    /**
     * Returns the exit calls for this business transaction segment, as built by
     * {@link #convertToArray()}. This method is not synchronized.
     */
    public SnapshotExitCall[] getExitCalls() {
        // Null until convertToArray has run.
        return exitCalls;
    }

    /**
     * Run once all calls are added: it sets exitCalls and, when data was truncated, composes the
     * message from the two JDBC limits and the two counters.
     */
    public void convertToArray() {
        exitCalls = optimizeExitCallList(exitCallList);
        if (dataTruncated) {
            StringBuilder sb;
            String message="The transaction reached the maximum limit of tracked "+EntryExitPointTypeUtils.getDatabaseExitTypeName()+" calls.";
            sb=new StringBuilder(message);
            sb.append("Current limits are '")
                    .append(snapshotService.getMaxJDBCCallSamplesPerCallgraph())
                    .append("' for 'Callgraph' and '")
                    .append(snapshotService.getMaxJDBCCallsPerSnapshot())
                    .append("' for 'SQL Calls' view. ");
            // Added only when calls were counted through
            // incrementJDBCCallsOfSignificanceNotReported.
            if (jdbcCallsOfSignificanceNotReported > 0) {
                sb.append("'")
                  .append(jdbcCallsOfSignificanceNotReported)
                  .append("' ")
                  .append(EntryExitPointTypeUtils.getDatabaseExitTypeName())
                  .append(" calls/queries are not reported in callgraph tree view.")
                  .append(" You may modify value of 'max-jdbc-calls-per-callgraph' property to see all ")
                  .append(EntryExitPointTypeUtils
                  .getDatabaseExitTypeName())
                  .append("  calls in 'Callgraph'  view.");
            }
            // Added only when the per-snapshot cap in optimizeExitCallList actually cut merged
            // calls.
            if (dataTruncationCount > 0) {
                sb.append("'")
                        .append(dataTruncationCount)
                        .append("' ")
                        .append("unique ")
                        .append(EntryExitPointTypeUtils.getDatabaseExitTypeName())
                        .append("  calls/queries are not reported in 'SQL Calls' view. You may modify value of 'max-jdbc-calls-per-snapshot' property to see all calls in 'SQL Calls' view.");
            }
            dataTruncationMessage = sb.toString();
        }
    }

    private SnapshotExitCall[] optimizeExitCallList(
            ArrayList<SnapshotExitCall> exitCallList) {
        // Returns the shared empty array only when all four sources (list, database map, queued
        // SQL maps, turbo map) are null or empty; a single entry anywhere leads into the full
        // path.
        if ((exitCallList == null || exitCallList.size() == 0) && (sqlExitCallsMap == null || sqlExitCallsMap.size() == 0)
        		&& (sqlExitCallsMapsFromRDS==null || sqlExitCallsMapsFromRDS.size()==0)
        		&& (mapTurboExitCall==null || mapTurboExitCall.size()==0)) {
            return EMPTY_SNAPSHOT_EXIT_CALL_ARRAY;
        } else {
        	// Runs first so the queued maps are merged into sqlExitCallsMap before that map is
        	// flattened below.
        	processSqlQueriesFromRequestDataStore();
        	
        	// Needed when only database, queued or turbo calls exist, because this list receives
        	// all output.
        	if (exitCallList==null){
        		exitCallList = new BoundedArrayList<SnapshotExitCall>(snapshotService.getMaxExitCalls(), "SnapshotService", "Tx-SnapshotExitCallSummary-exitCallList-limit");
        	}
        	
        	// Each turbo entry becomes one new call built from its key and given the accumulated
        	// count and time, for example count 2 and 7 ms.
        	if(mapTurboExitCall!=null){
        		for(SnapshotExitCall key:mapTurboExitCall.keySet()){
        			CountTimeTaken value = mapTurboExitCall.get(key);
        			SnapshotExitCall snapshotExitCall = new SnapshotExitCall(key);
        			snapshotExitCall.setCount(value.count);
        			snapshotExitCall.setTimeTakenInMillis(value.time);
        			exitCallList.add(snapshotExitCall);
        		}
        	}
        	
            // Same object as exitCallList, so everything added below also lands in that field.
            ArrayList<SnapshotExitCall> optimizeExitCalls = exitCallList;
            // Fresh map for a second merge round, because normalization can make different stored
            // detail strings equal.
            Map<String,Map<String, SnapshotExitCall>> optimizeExitCallMap = new HashMap<String,Map<String, SnapshotExitCall>>();

            populateExitCalls(getValuesFrom(sqlExitCallsMap), optimizeExitCallMap, optimizeExitCalls);
            // Runs before the merged database calls are appended, so it only sees non-database and
            // turbo entries.
            processMongoExitCalls(optimizeExitCalls);
            int maxExitCallsPerSnapshot = snapshotService.getMaxJDBCCallsPerSnapshot();
            if (optimizeExitCallMap.size() > 0) {
                Collection<SnapshotExitCall> calls = getValuesFrom(optimizeExitCallMap);
                // Over the per-snapshot JDBC limit, the calls are sorted by the helper, only the
                // sublist CollectionHelper returns for that limit is appended, and the excess is
                // added to dataTruncationCount.
                if (calls.size() > maxExitCallsPerSnapshot) {
            		ArrayList<SnapshotExitCall> callList = new ArrayList<SnapshotExitCall>(calls);
	                dataTruncated = true;
	                dataTruncationCount += calls.size() - maxExitCallsPerSnapshot;
	                SnapshotExitCallSummaryHelper.sortSnapshotExitCalls(callList);
                    List<SnapshotExitCall> callSubList = CollectionHelper.subList(callList, maxExitCallsPerSnapshot);
	                optimizeExitCalls.addAll(callSubList);
                } else {
                	optimizeExitCalls.addAll(calls);
                }
            }
            return (SnapshotExitCall[]) CollectionHelper.collectionToArray(
            	optimizeExitCalls,
				new SnapshotExitCall[optimizeExitCalls.size()]
            );
        }
    }

	private List<SnapshotExitCall> getValuesFrom(Map<String, Map<String, SnapshotExitCall>> sqlExitCallsMap) {
		// Null and empty maps both yield an empty list, so callers can iterate without checks.
		if (sqlExitCallsMap == null || sqlExitCallsMap.isEmpty()) {
			return AgentCollectionHelper.emptyList();
		}

		// Sums the inner map sizes first so the list is allocated once at that size; inner maps of
		// 2 and 3 entries give capacity 5.
		int size = 0;
		for (Map<String, SnapshotExitCall> s : sqlExitCallsMap.values()) {
			size += s.size();
		}
		ArrayList<SnapshotExitCall> calls = new ArrayList<SnapshotExitCall>(size);
		for (Map<String, SnapshotExitCall> stringSnapshotExitCallMap : sqlExitCallsMap.values()) {
			calls.addAll(stringSnapshotExitCallMap.values());
		}
		return calls;
	}

    private void processSqlQueriesFromRequestDataStore() {
    	if(null!=sqlExitCallsMapsFromRDS) {
    		
    		// Scratch buffers and a map allocated once and reused for every query whose detail is
    		// built.
    		StringBuilder sb = new StringBuilder();
            StringBuilder queryDetail = new StringBuilder();
            Map<String, ADInteger> queryMap = new HashMap<String, ADInteger>();
        	for(int i=0; i<sqlExitCallsMapsFromRDS.size(); i++){
        		for(Map<String, SnapshotExitCall> queriesMap: sqlExitCallsMapsFromRDS.get(i).values()) {
        			for(String sql:queriesMap.keySet()){
        				SnapshotExitCall sec = queriesMap.get(sql);
        				// Detail is built only for calls that are cloned or not yet added to the
        				// callgraph, and only when a service component exists.
        				if (needsDetailStringHandling(sec) && getServiceComponent() != null) {
                                    getServiceComponent().getBatchSqlQueryDetailStringUtil()
                                        .buildAndSetQueryDetailPropertyForSnapshotExitCall(
                                            sec, sb, queryDetail, queryMap, false);
                            }
        				// sqlExitCallsMap is non-null here because addSQLExitCalls created it when
        				// queuing.
        				mergeSQLExitCallToMap(sqlExitCallsMap, sec);
        			}
        			// Checked in only after all its entries were merged; the call objects stay
        			// referenced from sqlExitCallsMap, only the map goes back.
        			recyclePoolingHashMap(queriesMap);
        		}
        		
        		// The outer map is checked in after its inner maps, if the helper reports it as a
        		// nested pooling map.
        		Map<String,Map<String,SnapshotExitCall>> _map = sqlExitCallsMapsFromRDS.get(i);
				recyclePoolingHashMapNested(_map) ;
        	}
        			
        	// Runs once after all queued maps are merged: a list built from sqlExitCallsMap by
        	// createTempListForSmallQueries is passed with the map and the snapshot service to
        	// removeSmallQueries.
        	checkIfQueriesAreTooSmall();
        	
    	}
    	// Always cleared, so maps already returned to the pool are never read again.
    	sqlExitCallsMapsFromRDS = null;
	}
    
    /**
     * True for merged copies made by mergeSQLExitCallToMap and for calls not yet added to the
     * callgraph.
     */
    private boolean needsDetailStringHandling(SnapshotExitCall sec) {
        return sec.isCloned() || !sec.hasBeenAddedToCG();
    }
    
    private void checkIfQueriesAreTooSmall(){
    	ArrayList<String> tempList = CurrentSegmentDataProcessorLanguageSpecific.createTempListForSmallQueries(sqlExitCallsMap);
        CurrentSegmentDataProcessorLanguageSpecific.removeSmallQueries(snapshotService, sqlExitCallsMap, tempList);
    }

	/**
	 * Only maps the helper reports as PoolingHashMap are checked in; other maps are left alone.
	 */
	private void recyclePoolingHashMap(Map<String, SnapshotExitCall> queriesMap) {
		if(SnapshotExitCallSummaryHelper.isPoolingHashMap(queriesMap)){
			SynchronizedPoolingHashMapPool.checkin((PoolingHashMap)queriesMap);
		}
	}

    
	private void recyclePoolingHashMapNested(Map<String, Map<String, SnapshotExitCall>> queriesMap) {
		if(SnapshotExitCallSummaryHelper.isPoolingHashMapNested(queriesMap)){
			SynchronizedPoolingHashMapPool.checkin((PoolingHashMap)queriesMap);
		}
	}
    

    private void populateExitCalls(List<SnapshotExitCall> exitCallList, Map<String, Map<String, SnapshotExitCall>> optimizeExitCallMap,
    							   ArrayList<SnapshotExitCall> optimizeExitCalls) {
		for (SnapshotExitCall currentExitCall : exitCallList) {
			if (EntryExitPointTypeUtils.isDatabaseType(currentExitCall.getType())) {
				// Normalizing before the merge makes the normalized text the key, so queries whose
				// normalized text is equal become one entry with summed time and counts.
				if (shouldNormalizeQuery(currentExitCall))
					currentExitCall.setDetailString(SQLNormalizer.getNormalizedQuery(new RawSQLData(currentExitCall.getDetailString(), null, 0)).getNormalizedQuery());

				mergeSQLExitCallToMap(optimizeExitCallMap, currentExitCall);
			} else {
				// Non-database calls bypass the merge and go straight to the output list.
				optimizeExitCalls.add(currentExitCall);
			}
		}
	}

    private void processMongoExitCalls(ArrayList<SnapshotExitCall> optimizeExitCalls)
    {
        ServiceComponent serviceComponent = getServiceComponent();

        // Skips entirely when there is no service component or no Mongo utility.
        if (serviceComponent == null || serviceComponent.getMongoCommandEventUtil() == null)
        {
            return;
        }

        CommandEventUtil util = serviceComponent.getMongoCommandEventUtil();

        for (SnapshotExitCall exitCall : optimizeExitCalls)
        {
            // Matches the exit point name exactly; the literal comes first, so a null name just
            // fails the test.
            if ("Mongo DB".equals(exitCall.getExitPointName()))
            {
                String query = exitCall.getDetailString();
                exitCall.setDetailString(util.generalizeQueryText(query));
            }
        }
    }

    /**
     * Decides whether the detail string of a database exit call should be normalized.
     * This is the case when normalization of prepared statements is configured, when the
     * call carries the string property "Statement Type" with the value "String", when
     * prepared statement values have been substituted into it, or when its detail string
     * is empty after trimming.
     */
    private boolean shouldNormalizeQuery(SnapshotExitCall currentExitCall) {
        ServiceComponent serviceComponent = getServiceComponent();
        // Without a service component no query is normalized, whatever the call's properties.
        if (serviceComponent == null) return false;
        if (serviceComponent.getJDBCConfiguration().isNormalizePreparedStatements()) return true;
        if (currentExitCall.containsProperty("Statement Type", "String")) return true;
        if (currentExitCall.isPrepStmtValuesSubstituted()) return true;
        if (StringOperations.isEmptyAfterTrim(currentExitCall.getDetailString())) {
            return true;
        }
        return false;
    }

    /**
     * Finds or creates the inner map for the call's toComponentId, then keys by detail string. A
     * first occurrence stores the given call itself; a repeat first replaces a stored non-cloned
     * call with a copy marked cloned and adds the new call's time, count and error count to that
     * copy, so the first caller's object is not changed. If the copy starts at 5 ms, merging a 7
     * ms call brings it to 12.
     */
    private void mergeSQLExitCallToMap(Map<String, Map<String, SnapshotExitCall>> exitCallMap, SnapshotExitCall callToMerge) {
        Map<String, SnapshotExitCall> component2exitCall = exitCallMap.get(callToMerge.getToComponentId());
        if (component2exitCall == null) {
            component2exitCall = new HashMap<String, SnapshotExitCall>();
            exitCallMap.put(callToMerge.getToComponentId(), component2exitCall);
        }

        SnapshotExitCall call = component2exitCall.get(callToMerge.getDetailString());
        if (call == null) {
            component2exitCall.put(callToMerge.getDetailString(), callToMerge);
        } else {
            // Once cloned, later repeats add straight into the same copy.
            if (!call.isCloned()) {
                SnapshotExitCall clonedCall = new SnapshotExitCall(call);
                clonedCall.setCloned(true);
                component2exitCall.put(callToMerge.getDetailString(), clonedCall);
                call = clonedCall;
            }
            call.addTimeTaken(callToMerge.getTimeTakenInMillis());
            call.incrementCount(callToMerge.getCount());
            call.incrementErrorCount(callToMerge.getErrorCount());
        }
    }

    public String getDataTruncationMessage() {
        return dataTruncationMessage;
    }

}
