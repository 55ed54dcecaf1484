package com.cisco.mtagent.async;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.registry.MethodHandlerRegistry;
import com.cisco.mtagent.boot.utils.BootUtils;
import com.cisco.mtagent.core.AgentPicoContainer;

import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

@BootUtils.Generated
public class AsynchCorrelationInternalHandler extends MethodHandlerRegistry.MethodHandler  {

	private Logger logger;
	private AsynchCorrelationTracking asynchCorrelationTracking;
	private BootUtils bootUtils;
	private ReflectionUtils reflectionUtils;
	
	
	   
    
	
	private int callNumber=0;
	
	private TransactionCorrelationObject startingTransactionCorrelationObject;
	
	@BootUtils.Generated
	class TransactionCorrelationObject {

		final List<String> activeIdList=Collections.synchronizedList(new ArrayList<String>());
		
		TransactionCorrelationObject(){
			if (startingTransactionCorrelationObject == null)
				startingTransactionCorrelationObject = this;
		}

		void update(int callNumber) {
			activeIdList.add(Integer.toString(callNumber));
		}

		void remove(String callNumber) {
			activeIdList.remove(callNumber);
		}

	}
	

	// map of thread starters
	private final Map<Long, WeakReference<Thread>> threadStarterHash = new ConcurrentHashMap<Long, WeakReference<Thread>>();
	private final Map<String, WeakReference<Thread>> runnableOrCallerStarterHash = new ConcurrentHashMap<String, WeakReference<Thread>>();
	private final Map<Long, TransactionCorrelationObject> correlationHash = new ConcurrentHashMap<Long, TransactionCorrelationObject>();

	private final String excludeThreads[] = new String[] { "CoreAgent-", "sun.misc.Cleaner$", "java.nio.DirectByteBuffer" };

	private boolean excludeThread(Thread thread) {

		for (String excludeThread : excludeThreads)
			if (thread.getName().contains(excludeThread))
				return true;
		return false;
	}
	
	private Thread getThreadForId(boolean shouldExist, final Map<?, WeakReference<Thread>> currentHash, Object id) {
		WeakReference<Thread> weakThread = currentHash.get(id);
		if (weakThread == null) {
			if(shouldExist)
				logger.log("Thread Id "+id+" has no entry and should exist...");
			return null;
		}

		Thread thread = weakThread.get();
		if (thread == null) {
			if(shouldExist)
				logger.log("Thread Id "+id+" has a weak reference and should exist...");
			return null;
		}

		return thread;
	}

	private void cleanThreadHash(Map<?, WeakReference<Thread>> threadHash) {
		List<Object> removeList = new ArrayList<Object>();
		for (Object obj : threadHash.keySet()) {
			WeakReference<Thread> weakThread = threadHash.get(obj);

			if (weakThread == null || weakThread.get() == null)
				removeList.add(obj);
		}

		for (Object obj : removeList)
			threadHash.remove(obj);
	}

    @BootUtils.Generated
	class ActiveThreadContext {
		final AtomicInteger entryCount=new AtomicInteger();
		
		Integer callNumber;
		Thread startingThread;
		Thread launchedExecutingThread;
		TransactionCorrelationObject co;
	
		void entryExit(boolean isEntry) {
			if(isEntry)
				entryCount.incrementAndGet();
			else
				entryCount.decrementAndGet();
		}
	}
	
	private final ThreadLocal<ActiveThreadContext> activeThreadLocal = new ThreadLocal<ActiveThreadContext>();
 
		
	

	public void initProxy(final String inAgentArgs, final Instrumentation inInstHandle) {
		try {
			logger=AgentPicoContainer.getInstance(Logger.class);
			asynchCorrelationTracking=AgentPicoContainer.getInstance(AsynchCorrelationTracking.class);
			bootUtils=AgentPicoContainer.getInstance(BootUtils.class);
			reflectionUtils=AgentPicoContainer.getInstance(ReflectionUtils.class);
			runnableField = reflectionUtils.getField("target", Thread.class);
			callableField = reflectionUtils.getField("callable", FutureTask.class);

		}catch(Exception e) {
			logger.logError(false,"Error initializing "+ getClass().getName());
		}
	}
	

