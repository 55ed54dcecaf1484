/*
 * Method interceptor bound to POJO data gatherer rules. It does nothing on method entry. On exit,
 * it routes the call's object, arguments, return value and exception to two independent sinks. The
 * current transaction's snapshot data receives them whenever snapshots are enabled. The injected
 * analytics gatherer receives them through POJODataGathererHelper, but only when the analytics
 * collector is enabled and the monitor says the transaction reports to analytics. The flag methods
 * ask for parameters and the return value to be passed, and for the exit hook to be called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.POJODataGathererHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.AccountProfile;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class POJODataGathererInterceptor extends AFastTrackedMethodInterceptor
{
	public static final String NAME = "com.fenvetra.POJODataGathererInterceptor";

	private static final String DESCRIPTION = "data.POJOGatherer";

	public final AnalyticsPojoDataGatherer analyticsPojoDataGatherer;
	
	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.dataPOJODataGatherer");
	
	@Inject
	public POJODataGathererInterceptor(AnalyticsPojoDataGatherer dataGatherer) {
		this.analyticsPojoDataGatherer = dataGatherer;
	}


    /**
     * The state argument of onMethodEndTracked is never read, so returning null here loses
     * nothing.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {

        return null;
    }



    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,
                                Object returnValue,int transformationId)
    {
        // Skip when data collectors are disabled for the account.
        AccountProfile profile = AgentProperties.getInstance().getAccountProfile();
        // A missing account profile counts as enabled; only an explicit disable stops collection.
        if (profile != null && !profile.isDataCollectorsEnabled())
        {
            return;
        }
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        IBTContext btContext = txMonitor.getBTContext();
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
		// Without a current transaction there is nothing to attach data to, so neither sink runs.
		if (ctc != null)
		{
			if (ctc.isSnapshotEnabled())
			{
				ctc.addDataForMethod(invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
			}
            if (logger.isDebugEnabled())
            {
                // Logs both conditions of the analytics check below, which evaluates them again.
                logger.debug("Analytics data collect: collector enabled=" + btContext.getAnalyticsCollector().isEnabled() + ", shouldReportToAnalytics=" + txMonitor.shouldReportToAnalytics(ctc));
            }
			// Checked independently of the snapshot branch, so one call can feed both snapshot
			// data and analytics.
			if (btContext.getAnalyticsCollector().isEnabled() && txMonitor.shouldReportToAnalytics(ctc))
			{
				POJODataGathererHelper.processFromTransformationId(analyticsPojoDataGatherer, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
			}

		}
    }


    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    
    @Override
    public boolean shouldCallOnMethodEnd()
    {
    	return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return true;
    }

	
	
    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }
    
    public AnalyticsPojoDataGatherer getAnalyticsPojoDataGatherer()
    {
    	return analyticsPojoDataGatherer;
    }

	@Override
	public int getInterceptorId() 
	{		
		return FastInterceptorClassRegistry.getPojoDgInterceptorId();
	}
}
