/*
 * Extends the plain statement exit interceptor so that, while a tracked statement call runs, its
 * Oracle connection holds the current transaction's identifier, and snapshots carry a schema pair.
 * The parent's begin step yields the exit call that createCurrentExitCall builds as a
 * DBCamJDBCCurrentExitCall; this class then has DBCamIntegrationHelper inject the identifier and
 * stores the outcome on that exit call. The end step gets the same object back as state, clears
 * the identifier only when the flag is set, then lets the parent finish. Exceptions from fetching
 * the connection are logged rather than passed to the application.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.StatementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber.DBSessionGrabberRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DBCamIntegrationStatementInterceptor extends StatementInterceptor
{
	private static final String NAME = "com.fenvetra.DBCamIntegrationStatementInterceptor";
	private static final String DESCRIPTION = "exit.jdbc.DBCam.Statement";

	/**
	 * Taken from the ordinal of this interceptor's entry in the registry's enum, so reordering
	 * that enum changes it.
	 */
	public static final int ID = FastInterceptorClassRegistry.Id.DBCamIntegrationStatementInterceptor.ordinal();

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.DBCamIntegrationStatementInterceptor");

	@Inject
	public DBCamIntegrationStatementInterceptor(DBSessionGrabberRegistry dbSessionGrabberRegistry)
	{
		super(dbSessionGrabberRegistry);
	}

	@Override
	public int getInterceptorId()
	{
		return DBCamIntegrationStatementInterceptor.ID;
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
		// Null or any other exit call type from the parent skips injection altogether.
		if (exitCall instanceof DBCamJDBCCurrentExitCall)
		{
			DBCamJDBCCurrentExitCall dbCamJDBCCurrentExitCall = (DBCamJDBCCurrentExitCall) exitCall;
			ICurrentTransactionContext ctc = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
			// No current transaction means no identifier to build, so the connection is left as it
			// is.
			if (ctc != null)
			{
				try
				{
					boolean guidInjected = DBCamIntegrationHelper.getInstance().
							addGUIDToOracleConnectionProps(getConnection(invokedObject, null, null), ctc);
					// The stored flag is what tells onMethodEndTracked whether a removal is needed
					// for this call.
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
			// When begin did not inject, for example because the helper's error limit was reached,
			// no reflective call is made here.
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

		// The removal exception is caught above, so the parent's end handling always follows it.
		super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
	}

	@Override
	protected NameValuePair[] getNameValuePairsForSnapshot(Object invokedObject, String className, String methodName,
											   Object[] paramValues, Throwable thrownException, Object returnValue)
	{
		NameValuePair[] existingPairs = super.getNameValuePairsForSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue);
		try
		{
			// The schema lookup may run a query on the same connection the first time a URL is
			// seen; later calls use the helper's cache.
			return DBCamIntegrationHelper.getNameValuePairsForSnapshot(existingPairs, getConnection(invokedObject, null, null));
		}
		catch (Exception sqle)
		{
			logger.error("Error getting connection object", sqle);
		}
		// Falls back to the parent's pairs when fetching the connection or the helper throws an
		// exception other than SQLException.
		return existingPairs;
	}

	@Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
											AFastTransactionExitPointInterceptor interceptor, Object invokedObject,
											String className, String methodName, Object[] paramValues, int transformationId)
	{
			// Uses only fields inherited from the parent; the invocation details passed in are
			// ignored.
			return new DBCamJDBCCurrentExitCall(btContext, interceptor, sqlCacheHolder, jdbcReflector, jdbcConfiguration, schedulerManager);
	}
}