	private Field runnableField;
	private Field callableField;

	
	/**
	 * 
	 * Here we instrument enter and exit on the following methods: Thread.start(), Runnable.run(),
	 * Callable.call(), ExecutorService.execute(Runnable), ExecutorService.submit(Runnable)
	 * 
	 * We map the executorService.execute(Runnable r) thread id to the thread that
	 * calls execute. This allows us to follow the thread that eventually calls
	 * the run method in the Runnable r. Then we key off this thread by putting its thread id
	 * into a hash that will have the transaction correlation.
	 * 
	 * Then on runnable.run() we get the thread id running the run method, and get the entry
	 * from the execute method thread id map, then get the transaction correlation object shared by
	 * each thread to be used for the logging and tracking.
	 */
	public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
		

		if(method.equals("execute") || method.equals("submit")) {
			// Remember the thread handing the runnable or callable to the executor
			Object runnableOrCallable=args[0];
			
			// deal with sun Future impl wrapping the runnable
			if (runnableOrCallable instanceof FutureTask) {
				runnableOrCallable = getRunnableFromFutureTask(runnableOrCallable);
			}
			
			
			// deal with sun sever in http calls that start by executing Exchanges
			if(runnableOrCallable.getClass().getName().startsWith("sun.net.httpserver.ServerImpl$Exchange"))
				return;
			else if(runnableOrCallable.getClass().getName().startsWith("java.util.concurrent.FutureTask"))
				return;
			
			String stringKey=getRunnableOrCallableKey(runnableOrCallable);

			Thread existingThread = getThreadForId(false,runnableOrCallerStarterHash,stringKey);
			if (existingThread != null && existingThread != Thread.currentThread()) {
				logger.log("Duplicate RunnableOrCallable Hash - writing over it, thread is " + Thread.currentThread());
			}

			runnableOrCallerStarterHash.put(stringKey, new WeakReference<Thread>(Thread.currentThread()));
		}else if(method.equals("start")) {
			// Start a thread started from the Thread class
			
			Object runnableOrCallable=getRunnableField(inst);
			
			// If there is no runnable we have a problem, otherwise we have the thread that started the thread
			if(runnableOrCallable==null)
				runnableOrCallable=inst;
			
			if(excludeThread((Thread)inst))
				return;

			
			final long instId = ((Thread) inst).getId();
			Thread existingThread = getThreadForId(false,threadStarterHash,instId);
			if (existingThread != null && existingThread != Thread.currentThread()) {
				logger.log("Duplicate Thread Starter Hash - writing over it, thread is " + inst);
			}

			threadStarterHash.put(instId, new WeakReference<Thread>(Thread.currentThread()));

		}else if(method.equals("run") || method.equals("call")) {
			// Link the running thread to the correlation of the thread that started or submitted it
			
			synchronized(this) {
				
				
				final String stringKey=getRunnableOrCallableKey(inst);
				final Thread poolCallingThread=getThreadForId(false,runnableOrCallerStarterHash,stringKey);

				// Track transaction launched by this thread, filter out excluded threads
				final Thread executingThread = Thread.currentThread();
				
		
				
				if(excludeThread(executingThread)) {
					return;
				}

				ActiveThreadContext activeThreadContext=activeThreadLocal.get();
				
				if(activeThreadContext==null) {
					activeThreadContext=new ActiveThreadContext();
					activeThreadLocal.set(activeThreadContext);
				}
				
				if(activeThreadContext.entryCount.get()>0)
					
					return;
				
				callNumber++;
				activeThreadContext.callNumber=callNumber;
				activeThreadContext.entryExit(true);
				
				activeThreadContext.startingThread=getThreadForId(false,threadStarterHash,executingThread.getId());
				
				// Use the thread that called the runnable before the run or call
				// if that is missing, back up to the thread that launch the thread
				activeThreadContext.launchedExecutingThread = poolCallingThread!=null?poolCallingThread:activeThreadContext.startingThread;
				
				// If there is no true source of this Runnable, nothing more to do
				if(activeThreadContext.launchedExecutingThread==null)
					return;
				
				// Get the correlation object started from the calling thread, it was started in
				// start or execute
				activeThreadContext.co = correlationHash.get(activeThreadContext.launchedExecutingThread.getId());
				
				if(activeThreadContext.co==null){
					activeThreadContext.co=new TransactionCorrelationObject();
					logger.log("Creating new correlation "+activeThreadContext.co+" in thread "+Thread.activeCount());
				}	

				// Dump the info about this new async call
				AsynchCorrelationTracking.AsyncCalls ac = new AsynchCorrelationTracking.AsyncCalls(callNumber, activeThreadContext.co, activeThreadContext.startingThread, poolCallingThread!=null, className, method, executingThread,
						poolCallingThread,Long.toString(executingThread.getId()), executingThread.getState().toString(), bootUtils.getStackTrace());
				AsynchCorrelationTracking.asyncCallList.add(ac);
				
				// Now put myself on the list that has all of us for the transaction
				activeThreadContext.co.update(callNumber);
				
				// Set the correlation hash so we can find this running thread properly
				if (correlationHash.get(executingThread.getId()) != null && correlationHash.get(executingThread.getId()) != activeThreadContext.co) {
					logger.log("Duplicate Correlation Hash - writing over it, thread is " + executingThread);
				}
				
				correlationHash.put(executingThread.getId(), activeThreadContext.co);

				if(Controller.getController().isDebug())
					logger.logDebug(callNumber+" >>> Running thread " + executingThread+"("+activeThreadContext.co+") started by thread " + activeThreadContext.launchedExecutingThread+", method is "+method);
				
			}
		}

	}

	public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method,
				String signature, String id) {
		if(method.equals("run") || method.equals("call")) {
			// Remove the runnable from starting to running
			final String stringKey=getRunnableOrCallableKey(inst);		
			getThreadForId(false,runnableOrCallerStarterHash,stringKey);
			runnableOrCallerStarterHash.remove(stringKey);
			
			final Thread executingThread = Thread.currentThread();
			if(excludeThread(executingThread))
				return;	
			
			ActiveThreadContext activeThreadContext=activeThreadLocal.get();
			
			if(activeThreadContext==null || activeThreadContext.entryCount.get()!=1)
				return;
			
			
			activeThreadContext.entryExit(false);
			
			if(Controller.getController().isDebug())
				logger.logDebug(activeThreadLocal.get().callNumber+" >>> NO LONGER Running thread "  + " ("+activeThreadContext.co+") started by thread " + activeThreadContext.launchedExecutingThread+", method is "+method);

			// remove the transaction tracking for this call that we created, we are done
			if (activeThreadContext.co != null) {
				activeThreadContext.co.remove(activeThreadLocal.get().callNumber.toString());	
			}
			activeThreadLocal.remove();
		}
	}
	
	
	private String cleanTracking() {
		StringBuilder sbuf = new StringBuilder();
		//	Clean up the hashes
		cleanThreadHash(threadStarterHash);
		cleanThreadHash(runnableOrCallerStarterHash);
		sbuf.append("<br><br>Thread Starter: " + threadStarterHash);
		sbuf.append("<br><br>RunnableOrCaller: " + runnableOrCallerStarterHash);
		sbuf.append("<br><br>correlationHash: " + correlationHash);
		sbuf.append("<br><br>correlationRunning: " + startingTransactionCorrelationObject.activeIdList);
		return sbuf.toString();

	}
	
	private String getRunnableOrCallableKey(Object runnableOrCallable) {
		return runnableOrCallable.getClass()+"@"+Long.toHexString(runnableOrCallable.hashCode());
	}

	private Object getRunnableField(Object thread) {
		Object runnableOrCallable=null;
		try {
			runnableOrCallable=runnableField.get(thread);
		}catch(Exception e) {
		}
		return runnableOrCallable;
	}
	
	private Object getCallableField(Object futureTask) {
		Object runnableOrCallable=null;
		try {
			runnableOrCallable=callableField.get(futureTask);
		}catch(Exception e) {
		}
		return runnableOrCallable;
	}
	
	private Field adaptorTaskField;
	private Object getRunnableFromAdapter(Object runnableOrCallable) {
		
		try {
			if(adaptorTaskField==null)
				adaptorTaskField=reflectionUtils.getField("task",runnableOrCallable.getClass());

			runnableOrCallable=adaptorTaskField.get(runnableOrCallable);
		}catch(Exception e) {
			
		}

		return runnableOrCallable;
	}
	
	private Object getRunnableFromFutureTask(Object runnableOrCallable) {
		Object original=runnableOrCallable;
		
		runnableOrCallable=getCallableField(runnableOrCallable);
		
		// ok, if the runnable is a sun impl temp impl of RunnableAdapter
		// deal with this new class for the callable
		if(runnableOrCallable!=null && runnableOrCallable.getClass().getName().endsWith("RunnableAdapter"))
			return getRunnableFromAdapter(runnableOrCallable);
		
		
		return original;
	}
	
	

}
