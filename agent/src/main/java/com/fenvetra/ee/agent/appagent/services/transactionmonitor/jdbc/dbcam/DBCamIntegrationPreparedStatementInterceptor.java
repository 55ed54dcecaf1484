/*
 * Extends the prepared-statement exit interceptor so the Oracle connection behind a tracked
 * statement carries the current transaction's identifier for the length of the call, and snapshots
 * gain a schema entry. onMethodBeginTracked lets the parent create the exit call, which
 * createCurrentExitCall makes a DBCamJDBCCurrentExitCall, then asks DBCamIntegrationHelper to
 * inject and records on that exit call whether it did. onMethodEndTracked reads that flag from the
 * state it receives and clears the identifier before passing on to the parent. Exceptions while
 * reaching the connection are caught and logged, so they don't break the tracked call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.PreparedStatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SQLDataCollectorUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DBCamIntegrationPreparedStatementInterceptor extends PreparedStatementInterceptor
{
	private static final String NAME = "com.fenvetra.DBCamIntegrationPreparedStatementInterceptor";
	private static final String DESCRIPTION = "exit.jdbc.DBCam.PreparedStatement";
	/**
	 * The ID is the ordinal of this entry in the registry's enum, so it follows that entry's
	 * position.
	 */
	public static final int ID = FastInterceptorClassRegistry.Id.DBCamIntegrationPreparedStatementInterceptor.ordinal();
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.DBCamIntegrationPreparedStatementInterceptor");

	@Inject
	public DBCamIntegrationPreparedStatementInterceptor(SQLDataCollectorUtil sqlDataCollectorUtil)
	{
		super(sqlDataCollectorUtil);
	}

	@Override
	public int getInterceptorId()
	{
		return DBCamIntegrationPreparedStatementInterceptor.ID;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public String getDescription()
	{
		return DESCRIPTION;
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className,
                                       String methodName, Object[] paramValues, int transformationId)
	{
		Object exitCall = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
		// The check also fails when the parent returns null or another exit call type, and then
		// nothing is injected.
		if (exitCall instanceof DBCamJDBCCurrentExitCall)
		{
			DBCamJDBCCurrentExitCall dbCamJDBCCurrentExitCall = (DBCamJDBCCurrentExitCall) exitCall;
			ICurrentTransactionContext ctc = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
			// Without a current transaction no identifier is built and the exit call's flag is not
			// set here.
			if (ctc != null)
			{
				try
				{
					boolean guidInjected = DBCamIntegrationHelper.getInstance().
							addGUIDToOracleConnectionProps(getConnection(invokedObject, null, null), ctc);
					// Recording the result on the exit call lets the end step clear only what this
					// call's begin step set.
					dbCamJDBCCurrentExitCall.setGuidInjectedOnConnection(guidInjected);
				}
				catch (Exception sqle)
				{
					logger.error("SQL exception when getting connection object", sqle);
				}
			}
		}
		return exitCall;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject,
                                   String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId)
	{
		// Remove the GUID that was injected on the connection when the call began.
		if (state instanceof DBCamJDBCCurrentExitCall)
		{
			DBCamJDBCCurrentExitCall dbCamJDBCCurrentExitCall = (DBCamJDBCCurrentExitCall) state;
			// Connections where the helper declined, hit its error limit or failed are left
			// untouched.
			if (dbCamJDBCCurrentExitCall.isGuidInjectedOnConnection())
			{
				try
				{
					DBCamIntegrationHelper.getInstance().
							removeGUIDFromOracleConnectionProps(getConnection(invokedObject, null, null));
				}
				catch (Exception sqle)
				{
					logger.error("SQL exception when getting connection object", sqle);
				}
			}
		}

		// The parent's end step runs after the removal even when removal failed, because that
		// exception is caught above.
		super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
	}

	@Override
	protected NameValuePair[] getNameValuePairsForSnapshot(Object invokedObject, String className, String methodName,
											   Object[] paramValues, Throwable thrownException, Object returnValue)
	{
		NameValuePair[] existingPairs = super.getNameValuePairsForSnapshot(invokedObject, className, methodName,
				paramValues, thrownException, returnValue);
		try
		{
			// The helper appends a schema pair, or hands back the existing pairs unchanged when a
			// SQLException occurs.
			return DBCamIntegrationHelper.getNameValuePairsForSnapshot(existingPairs, getConnection(invokedObject, null, null));
		}
		catch (Exception sqle)
		{
			logger.error("Error getting connection object", sqle);
		}
		// Reached when getConnection or the helper throws an exception other than SQLException,
		// such as a failed cast to Connection.
		return existingPairs;
	}

	@Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
											AFastTransactionExitPointInterceptor interceptor, Object invokedObject,
											String className, String methodName, Object[] paramValues, int transformationId)
	{
			// Built from fields inherited from the parent; the invoked object, method details and
			// parameters are not used.
			return new DBCamJDBCCurrentExitCall(btContext, interceptor, sqlCacheHolder, jdbcReflector, jdbcConfiguration, schedulerManager);
	}
}
