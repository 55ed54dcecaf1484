/*
 * Supplies the EJB-specific hooks that the shared EJB interceptor base calls during a
 * business-transaction match. These hooks are its registry id and name, a payload built from a
 * per-context cached instance, a correlation check against the RMI correlation holder, and the
 * display name recorded in the snapshot class mapping.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming.EJBNameResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.controller.api.constants.CallType;

public final class EJBInterceptor extends AEJBInterceptor
{
	/**
	 * The id is the enum position of EJBInterceptor in the fast interceptor registry, so
	 * reordering that enum changes the id.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.EJBInterceptor.ordinal();	
	private static final String NAME = "com.fenvetra.EJBInterceptor";
	private static final String DESCRIPTION = "entry.ejb.Identifier";
	
	public int getInterceptorId()
	{
		return ID;
	}
		
	@Override
	protected BasicMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName,
			Object[] methodParamValues, int triggeredRuleId)
	{		
		// The payload object is taken from the BT context's cache and reinitialized instead of
		// being allocated on each call; init's return value is what goes back.
		BasicMatchPointPayload mpPayload = (BasicMatchPointPayload) btContext.getCachedPayloadInstance(BasicMatchPointPayload.class);
		return mpPayload.init(invokedObject, className, methodName, methodParamValues);
	}
		
	@Override
	protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] methodParamValues)
	{				
		// The method arguments are ignored: a header counts as found whenever the RMI correlation
		// holder has a non-null header.
		return (RMICorelationHolder.getRMICorelationHolder().getHeader() != null);					
	}	

	@Override
	protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload)
	{
		Object invokedObject = ((BasicMatchPointPayload)payload).getMethodEnv().getInvokedObject();
		// With an invoked object, the mapping reads "EJB - " plus the resolved EJB 3.0 name, e.g.
		// "EJB - OrderBean" if the resolver returns OrderBean. Without one it falls back to the
		// plain class name.
		if(invokedObject != null) {
			String ejbName = EJBNameResolver.getEJB30Name(invokedObject);
			TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(className, CallType.EJB,
					"EJB - " + ejbName);
		} else {
			TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(className, CallType.EJB,
					className);
		}
	}	
	
	@Override
	public String getName()
	{
		return NAME;
	};
	
	public String getDescription()
	{
		return DESCRIPTION;
	};
}
