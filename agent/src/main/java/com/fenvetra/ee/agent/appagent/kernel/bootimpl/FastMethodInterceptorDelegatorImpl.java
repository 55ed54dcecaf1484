/*
 * Dispatches the begin and end callbacks of instrumented methods to fast interceptors that the
 * registry resolves by id, catching any Exception so it does not reach the instrumented code. The
 * public safe* entry points first check the disabled flags and a per-thread re-entrancy guard,
 * then delegate to the NoReentrantCheck variants. Those resolve the interceptor, skip it when the
 * break array flags the transformation, mark the thread as running an interceptor, and optionally
 * time the call through the shared measurer. When usePrivilegedAction is set, the call runs
 * through a reusable per-thread PrivilegedAction wrapper under AccessController.doPrivileged. The
 * object that begin returns is what end later receives as state.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.boot.ThreadInterceptorStateChangeNotifier;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BreakTracker;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptorDelegator;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class FastMethodInterceptorDelegatorImpl extends BaseMethodInterceptorDelegatorImpl
        implements IFastMethodInterceptorDelegator
{

    /**
     * Selects which callback the privileged wrapper invokes, and tells the measurer whether a
     * begin or an end call just completed.
     */
    public enum CallType { METHOD_BEGIN, METHOD_END }

    /**
     * One instance per thread is kept in tlInterceptorWrapper and reused for every privileged
     * call: setArgsForMethodBegin or setArgsForMethodEnd loads the fields, then
     * AccessController.doPrivileged calls run, which reads them back.
     */
    private static final class InterceptorInvocationWrapper implements PrivilegedAction<Object> {
        private CallType callType;
        private int transformationId;
        private int fastInterceptorId;
        private Object invokedObject;
        private Object state;
        private Object returnValue;
        private Throwable thrownException;
        private String className;
        private String methodName;
        private Object[] paramValues;
        
        private IFastMethodInterceptor interceptor;
        
        
        InterceptorInvocationWrapper(){
            
        }

        /**
         * Leaves state, returnValue and thrownException untouched, because the METHOD_BEGIN branch
         * of run never reads them.
         */
        void setArgsForMethodBegin(IFastMethodInterceptor interceptor, int fastInterceptorId,
        		int transformationId,
        		Object invokedObject,
				String className,
				 String methodName,
				 Object[] paramValues)
        {
        	 callType = CallType.METHOD_BEGIN;
			 this.interceptor = interceptor;
			 
			 this.fastInterceptorId = fastInterceptorId;
			 this.transformationId = transformationId;
			 this.invokedObject = invokedObject;
			 
			 this.className = className;
			 
			 this.methodName = methodName;
			 this.paramValues = paramValues;
        }

        /**
         * Unlike the begin setter, this also records state, returnValue and thrownException, which
         * onMethodEnd needs.
         */
        void setArgsForMethodEnd(IFastMethodInterceptor interceptor,
    		int fastInterceptorId,
        	int transformationId,
        	Object invokedObject,
			String className,
			 String methodName,
			 Object[] paramValues,
			 Object state,
			 Object returnValue,
			 Throwable thrownException)
        {
			 this.interceptor = interceptor;
			 callType = CallType.METHOD_END;
			 
			 this.fastInterceptorId = fastInterceptorId;
			 this.transformationId = transformationId;
			 this.invokedObject = invokedObject;
			 
			 this.className = className;
			 
			 this.methodName = methodName;
			 this.paramValues = paramValues;
			 this.state = state;
			 
			 this.returnValue = returnValue;
			 this.thrownException = thrownException;
        }

		/**
		 * Timing is reported only when the interceptor returns normally; if it throws,
		 * onFastInterceptorCallComplete is skipped and the exception passes out of doPrivileged to
		 * the caller's catch. The finally blocks still drop the references this call loaded.
		 */
		public Object run() {
			Object returnObject = null;
			long startTimeInNanos =  0;
			long startCPUTimeInNanos = 0;
			IInterceptorMeasurer interceptorMeasurer = BaseMethodInterceptorDelegatorImpl.interceptorMeasurer;
			// A start time stays 0 unless a measurer is installed and it reports that measurement
			// started for this interceptor id.
			if(interceptorMeasurer != null
					&& interceptorMeasurer.isFastInterceptorMeasurementStarted(fastInterceptorId, interceptor)){
				startTimeInNanos = interceptorMeasurer.getStartTimeInNanos();
				startCPUTimeInNanos = interceptorMeasurer.getStartCPUTimeInNanos();
			}
			switch (callType) {
			case METHOD_BEGIN:
				try {
				returnObject = interceptor.onMethodBegin(this.invokedObject, this.className, this.methodName,
						this.paramValues, this.transformationId);
				// A nonzero start time serves as the flag that measurement started. For example,
				// with no measurer installed startTimeInNanos stays 0 and nothing is reported.
				if(startTimeInNanos != 0){
					interceptorMeasurer.onFastInterceptorCallComplete(startTimeInNanos, startCPUTimeInNanos, fastInterceptorId,
							interceptor, CallType.METHOD_BEGIN);
				}
				}
				finally
				{
					// Cleared because the wrapper lives on in the ThreadLocal after the call, and
					// would otherwise keep the instrumented object and its arguments reachable.
					this.invokedObject = null;
					this.paramValues = null;
				}
				break;
			case METHOD_END:
				try {
					interceptor.onMethodEnd(state, this.invokedObject, this.className, 
							this.methodName, this.paramValues, this.thrownException, this.returnValue, transformationId);
					if(startTimeInNanos != 0){
						interceptorMeasurer.onFastInterceptorCallComplete(startTimeInNanos, startCPUTimeInNanos,
								fastInterceptorId, interceptor, CallType.METHOD_END);
					}
				}
				finally
				{
					this.invokedObject = null;
					this.paramValues = null;
					
					// The end path also drops the exception and the return value; state and the
					// other fields remain until the next call overwrites them.
					this.thrownException = null;
					this.returnValue = null;
				}
				break;
			}
	        
			return returnObject;
		}
    }

	/**
	 * Filled lazily by runInterceptorMethodBegin and runInterceptorMethodEnd on a thread's first
	 * privileged call.
	 */
	static ThreadLocal<InterceptorInvocationWrapper> tlInterceptorWrapper = new ThreadLocal<InterceptorInvocationWrapper>();

    /**
     * Returned by begin when the agent is disabled. safeOnMethodEnd compares state against it by
     * identity and then skips the end callback.
     */
    private Object disabledMarker = new Object();

    /**
     * When retransformation is unsupported, both dispatch paths consult BreakTracker's array
     * before calling the interceptor.
     */
    private static final boolean IS_RE_TRANSFORM_NOT_SUPPORTED =  
    			!AgentEntryPoint.reTransformSupported;
    
    /**
     * The bytecode name of constructors. safeOnMethodEnd skips a constructor end whose
     * invokedObject is null.
     */
    private static final String CONSTRUCTOR_METHOD_NAME = "<init>";

    
	/**
	 * Per-thread guard: while a dispatch is in progress it holds that call's transformationId, and
	 * isSet makes nested begin or end dispatches on the same thread return early. Each holder
	 * starts from MutableTransformationId(0).
	 */
	private ThreadLocal<MutableTransformationId> reentrantCheck = new ThreadLocal<MutableTransformationId>(){
        protected MutableTransformationId initialValue(){
        	return new  MutableTransformationId(0);
        }
	};
	
	private final IFastInterceptorClassRegistry interceptorClassRegistry = FastInterceptorClassRegistryBoot.getRegisteredImplementation();
	
	
	/**
	 * Reads this thread's guard holder, so it gives the id set by a dispatch that is in progress
	 * on the current thread.
	 */
	public final int getTransformationId(){
		return this.reentrantCheck.get().getValue();
	}

    public final void setAgentDisabled(boolean disabled){ this.agentDisabled = disabled; }

    /**
     * Returns disabledMarker when disabled, null when the call is not dispatched, is re-entrant or
     * fails, and otherwise the interceptor's return value. The guard is taken only when
     * shouldIgnoreReEntrantCheckOnBegin returns true. For example, if an interceptor's
     * onMethodBegin calls another instrumented method on the same thread, the inner call sees
     * isSet and returns null.
     */
    public final Object safeOnMethodBegin(int fastInterceptorId, int transformationId, Object invokedObject, String className, String methodName, Object[] paramValues)
    {
    	try{
        if(agentDisabled || disabled){
            return disabledMarker;
        }
        
        // A true result here skips the interceptor without touching the guard.
        if(interceptorClassRegistry.shouldNotDispatchFMID(fastInterceptorId))
        	return null;
        
        MutableTransformationId mutableTransformationId = null;
        if(interceptorClassRegistry.shouldIgnoreReEntrantCheckOnBegin(fastInterceptorId)){
        	mutableTransformationId = reentrantCheck.get();
        	if(mutableTransformationId.isSet()){
        		//re-entrant call here. stop interception
        		return null;        		
        	}else{
        		mutableTransformationId.setValue(transformationId);
        	}
        }
        
        try
        {
        	return  safeOnMethodBeginNoReentrantCheck(fastInterceptorId, transformationId, 
        			invokedObject, className, methodName, paramValues);
        	
        }
        finally
        {
        	// mutableTransformationId is non-null only if this call set the guard, so a begin that
        	// did not take the guard never resets a marker owned by an outer dispatch.
        	if(mutableTransformationId != null){
        		mutableTransformationId.reset();
        	}
        }
    	}catch(Exception e){
    		// Any Exception from the registry checks or the dispatch becomes a null result.
    		return null;
    	}
    	
    }
    
    /**
     * Skips the disabled checks and the re-entrancy guard; exceptions still become null.
     */
    public final Object safeOnMethodBeginNoReentrantCheck(int fastInterceptorId, int transformationId, 
    		Object invokedObject, String className, String methodName, Object[] paramValues)
    {
    	try{
        return  safeOnMethodBeginNoReentrantCheck_interceptorInvocation( fastInterceptorId,  transformationId,
   				invokedObject, className, methodName, paramValues);
    	}catch(Exception e){
    		return null;
    	}
    }

	/**
	 * Order of steps: resolve the interceptor, check the break array, then run it, either
	 * privileged or inline. The running-on-thread flag and the InterceptorTimer begin/end pair are
	 * released in the finally, even when the interceptor throws.
	 */
	private Object safeOnMethodBeginNoReentrantCheck_interceptorInvocation(int fastInterceptorId, int transformationId,
			Object invokedObject, String className, String methodName, Object[] paramValues) {
		IFastMethodInterceptor interceptor = interceptorClassRegistry.getFastInterceptorInstance(fastInterceptorId);
        // An unknown id only logs a warning, and the instrumented method continues with a null
        // result.
        if(interceptor == null){
        	safeWarn("WARNING: FastMethodInterceptor id "+fastInterceptorId+" invalid. "+
            "Interceptor invoke failed on "+className+"."
            +methodName, null);
            return null;
        }
        
        try{
        if(IS_RE_TRANSFORM_NOT_SUPPORTED){
        	// Only ids 1 to 4999 are checked, and a true entry suppresses the call. Ids outside
        	// that range, and any Throwable from reading the array, fall through to normal
        	// dispatch.
        	if(transformationId >0 && transformationId <5000){
        		if(BreakTracker.getBreakerArray()[transformationId]){
        			return null;
        		}
        	}
        }
        }catch(Throwable e){
        	//most likely array out of bounds
        }
        try
        {
        	
            try {
            	// Set before the call and cleared in the finally below. The early returns above
            	// happen before this try and so never set it.
            	ThreadInterceptorStateChangeNotifier.getInstance().setInterceptorRunningOnThread(true);
            	
            	if(InterceptorTimer.ENABLED){
                	InterceptorTimer.onBeginBegin(transformationId);
                }
            	if(usePrivilegedAction){
            		return runInterceptorMethodBegin(interceptor, fastInterceptorId, transformationId,
            				invokedObject, className, methodName,paramValues);
            	}else{
            		// Inline copy of the measurement logic in InterceptorInvocationWrapper.run,
            		// for when no privileged action is used.
            		long startTimeInNanos =  0;
        			long startCPUTimeInNanos = 0;
        			IInterceptorMeasurer interceptorMeasurer = BaseMethodInterceptorDelegatorImpl.interceptorMeasurer;
        			if(interceptorMeasurer != null
        					&& interceptorMeasurer.isFastInterceptorMeasurementStarted(fastInterceptorId, interceptor)){
        				startTimeInNanos = interceptorMeasurer.getStartTimeInNanos();
        				startCPUTimeInNanos = interceptorMeasurer.getStartCPUTimeInNanos();
        			}
            		
            		Object ret= interceptor.onMethodBegin(invokedObject, className, methodName,paramValues, transformationId);
            		if(startTimeInNanos != 0){
            			interceptorMeasurer.onFastInterceptorCallComplete(startTimeInNanos, startCPUTimeInNanos, fastInterceptorId,
            					interceptor, CallType.METHOD_BEGIN);
            		}
            		return ret;
            	}
            	
            } catch (Exception t) {
                // An interceptor failure is logged and turned into null, so the instrumented
                // method still runs.
                safeWarn("WARNING: Error thrown by FastMethodInterceptor's onMethodBegin for "+interceptor.getClass().getName()+" : " + t.getMessage(), t);
                return null;
            } 			
        }
        finally
        {
        	if(InterceptorTimer.ENABLED){
            	InterceptorTimer.onBeginEnd(transformationId);
            }
        	ThreadInterceptorStateChangeNotifier.getInstance().setInterceptorRunningOnThread(false);
        }
	}

    /**
     * Exits early for a constructor with a null target, or when begin returned disabledMarker.
     * Unlike begin, the re-entrancy guard is always applied here, and every Exception is
     * discarded.
     */
    public final void safeOnMethodEnd(int fastInterceptorId, int transformationId,Object invokedObject, String className, String methodName, Object[] paramValues, Object state, Throwable thrownException, Object returnValue)
    {
    	try{

		// The null check comes first, so methodName is compared only when invokedObject is null; a
		// null methodName in that case throws, and the outer catch swallows it.
		if (invokedObject == null && methodName.equals(CONSTRUCTOR_METHOD_NAME)) {
		    return;
		}

		if(state == disabledMarker){
			return;
		}

		//check for re-entrant call
		MutableTransformationId mutableTransformationId = reentrantCheck.get();
		if(mutableTransformationId.isSet()){
			//re-entrant call here. stop interception
			return;        		
		}else{
			mutableTransformationId.setValue(transformationId);
		}

		try
		{
			safeOnMethodEndNoReentrantCheck(fastInterceptorId, transformationId, invokedObject, className, methodName, 
					paramValues, state, thrownException, returnValue);

		}
		finally
		{
			// Reset in finally so that a failing end does not leave the thread marked as
			// re-entrant for later calls.
			mutableTransformationId.reset();
		}
    	}catch(Exception e){

    	}
    }
    
    
    
    /**
     * No disabled check and no guard; exceptions are discarded.
     */
    public final void safeOnMethodEndNoReentrantCheck(int fastInterceptorId, int transformationId,Object invokedObject, String className, String methodName, Object[] paramValues, Object state, Throwable thrownException, Object returnValue)
    {
    	
    	try{    	
    	safeOnMethodEndNoReentrantCheck_interceptorInvocation( fastInterceptorId,  transformationId,
				invokedObject,  className,  methodName,  paramValues,  state,
				thrownException,  returnValue);
    	
    	}catch(Exception e){
    	
    	}
    }

	/**
	 * Mirrors the begin path: lookup, break-array check, flag and timer bracketing, then a
	 * privileged or inline call with optional measurement. Nothing is returned.
	 */
	private void safeOnMethodEndNoReentrantCheck_interceptorInvocation(int fastInterceptorId, int transformationId,
			Object invokedObject, String className, String methodName, Object[] paramValues, Object state, Throwable thrownException,
			Object returnValue) {
		IFastMethodInterceptor interceptor = interceptorClassRegistry.getFastInterceptorInstance(fastInterceptorId);
        if(interceptor == null){
        	safeWarn("WARNING: FastMethodInterceptor id "+fastInterceptorId+" invalid. "+
            "Interceptor invoke failed.", null);
            return;
        }
        
        try{
        if(IS_RE_TRANSFORM_NOT_SUPPORTED){
        	// Same range check as on begin: ids 1 to 4999 with a true entry skip the end callback.
        	if(transformationId >0 && transformationId <5000){
        		if(BreakTracker.getBreakerArray()[transformationId]){
        			return ;
        		}
        	}
        }
        }catch(Throwable e){
        //most likely array out of bounds
        }
            try {
            	ThreadInterceptorStateChangeNotifier.getInstance().setInterceptorRunningOnThread(true);

            	if(InterceptorTimer.ENABLED){
            		InterceptorTimer.onEndBegin(transformationId);
            	}
            	
            	if(usePrivilegedAction){
            		runInterceptorMethodEnd(interceptor, fastInterceptorId, transformationId, invokedObject, className, methodName, paramValues,
            				state, returnValue, thrownException);
            	}else{
            		long startTimeInNanos =  0;
        			long startCPUTimeInNanos = 0;
        			IInterceptorMeasurer interceptorMeasurer = BaseMethodInterceptorDelegatorImpl.interceptorMeasurer;
        			if(interceptorMeasurer != null
        					&& interceptorMeasurer.isFastInterceptorMeasurementStarted(fastInterceptorId, interceptor)){
        				startTimeInNanos = interceptorMeasurer.getStartTimeInNanos();
        				startCPUTimeInNanos = interceptorMeasurer.getStartCPUTimeInNanos();
        			}
            		
            		interceptor.onMethodEnd(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
            		if(startTimeInNanos != 0){
            			interceptorMeasurer.onFastInterceptorCallComplete(startTimeInNanos, startCPUTimeInNanos,
            					fastInterceptorId, interceptor, CallType.METHOD_END);
            		}
            	}
            	
            } catch (Exception t) {
                // Logged only; end never returns a value, so the failure is not passed on.
                safeWarn("WARNING: Error thrown by FastMethodInterceptor's onMethodEnd for "+interceptor.getClass().getName()+" : " + t.getMessage(), t);
            }
        	finally
        	{
        		if(InterceptorTimer.ENABLED){
            		InterceptorTimer.onEndEnd(transformationId);
            	}
        		ThreadInterceptorStateChangeNotifier.getInstance().setInterceptorRunningOnThread(false);
        	}
	}

    /**
     * No disabled flag, re-entrancy guard or exception handling applies here. An unknown id
     * returns silently, and an exception from onMethodMiddle reaches the instrumented code.
     */
    public void safeOnMethodMiddle(int fastInterceptorId, int transformationId, int midMethodId, Object invokedObject, String className, String methodName, Object[] paramValues, Object[] localVars, int lineNum)
    {
    	
        IFastMethodInterceptor interceptor = interceptorClassRegistry.getFastInterceptorInstance(fastInterceptorId);
        if(interceptor == null){
            return;
        }
        interceptor.onMethodMiddle(invokedObject, className, methodName, paramValues, localVars, lineNum,
        		transformationId, midMethodId);
    }
    
    
    /**
     * The arguments must be loaded into the thread's wrapper before doPrivileged invokes run. The
     * wrapper is created on first use and kept for later calls.
     */
    static void runInterceptorMethodEnd(IFastMethodInterceptor interceptor,int fastInterceptorId,
    		int transformationId,
    		Object invokedObject, 
			String className,
			 String methodName,
			 Object[] paramValues,
			 Object state,
			 Object returnValue,
			 Throwable thrownException
    		){
    
    	
    	InterceptorInvocationWrapper interceptorWrapper =tlInterceptorWrapper.get();
    	if(interceptorWrapper == null){
    		interceptorWrapper = new InterceptorInvocationWrapper();
    		tlInterceptorWrapper.set(interceptorWrapper);
    	}
    	interceptorWrapper.setArgsForMethodEnd(interceptor, fastInterceptorId, transformationId, invokedObject, className, methodName, paramValues, state, returnValue, thrownException);
    	AccessController.doPrivileged(interceptorWrapper);
    }
    
	/**
	 * Same steps as the end variant, but passes back the object from onMethodBegin that run
	 * returns.
	 */
	static Object runInterceptorMethodBegin(IFastMethodInterceptor interceptor,int fastInterceptorId,
			int transformationId,
			Object invokedObject, 
			String className,
			 String methodName,
			 Object[] paramValues
			){
		InterceptorInvocationWrapper interceptorWrapper =tlInterceptorWrapper.get();
		if(interceptorWrapper == null){
			interceptorWrapper = new InterceptorInvocationWrapper();
			tlInterceptorWrapper.set(interceptorWrapper);
		}
		interceptorWrapper.setArgsForMethodBegin(interceptor, fastInterceptorId, transformationId, invokedObject, className, methodName, paramValues);
		return AccessController.doPrivileged(interceptorWrapper);
	}
}
