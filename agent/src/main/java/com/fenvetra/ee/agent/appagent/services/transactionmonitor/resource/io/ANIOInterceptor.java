/*
 * Counts the bytes that channel read and write calls move for the current transaction, taking the
 * count from the intercepted method's return value after the call finishes. Nothing is kept at
 * method entry. Subclasses only supply an IOType through getType, and onMethodEndTracked uses that
 * type to send the count to the matching report method on the transaction's resource handler.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public abstract class ANIOInterceptor extends AFastTrackedMethodInterceptor {

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	/**
	 * Returns true so that onMethodEndTracked receives the call's return value as bytesReadResult,
	 * which is the only source of the count.
	 */
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}

	public Object onMethodBeginTracked(Object invokedObject, String className,
			String methodName, Object[] paramValues, int transformationId) {
		return null;
	}

	public void onMethodEndTracked(Object state, Object invokedObject,
			String className, String methodName, Object[] paramValues,
			Throwable thrownException, Object bytesReadResult, int transformationId) {
		ICurrentTransactionContext txContext = TransactionMonitoringService
				.getTransactionMonitor().getCurrentTransaction();
		
		// Without a current transaction or a result there is nothing to attribute, so nothing is
		// reported.
		if (txContext != null && bytesReadResult != null) {
			int bytesRead;
			// scattering/gathering channel calls return long, single-buffer calls return int
			if(bytesReadResult.getClass().getName().equals(Long.class.getName())){
				// A Long result comes from the read0/write0 rules, which match a long return type;
				// for example, 8192L becomes 8192 here.
				bytesRead = (int) ((Long) bytesReadResult).longValue();
			} else {
				// Any other non-null result is unboxed as an Integer, matching the int-returning
				// read and write rules.
				bytesRead = (Integer) bytesReadResult;
			}
			
			// A result of -1 (end of stream) or 0 moves no bytes, so the method returns without
			// reporting.
			if(bytesRead == - 1 || bytesRead == 0){
				return;
			}
			
			// The subclass's type picks the counter. Reads and writes can share this path because
			// channel calls of both kinds return their byte count.
			switch(getType()){
			case SOCKET_READ:
				txContext.getDataHandler().getResourceHandler().reportNetworkRead(bytesRead);
				break;
			case SOCKET_WRITE:
				txContext.getDataHandler().getResourceHandler().reportNetworkWrite(bytesRead);
				break;
			case DISK_READ:
				txContext.getDataHandler().getResourceHandler().reportDiskRead(bytesRead);
				break;
			case DISK_WRITE:
				txContext.getDataHandler().getResourceHandler().reportDiskWrite(bytesRead);
				break;
			}
		}
	}
	
	protected abstract IOType getType();

}
