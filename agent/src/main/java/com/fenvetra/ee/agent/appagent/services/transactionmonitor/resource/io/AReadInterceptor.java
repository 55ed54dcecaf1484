/*
 * Counts the bytes that stream read calls return for the current transaction, once each call
 * finishes. Subclasses choose SOCKET_READ or DISK_READ through getIOType. onMethodEndTracked turns
 * the int return value into a network read report or a disk read report.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public abstract class AReadInterceptor extends AFastTrackedMethodInterceptor {

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	/**
	 * Returns true so that the read's return value reaches onMethodEndTracked as bytesReadResult.
	 */
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}

	public Object onMethodBeginTracked(Object toTrack, String className,
			String methodName, Object[] paramValues, int transformationId) {
		return null;
	}

	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object bytesReadResult, int transformationId) {
		ICurrentTransactionContext txContext = TransactionMonitoringService
				.getTransactionMonitor().getCurrentTransaction();
		
		if (txContext != null) {
			if(bytesReadResult == null){
				return;
			}
			// The matched read methods return int, so the result is unboxed directly. A result of
			// -1 marks end of stream and 0 means no data; neither is reported.
			int bytesRead = (Integer) bytesReadResult;
			if(bytesRead == - 1 || bytesRead == 0){
				return;
			}
			
			// Only the two read types have cases, so any other type reports nothing.
			switch(getIOType()){
			case SOCKET_READ:
				txContext.getDataHandler().getResourceHandler().reportNetworkRead(bytesRead);
				break;
			case DISK_READ:
				txContext.getDataHandler().getResourceHandler().reportDiskRead(bytesRead);
				break;
			}			
		}
	}
	
	protected abstract IOType getIOType();
}
