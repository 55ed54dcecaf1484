/*
 * Builds the readable SQL text stored on snapshot exit calls for JDBC batches and bind-variable
 * executions. For plain statement batches, buildAndSetDetailForStatementBatch turns the counted
 * queries in BatchMetaData into the detail string, and adds a 'Query Details' property when
 * queries were dropped. For prepared statements, buildAndSetQueryDetailPropertyForSnapshotExitCall
 * inserts each set of bind variables into the SQL, counts identical results, formats them as a
 * batch listing and can then normalize the detail string. Length and count limits, and whether
 * queries are passed through SQLTokenizer, come from JDBCConfiguration. 'Query Details' is written
 * at most once per exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.BatchMetaData;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.sql.SQLTokenizer;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BatchSqlQueryDetailStringUtil
{
    private final JDBCConfiguration jdbcConfiguration;

    @Inject
    public BatchSqlQueryDetailStringUtil(JDBCConfiguration jdbcConfiguration)
    {
        this.jdbcConfiguration = jdbcConfiguration;
    }

    /**
     * Null metadata and a null or empty query map produce the same fixed message, so a batch with
     * no captured SQL still has a detail string.
     */
    public void buildAndSetDetailForStatementBatch(SnapshotExitCall snapshotExitCall, BatchMetaData batchMetaData) {
        if(batchMetaData == null) {
            snapshotExitCall.setDetailString("No queries captured for batch");
            return;
        }
        Map<String, ADInteger> queryMap = batchMetaData.getQueryMap();
        if(queryMap == null || queryMap.isEmpty()) {
            snapshotExitCall.setDetailString("No queries captured for batch");
            return;
        }

        StringBuilder queryDetail = new StringBuilder();
        // For example, a map with 'select 1' counted 3 and 'select 2' counted 1 gives 'STATEMENT
        // BATCH', then '3 X [select 1]' and 'select 2' on separate lines. Entries appear in the
        // map's iteration order and may first be reduced by SQLTokenizer.
        buildQueryDetailString(queryDetail, queryMap, "String");
        snapshotExitCall.setDetailString(queryDetail.toString());
        if (batchMetaData.getQueryDroppedCount()>0) {
            int maxSQLStatementsToCaptureInBatch = jdbcConfiguration.getMaxSqlStatementsToCaptureInBatch();
            // The listing has already been copied into the detail string, so clearing the builder
            // leaves it intact while the builder is reused for the drop notice.
            StringOperations.setLength(queryDetail, 0);
            // Both notices can appear. For example, with a limit of 10, ten normalizations and a
            // query count of 12, the 'Normalization' and then the 'Capture' message are appended.
            // If neither condition holds, the builder stays empty and addQueryDetailProperty adds
            // nothing.
            if (batchMetaData.getNumberOfNormalizationsDone() >= maxSQLStatementsToCaptureInBatch) {
                queryDetail.append(" All queries for the statement batch not captured, reached query 'Normalization' limit [")
                        .append(maxSQLStatementsToCaptureInBatch).append("]")
                        .append(" ... Dropped query count [").append(batchMetaData.getQueryDroppedCount()).append("] ");
            }
            if (batchMetaData.getQueryCount() >= maxSQLStatementsToCaptureInBatch) {
                queryDetail.append(" All queries for the statement batch not captured, reached 'Capture' limit [")
                        .append(maxSQLStatementsToCaptureInBatch).append("]")
                        .append(" ... Dropped query count [").append(batchMetaData.getQueryDroppedCount()).append("] ");
            }

            addQueryDetailProperty(snapshotExitCall, queryDetail.toString());
        }

    }

    public void normalize(SnapshotExitCall snapshotExitCall) {
        // Normalization is skipped when bind variables are captured. It is also skipped when none
        // of these hold: prepared-statement normalization is configured, the exit call contains
        // the 'Statement Type'/'String' property, or prepared-statement values were substituted.
        // Otherwise a non-empty detail string is replaced by SQLTokenizer's reduced form.
        if(jdbcConfiguration.areBindVariablesCaptured() || !(
                jdbcConfiguration.isNormalizePreparedStatements() ||
                        snapshotExitCall.containsProperty("Statement Type", "String") ||
                        snapshotExitCall.isPrepStmtValuesSubstituted())
                ) {
            return;
        }

        String detailString = snapshotExitCall.getDetailString();
        if(StringOperations.isNotEmpty(detailString)) {
            SQLTokenizer sqlTokenizer = new SQLTokenizer(detailString);
            snapshotExitCall.setDetailString(sqlTokenizer.getReducedString());
        }
    }

    public void buildAndSetQueryDetailPropertyForSnapshotExitCall(SnapshotExitCall snapshotExitCall,
                                                                  StringBuilder reusableNormalizationSB,
                                                                  StringBuilder reusableQueryDetailSB,
                                                                  Map<String, ADInteger> reusableQueryMap,
                                                                  boolean shouldNormalize) {
        // Caller-supplied builders and map are cleared before use, so the same instances can be
        // passed for many exit calls; passing null creates fresh ones.
        StringBuilder querySB = getStringBuilder(reusableQueryDetailSB);
        List<Object[]> listOfBindVariables = snapshotExitCall.getListOfBindVariables();

        // pstmt was executed with bind vars
        if (null != listOfBindVariables && listOfBindVariables.size() > 0) {
            StringBuilder normalizationSB = getStringBuilder(reusableNormalizationSB);
            Map<String, ADInteger> queryMap = getMap(reusableQueryMap);
            // Each bind-variable row yields one bound SQL string, and rows that produce the same
            // string share one map entry. For example, three identical rows and one different row
            // give two entries, counted 3 and 1.
            bindAndBuildQueryMap(snapshotExitCall, listOfBindVariables, normalizationSB, queryMap);
            if (snapshotExitCall.isPreparedStmtBatch()) {
                buildQueryDetailString(querySB, queryMap,"Prepared Statement");
            } else {
                buildQueryDetailString(querySB, queryMap, "String");
            }
            if (snapshotExitCall.getQueryDroppedCount() > 0) {
                querySB.append(" All queries for the prepared stmt not captured, reached 'Capture' limit [")
                        .append(jdbcConfiguration.getMaxSqlStatementsToCaptureInBatch() + 1).append("]")
                        .append(" ... Dropped query count [").append(snapshotExitCall.getQueryDroppedCount()).append("] ");
            }
            // The map is cleared after the listing is built, so a caller-supplied map holds no
            // bound SQL between calls.
            queryMap.clear();
            addQueryDetailProperty(snapshotExitCall, querySB.toString());
        } else {
            // User may have called addBatch without any bind values
            if (snapshotExitCall.isPreparedStmtBatch() && snapshotExitCall.getAddBatchCountForPS() > 0) {
                // Without bind rows, the listing is the unbound prepared SQL with the addBatch
                // count. For example, four addBatch calls give 'PREPARED STATEMENT BATCH' followed
                // by '4 X [sql]'.
                appendExecutionType(querySB, "Prepared Statement");
                querySB.append("\n");
                appendCountAndQuery(querySB, snapshotExitCall.getAddBatchCountForPS(), snapshotExitCall.getDetailString());
                addQueryDetailProperty(snapshotExitCall, querySB.toString());
            }
        }
        // Normalization runs after the property is added, so it changes only the detail string and
        // not the 'Query Details' text already stored.
        if(shouldNormalize) {
            normalize(snapshotExitCall);
        }
    }

    /**
     * Convenience form that allocates a fresh builder and map on each call.
     */
    public void buildAndSetQueryDetailPropertyForSnapshotExitCall(SnapshotExitCall snapshotExitCall, boolean shouldNormalize) {
        buildAndSetQueryDetailPropertyForSnapshotExitCall(snapshotExitCall, null, null, null, shouldNormalize);
    }

    /**
     * The length is checked after each entry is appended. Once the text exceeds
     * getMaxSqlStringLengthForBatch, a 'Max SQL Capture Length' marker ends the listing and later
     * entries are omitted, and the marker itself adds to the length. Entries follow the map's
     * iteration order.
     */
    public void buildQueryDetailString(StringBuilder queryDetail, Map<String, ADInteger> queryMap, String queryType) {
        appendExecutionType(queryDetail, queryType);
        queryDetail.append("\n");
        Iterator<String> it = queryMap.keySet().iterator();
        while (it.hasNext()) {
            String query = it.next();
            int count = queryMap.get(query).get();
            appendCountAndQuery(queryDetail, count, query);
            if (queryDetail.length() > jdbcConfiguration.getMaxSqlStringLengthForBatch()) {
                queryDetail.append("... Max SQL Capture Length [").append(jdbcConfiguration.getMaxSqlStringLengthForBatch()).append("] Reached");
                break;
            } else if (it.hasNext()) {
                queryDetail.append("\n");
            }
        }
    }

    private void bindAndBuildQueryMap(SnapshotExitCall snapshotExitCall, List<Object[]> listOfBindVariables, StringBuilder normalizationSB, Map<String, ADInteger> queryMap) {
        // get prepared statement with bind values added
        for (int i = 0; i < listOfBindVariables.size(); i++) {
            // The builder is emptied before each row, so SQLNormalizer never sees text left from
            // the previous row; the returned bound SQL becomes the map key.
            StringOperations.setLength(normalizationSB, 0);
            String boundSql = SQLNormalizer.constructQueryWithBindVariablesInserted(snapshotExitCall.getDetailString(), listOfBindVariables.get(i), normalizationSB);
            // count occurrences of each bound sql
            ADInteger count = queryMap.get(boundSql);
            if (count == null) {
                queryMap.put(boundSql, new ADInteger(1));
            } else {
                count.getAndIncrement();
            }
        }
    }

    private StringBuilder getStringBuilder(StringBuilder reusableSB) {
        if (null != reusableSB) {
            StringOperations.setLength(reusableSB, 0);
            return reusableSB;
        } else {
            return new StringBuilder();
        }
    }

    private Map<String, ADInteger> getMap(Map<String, ADInteger> reusableMap) {
        if (null != reusableMap) {
            reusableMap.clear();
            return reusableMap;
        } else {
            return new HashMap<String, ADInteger>(4);
        }
    }

    private void addQueryDetailProperty(final SnapshotExitCall snapshotExitCall, final String queryDetailString) {
        // Empty text adds nothing, and an existing 'Query Details' property is kept, so the first
        // text set on an exit call stays.
        if (StringOperations.isEmpty(queryDetailString)) {
            return;
        }

        // Don't add duplicate property to snapshot
        final NameValuePair[] properties = snapshotExitCall.getProperties();
        if (NameValuePair.getByName(properties, "Query Details") != null) {
            return;
        }

        snapshotExitCall.addProperties(new NameValuePair("Query Details", queryDetailString));
    }

    private void appendExecutionType(StringBuilder queryDetail, String queryType) {
        if ("String".equals(queryType)) {
            queryDetail.append("STATEMENT BATCH");
        } else if ("Prepared Statement".equals(queryType)) {
            queryDetail.append("PREPARED STATEMENT BATCH");
        } else {
            queryDetail.append("UNKNOWN STATEMENT BATCH");
        }
    }

    private void appendCountAndQuery(StringBuilder queryDetail, int count, String query) {
        // A count above one wraps the query as 'n X [query]'; a single occurrence is appended
        // without a prefix or brackets.
        if (count > 1) {
            queryDetail.append(count).append(" X [");
        }
        final int maxSqlStringLengthForBatch = jdbcConfiguration.getMaxSqlStringLengthForBatch();

        // Normalize the query if configured to do so.  We might have already normalized, but we should not rely on that because
        // we might have gotten here without normalizing because prepared statements are normalized only if the config is turned on.
        if (!jdbcConfiguration.areBindVariablesCaptured()) {
            SQLTokenizer tokenizer = new SQLTokenizer(query);
            query = tokenizer.getReducedString();
        }

        // Ensure the query portion of the detail string does not exceed the max SQL string length.
        if (queryDetail.length() + query.length() > maxSqlStringLengthForBatch) {
            queryDetail.append(query, 0, Math.min(maxSqlStringLengthForBatch, query.length()));
        } else {
            queryDetail.append(query);
        }

        if (count > 1) {
            queryDetail.append("]");
        }
    }
}
