/*
 * Sends captured SQL bind variables to analytics for a JDBC exit call. addSqlDataForAnalytics
 * checks the configuration and finds the parameter positions configured for the backend call. It
 * then looks up the statement's SQL digest in SqlCacheHolder and uses it to pick the positions for
 * this query. Next it gathers the statement's bind variables, from the batch if the batch has
 * entries and otherwise from the single regular set. Finally it passes the value at each
 * configured position to the analytics collector. Any missing piece ends the work early, and
 * throwables are logged rather than rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.BatchMetaData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlDigestHexKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.SQLParameterType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SQLDataCollectorUtil {

     private final JDBCConfiguration jdbcConfiguration;
     private final SqlCacheHolder sqlCacheHolder;

    @Inject
    public SQLDataCollectorUtil(JDBCConfiguration jdbcConfiguration,SqlCacheHolder sqlCacheHolder) {
        this.jdbcConfiguration = jdbcConfiguration;
        this.sqlCacheHolder = sqlCacheHolder;
    }

    void addSqlDataForAnalytics(ICurrentTransactionContext context, CurrentExitCall currentExitCall, Object invokedObject, String className, IAnalyticsCollector analyticsCollector, IADLogger logger) {
        // Nothing is collected when analytics capture of bind variables is off or when the
        // configuration reports its analytics CPM limit as reached.
        if (!jdbcConfiguration.isBindVariablesCapturedForAnalytics() || jdbcConfiguration.isAnalyticsCPMLimitReached()) {
            return;
        }
        try {

            // The exit call keeps the backend call id as a string, so it is parsed here to the
            // long key that the transaction's lookup uses.
            long backendCallId = StringOperations.safeParseLong(currentExitCall.getBackendCallID());
            SqlQueryParamIndicesPerQuery sqlQueryParamIndicesPerQuery =
                    context.getTransaction().getSqlQueryParamIndicesForBackend(backendCallId);
            if (sqlQueryParamIndicesPerQuery == null) {
                return;// no sql capture configured.
            }
            // The digest, looked up by statement object and class name, identifies which
            // configured query this statement runs.
            SqlDigestHexKey sqlDigest = sqlCacheHolder.getSqlDigest(invokedObject, className);
            if (sqlDigest == null) {
                if (logger != null) logger.traceParams("Sql Digest could not be retrieved from {}", invokedObject);
                return;/// No digest == no key == nothing captured. Easier to do a fast return here.
            }
            SqlQueryParamIndices sqlQueryParamIndices = sqlQueryParamIndicesPerQuery.getSqlQueryParamIndices(sqlDigest);
            if (sqlQueryParamIndices == null) {
                if (logger != null) logger.traceParams("SQL not configured for capture ", className, invokedObject.toString());
                return;
            }
            //extract all the bind variables into one place. so that they can be put in analytics.
            List<Object[]> bindVariableList = extractBindVariablesList(invokedObject, logger);
            // now this list is complete, we have to add the actual sql capture data to analytics.
            addToAnalytics(sqlQueryParamIndices, bindVariableList, analyticsCollector, logger);
        } catch (Throwable e) {
            // Every Throwable, errors included, stops here and is not rethrown; the message is
            // logged only when a logger was passed in.
            if (logger != null) logger.error("Failed to add sql data to analytics. " + e.toString());
        }

    }

    private List<Object[]> extractBindVariablesList(Object invokedObject, IADLogger logger) {
        BatchMetaData batchMetaData = sqlCacheHolder.getBatchData(invokedObject);
        List<Object[]> bindVariablesList;
        // Batch values are used only when the batch has at least one entry; an empty or absent
        // batch falls back to the single set of bind variables.
        if (batchMetaData != null && batchMetaData.getBatchOfBindVariablesCount() > 0) {
            bindVariablesList = batchMetaData.getBatchOfBindVariables();
        } else {
            Object[] bindVariablesRegular = sqlCacheHolder.getBindVariables(invokedObject);
            if (bindVariablesRegular == null) {
                if (logger != null) logger.traceParams("Bind variables not captured for ", invokedObject);
                // Returning an empty list rather than null lets addToAnalytics loop zero times.
                return CollectionHelper.emptySerializableList();
            }
            bindVariablesList = new ArrayList<Object[]>();
            bindVariablesList.add(bindVariablesRegular);
        }
        return bindVariablesList;
    }

    private void addToAnalytics(SqlQueryParamIndices sqlQueryParamIndices, List<Object[]> bindVariablesList, IAnalyticsCollector analyticsCollector, IADLogger logger) {
        for (MethodInvocationDataGathererConfig methodConfig : sqlQueryParamIndices.getDataGathererConfigs()) {
            // Configured positions are 1-based and bind arrays are 0-based, so position 2 reads
            // index 1.
            int position = methodConfig.getPosition() - 1;
            if (position < 0) {
                if (logger != null) {
                    logger.debug("position for SQL query capture is less than 0, no param added to analytics");
                }
                // This return ends the whole method, so any config after one with position 0 or
                // less is skipped as well.
                return;
            }
            SQLParameterType type = EnumHelper.getEnum(SQLParameterType.class, methodConfig.getGathererType());
            for (Object[] bindVariables : bindVariablesList) {
                // Positions past the end of an array and null values are skipped; with a batch of
                // three arrays, one config can send up to three values.
                if (position < bindVariables.length && bindVariables[position] != null) {
                    if (logger != null)
                        logger.traceParams("Sending sql parameter to analytics at position: {} name: {} value: {} type: {}", position, methodConfig.getName(), bindVariables[position].toString(), type);
                    // Values are sent as their toString text, with the parameter type resolved
                    // from the config's gatherer type.
                    analyticsCollector.addSQLParameterInfo(methodConfig.getName(), bindVariables[position].toString(), type);
                }
            }
        }
    }
}
