package com.cisco.mtagent.async;

import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.utils.HTMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@BootUtils.Generated
public class AsynchCorrelationTracking {
	
	private final HTMLUtils htmlUtils;

	public AsynchCorrelationTracking(HTMLUtils htmlUtils) {
		this.htmlUtils=htmlUtils;
	}
	
	static final List<AsyncCalls> asyncCallList=Collections.synchronizedList(new ArrayList<AsyncCalls>());
	
	
	@BootUtils.Generated
	public static class AsyncCalls {

		final Thread callerThread;
		final  Thread realCallerThread;
		final String targetClass;
		final String method;
		
		final Thread targetThread;
		final String threadId;
		final String state;
		final long stamp = System.currentTimeMillis();
		final String stack;
		final int callNumber;
		
		final AsynchCorrelationInternalHandler.TransactionCorrelationObject co;
		final String listInfo;
		final boolean executorMode;

		public AsyncCalls(int callNumber, AsynchCorrelationInternalHandler.TransactionCorrelationObject co, Thread callerThread, boolean executorMode,
				String targetClass, String method, Thread targetThread, Thread realCallerThread, String threadId, String state,
				String stack) {

			this.callerThread = callerThread;
			this.realCallerThread = realCallerThread;
			
			this.targetClass = targetClass;
			this.method = method;
			this.threadId = threadId;
			this.state = state;
			this.targetThread = targetThread;
			this.stack = stack;
			this.callNumber = callNumber;
			this.co=co;
			this.executorMode = executorMode;
			
			this.listInfo=co.activeIdList.toString();
			
		}
	}

	public String doVerify() {

		// first get the correlation hashes distinct

		List<Object> correlationList = new ArrayList<Object>();
		for (AsyncCalls asyncCall : asyncCallList) {
			if (!correlationList.contains(asyncCall.co))
				correlationList.add(asyncCall.co);
		}

		int count = 0;
		StringBuilder sb = new StringBuilder();
		for (Object obj : correlationList) {
			count++;
			if (obj == null)
				sb.append("<br>" + count + ": null");
			else
				sb.append("<br>" + count + ": " + obj);
		}

		return sb.toString();

	}

	public String showAsyncCalls() {
		String sort = null;
		List<Object[]> rowList=new ArrayList<Object[]>();
		
		final String columns[]=new String[]{
				"IdNumber","Stamp","OtherAsyncRunningById","CorrelationHash","ThreadCreatingThreadOrPool","ThreadCallingRunnable(Thread Pool)","ThreadRunnable","ExecutorMode","RunnableClass","RunOrCallMethod","ThreadRunnableId","ThreadRunnableState","CurrentThreadStack"};
		StringBuilder sbuf = new StringBuilder();
		htmlUtils.addHTMLTable("Async Calls", sbuf, columns);
		Object row[]=null;
		for (AsyncCalls asyncCall : asyncCallList) {		
			rowList.add(new Object[]{asyncCall.callNumber,new Date(asyncCall.stamp).toString(),asyncCall.listInfo,asyncCall.co,asyncCall.callerThread,asyncCall.realCallerThread,
					asyncCall.targetThread,asyncCall.executorMode,asyncCall.targetClass,asyncCall.method,asyncCall.threadId,asyncCall.state,asyncCall.stack});
		}
	
		htmlUtils.cookRows(sbuf, rowList,-1,true);
		return sbuf.toString();
	}

}
