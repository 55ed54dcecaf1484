/*
 * Collects what one statement's batch has seen: a count for each distinct SQL text, the last SQL
 * captured, and, when bind values are passed, one bind-value array per captured call. captureQuery
 * is the only path that fills the map, the raw SQL and the bind list. The normalization and
 * dropped-query counters are plain ints that callers bump and read back. The class has no
 * synchronization of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedArrayList;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashMap;
import com.fenvetra.ee.agent.util.javalang.ADInteger;

import java.util.List;
import java.util.Map;

public class BatchMetaData {
    /**
     * Created with a limit argument of 500 and labelled with the service and limit names passed to
     * the bounded map.
     */
    private final Map<String, ADInteger> queryMap = new BoundedHashMap(500, "TransactionMonitoringService", "Tx-BatchMetaData-queryMap-limit");
    private int numberOfNormalizationsDone;
    private int queryDroppedCount;
    private final boolean statement;
    private String rawSql;
    private List<Object[]> batchOfBindVariables;


    public BatchMetaData(boolean statement) {
        this.statement = statement;
    }
	public Map<String, ADInteger> getQueryMap() {
		return queryMap;
	}
    public void captureQuery(final String sql) {
    	captureQuery(sql, null);
    }
    /**
     * rawSql is overwritten on each call, so it holds the latest SQL. For example, capturing "A",
     * "B" and then "A" leaves A at 2 and B at 1, getQueryCount at 2 and rawSql at "A".
     */
    public void captureQuery(final String sql, final Object[] bindVariables) {    	
    	rawSql = sql;
    	ADInteger adInt = queryMap.get(sql);
    	if(adInt == null) {
    		adInt = new ADInteger(0);
    		queryMap.put(sql, adInt);
    	}
    	adInt.increment();
    	
    	// The single-argument overload passes null, so plain statement batches are counted but add
    	// nothing to the bind list.
    	if(bindVariables==null) {
    		return;
    	}
    	
        // The list is created lazily, so getBatchOfBindVariables returns null until the first bind
        // array arrives; the count method guards against that.
        if(batchOfBindVariables==null) {
            batchOfBindVariables = new BoundedArrayList(4, 500, "TransactionMonitoringService", "Tx-BatchMetaData-batchOfBindVariables-limit");
        }
        batchOfBindVariables.add(bindVariables);
    }
    
    /**
     * Counts distinct SQL strings, not total captures.
     */
    public int getQueryCount() {
    	return queryMap == null ? 0 : queryMap.size();
    }
    public int getBatchOfBindVariablesCount() {
        return batchOfBindVariables==null? 0 : batchOfBindVariables.size();
    }

    public List<Object[]> getBatchOfBindVariables() {
        return batchOfBindVariables;
    }
    public int getNumberOfNormalizationsDone() {
        return numberOfNormalizationsDone;
    }
    public void incrementNormalizationsDone() {
        numberOfNormalizationsDone++;
    }
    public void incrementQueryDroppedCount() {
        queryDroppedCount++;
    }
    public int getQueryDroppedCount() {
        return queryDroppedCount;
    }
    public boolean isStatement() {
        return statement;
    }



    public String getRawSql() {
		return rawSql;
	}

	@Override
	public String toString() {
        return "BatchMetaData{" +
                "queryMap=" + queryMap +
                ", numberOfNormalizationsDone=" + numberOfNormalizationsDone +
                ", batchOfBindVariables=" + batchOfBindVariables +
                '}';
    }
}
