package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot.InterceptorExceptionLogging;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Base for interceptors whose tracked callbacks must never throw into the instrumented
 * application; subclasses implement the Tracked methods and this class adds the catch and the
 * status report.
 */
public abstract class AFastTrackedMethodInterceptor extends AFastMethodInterceptor
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AFastTrackedMethodInterceptor");

	// Bit field constants
	public final static byte INTERCEPTOR_OWNS_CRC = 1;           // Transaction context lifecycle is owned by the interceptor
	public final static byte INTERCEPTOR_OWNS_CTC = 2;           // Guard context lifecycle is owned by the interceptor
	public final static byte SERVICE_ENDPOINT_MARKER = 4;        // Service endpoint marker
	public final static byte TRANSIENT_BT_MARKER = 8;            // Marker for transient business transactions
	public final static byte LIVEMODE_BT_MARKER = 16;            // Marker for live mode BTs
	public final static byte DOTNET_INTERCEPTOR_OWNS_EUM = 32;   // In DotNet, the interceptor owns the EUM contexts



	/**
	 * Resolved lazily on first use and then kept for the life of the class.
	 */
	private static IBootServiceProvider bootServiceProvider;



	protected static volatile ITransactionMonitorBase txMonitorBase;

	/**
	 * Wraps the onMethodBeginTracked() call in a try/catch block
	 */
	public final Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
	{
		try
		{
			return onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);

		} catch (Exception t) {

			// Just log an error and don't throw any exceptions to the application
			logger.error("Error in onBegin " + this.getName(), t);

			return null;
		}
		finally
		{
			// The finally block runs on success and on failure alike, so the status is reported
			// for every call. The provider is looked up just before the report because it may not
			// have been resolved yet.
			locateBootServiceProvider();
			if(bootServiceProvider != null)
			{
				bootServiceProvider.safeReportStatusToInterceptorStatusMediator (className, methodName, transformationId, this.getClass());
			}
		}
	}

	public abstract Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId);

	/**
	 * Wraps the onMethodEndTracked() call in a try/catch block
	 */
	public final void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
	{
		try
		{
			onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);

		} catch (Exception t) {

			// Just log an error and don't throw any exceptions to the application
			logger.error("Error in onEnd " + this.getName(), t);

		} finally
		{
			locateBootServiceProvider();
			if(bootServiceProvider != null)
			{
				bootServiceProvider.safeReportStatusToInterceptorStatusMediator (className, methodName, transformationId, this.getClass());
			}
		}
	}

	public abstract void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId);


	/**
	 * Resolves the {@link ITransactionMonitorBase} implementation for handling transactions.
	 * 
	 * @return {@link ITransactionMonitorBase} transaction monitor implementation
	 */
	protected static ITransactionMonitorBase resolveTxMonitor()
	{		
		if(txMonitorBase == null)
		{
			locateBootServiceProvider();
			if(bootServiceProvider != null)
			{
				txMonitorBase = bootServiceProvider.getTransactionMonitor();
			}
		}
		
		return txMonitorBase;
	}


	/**
	 * Logs an exception at error level when required, otherwise at debug level if debugging is enabled.
	 */
	protected void logException(Object invokedObject, String className, String methodName, Object[] paramValues, 
			boolean isDebug, ICurrentTransactionContextBase transactionContext, String onMethod, Throwable e, IADLogger logger)
	{
		boolean shouldLogAsError = InterceptorExceptionLogging.LogAtErrorLevel(e);
		if (shouldLogAsError || isDebug)
		{
			resolveTxMonitor();
			
			ICurrentTransactionContextBase currentTransactionContextBase = null;
			// The monitor may still be unresolved, in which case the context is reported as
			// "unknown".
			if(txMonitorBase != null)
			{
				currentTransactionContextBase = txMonitorBase.getCurrentTransactionBase();
			}

			String message = "Error in TEP : " + onMethod
					+ " for : " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues)
					+ ", transactionContext local copy: " + transactionContext
					+ ", transactionContext fetched from btContext " + (currentTransactionContextBase != null ? currentTransactionContextBase.toString() : "unknown");
			
			if (shouldLogAsError)
			{
				logger.error(message, e);
			}
			else
			{
				logger.debug(message, e);
			}
		}
	}

	

	private static IBootServiceProvider locateBootServiceProvider()
	{
		if(bootServiceProvider == null)
		{
			bootServiceProvider = JavaAgentBootExtension.getInstance().getBootServiceProvider();
		}

		return bootServiceProvider;

	}

}
