/*
 * Counts the bytes passed to stream write calls for the current transaction. The size is taken
 * from the arguments as the call begins, because the matched write methods return void. Subclasses
 * choose SOCKET_WRITE or DISK_WRITE, and onMethodEndTracked does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public abstract class AWriteInterceptor extends AFastTrackedMethodInterceptor {

	/**
	 * Returns true so that paramValues holds the write's arguments, which the size is computed
	 * from below.
	 */
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId) {
		ICurrentTransactionContext txContext = TransactionMonitoringService
				.getTransactionMonitor().getCurrentTransaction();
		
		if (txContext != null) {
			int bytesRead;
			// write(byte[]) has one parameter; (byte[], off, len) carries the length third
			if(paramValues.length == 1){
				// With a single argument, the whole array is counted: write(buf) with a 512-byte
				// array reports 512.
				bytesRead = ((byte[]) paramValues[0]).length;
			} else {
				// With three arguments, the third (len) is counted, not the array size: write(buf,
				// 10, 100) reports 100.
				bytesRead = (Integer) paramValues[2];
			}
			if(bytesRead == - 1 || bytesRead == 0){
				return null;
			}
			
			// Only the two write types have cases, so any other type reports nothing.
			switch(getIOType()){
			case SOCKET_WRITE:
				txContext.getDataHandler().getResourceHandler().reportNetworkWrite(bytesRead);
				break;
			case DISK_WRITE:
				txContext.getDataHandler().getResourceHandler().reportDiskWrite(bytesRead);
				break;
			}			
		}
		
		return null;
	}

	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object bytesReadResult, int transformationId) {	}
	
	protected abstract IOType getIOType();	
}
