/*
 * Records the values an application binds on a prepared statement so they can be reported with its
 * SQL. Only the begin callback runs, and it receives the setter's arguments. When the thread has a
 * current transaction or request context, it takes the parameter index from the first argument and
 * the value from the second. It then decides through shouldCollectParamIndexForBt whether to keep
 * the value, and stores it in the shared SqlCacheHolder against the statement object.
 * PreparedStatementInterceptor reads these values from the same holder when the statement executes
 * and clears them afterwards.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlDigestHexKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor for {@link java.sql.PreparedStatement}'s bind variable methods
 * like setInt, setString etc.
 *
 */
@Singleton
public class PreparedStatementBindInterceptor extends AFastTrackedMethodInterceptor {
    public static final String NAME = "com.fenvetra.PreparedStatementBindInterceptor";
    private static final String DESCRIPTION = "exit.jdbc.PreparedStatementBind";
    private static final int ID = FastInterceptorClassRegistry.Id.JDBCPreparedStatementBindInterceptor.ordinal();
    public static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.PreparedStatementBindInterceptor");

    /**
     * Shared store keyed by statement object; it holds the bind values written here and the SQL
     * digests read in shouldCollectParamIndexForBt.
     */
    private final SqlCacheHolder sqlCacheHolder;
    private final DataGathererConfiguration dataGathererConfiguration;
    private final JDBCConfiguration jdbcConfiguration;
    private final ThreadLocalManager threadLocalManager;

    @Inject
    public PreparedStatementBindInterceptor(SqlCacheHolder sqlCacheHolder, DataGathererConfiguration dataGathererConfiguration,
                                            JDBCConfiguration jdbcConfiguration, ThreadLocalManager threadLocalManager) {
        this.sqlCacheHolder = sqlCacheHolder;
        this.dataGathererConfiguration = dataGathererConfiguration;
        this.jdbcConfiguration =  jdbcConfiguration;
        this.threadLocalManager = threadLocalManager;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                             Object[] paramValues, int transformationId) {

        boolean ctcPresent = false;
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        ICurrentTransactionContext currentTransaction = btContext.getCurrentTransaction();
        if (currentTransaction != null) {
            ctcPresent = true;
        }

        boolean crcPresent = false;
        if (btContext.getCurrentRequestContext() != null) {
            crcPresent = true;
        }

        if (ctcPresent || crcPresent) { // in a BT?
            // Assumes the intercepted method takes an int index first and the value second, as
            // setInt(int, int) or setString(int, String) do; any other first argument fails this
            // cast.
            final int sqlParamIndex = (Integer) paramValues[0];

            // currentTransaction is null when only a request context exists; the helper then keeps
            // the value only if bind variables are captured globally.
            boolean shouldCollect = shouldCollectParamIndexForBt(currentTransaction, sqlParamIndex, invokedObject, className);
            if ( shouldCollect) {
                sqlCacheHolder.addBindVariable(invokedObject, className, sqlParamIndex, paramValues[1]);
            } else {
            	if (logger.isTraceEnabled()){
            		logger.trace("Could not collect paramIndex " + sqlParamIndex +  " for "
            				+ (currentTransaction != null ? currentTransaction.getTransaction() : null));
            	}
            }
        }

        // No state is needed, because the end callback is switched off.
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                             Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

    public int getInterceptorId() {
        return ID;
    }

    /**
     * Without the arguments, the index and value could not be read in onMethodBeginTracked.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }
    /**
     * Decides whether the bind variable at the given index is collected for the current transaction.
     * @param context
     * @param paramIndex
     * @return true if we should collect data for the params at the specified index
     * , false otherwise
     */
    private boolean shouldCollectParamIndexForBt(ICurrentTransactionContext context, int paramIndex, final Object invokedObject, final String className) {
    	// Global capture keeps every bind value, with or without a transaction.
    	if (jdbcConfiguration.areBindVariablesCaptured()){
    		return true;
    	}
    	// Otherwise the value is kept only for analytics, and only when all the remaining checks
    	// pass: capture for analytics is enabled, a transaction is present, the index is
    	// configured, and the statement's SQL digest is configured for a data collector in that
    	// transaction.
    	if (!jdbcConfiguration.isBindVariablesCapturedForAnalytics()){
    		return false;
    	}
    	if(context == null){
    		return false;
    	}
    	AgentBusinessTransaction transaction = context.getTransaction();
    	if(transaction == null){
    		return false;
    	}
    	if (dataGathererConfiguration.isParamIndexConfigured(paramIndex)) {
    		// A null digest means the holder has no SQL recorded for this statement, so the value
    		// is dropped.
    		SqlDigestHexKey sqlDigestHexKey = sqlCacheHolder.getSqlDigest(invokedObject,className);
    		if(sqlDigestHexKey != null){
    			if(transaction.isSqlQueryParamConfiguredForDataCollector(sqlDigestHexKey)){
    				return true;
    			}
    		}
    	}
    	return  false;
    }
}
