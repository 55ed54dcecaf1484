package com.fenvetra.ee.agent.appagent.services.transactionmonitor.lastditch.cleanup;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Last ditch interceptor that automatically cleans up incomplete transactions that are on the current thread.
 */
public class CleanupInterceptor extends AFastTrackedMethodInterceptor
{
	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.CleanupInterceptor");
	/**
	 * The ordinal ties this interceptor to its slot in the fast interceptor registry; reordering
	 * that enum changes the id.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.CleanupInterceptor.ordinal();
	private static final String NAME  = "com.fenvetra.CleanupInterceptor";
	private static final String DESCRIPTION = "entry.Cleanup";
	private static boolean enabled = true;
	
	public CleanupInterceptor() {
	}
	
	/**
	 * Nothing to be done in onMethodBegin.
	 */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues,
                                       int transformationId)
    {
        // No state is needed because all work happens at method end, so null is passed back as the
        // state argument.
        return null;
    }
    
    /**
     * Clean up any incomplete transactions on the current thread at the end of this method.
     */
	public void onMethodEndTracked(Object state, Object invokedObject, String className,
			String methodName, Object[] paramValues, Throwable thrownException,
			Object returnValue, int transformationId) {
		// The flag is static and not volatile, so a change made by setEnabled on a configuration
		// thread may not be seen at once by request threads.
		if (enabled) {
			ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
			txMonitor.cleanupFromInterceptor(logger, ADLevel.WARN);
		}
	}
	
	/*
	 * Called when this last-ditch interceptor is enabled or disabled through configuration, and once
	 * at start-up.
	 */
	static void setEnabled(boolean enableVal) {
		// Only the per-call check is switched here; adding or removing the instrumentation itself
		// is done by CleanupRuleApplier.resetRules.
		enabled = enableVal;
	}
	
	
	
	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}


	public String getDescription() {
		return DESCRIPTION;
	}


	@Override
	public boolean shouldCallOnMethodEnd() {
		// Must stay true, otherwise onMethodEndTracked, where all the cleanup happens, would never
		// run.
		return true;
	}
	
	public int getPriority()
	{
		// Max value for priority to ensure that this last ditch interceptor gets called last in all situations. 
		return Integer.MAX_VALUE;
	}


}
