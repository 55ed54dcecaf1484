/*
 * Holds the interceptors attached to one instrumented method and runs them as it begins and ends.
 * The constructor resolves each class name to a registry object or a new instance.
 * safeOnMethodBegin runs them in array order and safeOnMethodEnd in reverse, each through
 * invokeOnBegin or invokeOnEnd, which skip ids whose breaker is set, feed InterceptorTimer and the
 * slow-interceptor measurer, and log exceptions instead of throwing. A per-thread
 * MutableTransformationId turns away calls that arrive while the thread is inside interceptor
 * code. With usePrivilegedAction on, calls go through AccessController.doPrivileged via a reused
 * per-thread wrapper.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.boot.ThreadInterceptorStateChangeNotifier;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BreakTracker;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class MethodInterceptorDelegatorImpl extends BaseMethodInterceptorDelegatorImpl implements IMethodInterceptorDelegator
{
    /**
     * Selects what InterceptorInvocationWrapper.run does. The METHOD_ values call the interceptor
     * directly and report slow calls, while the SAFE_ON_ values go through invokeOnBegin or
     * invokeOnEnd.
     */
    public static enum CallType {
        METHOD_BEGIN, METHOD_END, SAFE_ON_METHOD_BEGIN, SAFE_ON_METHOD_END
    }
    
    /**
     * A privileged action whose arguments are set before each doPrivileged call and cleared after
     * it. One instance per thread per delegator therefore serves every call instead of a new
     * object each time.
     */
    private static final class InterceptorInvocationWrapper implements PrivilegedAction<Object> {
        
        private CallType callType;
        private AMethodInterceptor interceptor;
        private MethodExecutionEnvironment env;
        private MethodInterceptorDelegatorImpl mid;
        
        InterceptorInvocationWrapper() {}
        
        void setArgs(CallType callType, AMethodInterceptor interceptor, MethodExecutionEnvironment env, MethodInterceptorDelegatorImpl mid) {
            this.callType = callType;
            this.interceptor = interceptor;
            this.env = env;
            this.mid = mid;
        }
        
        void clear() {
            this.interceptor = null;
            this.env = null;
            this.mid = null;
        }


        /**
         * Start times are fetched for every call type, but only the METHOD_ cases report them; the
         * SAFE_ON_ cases hand off to invokeOnBegin or invokeOnEnd, which measure on their own. A
         * start time of 0 counts as not measuring, so onSlowInterceptorCallComplete runs only when
         * a nonzero start was obtained.
         */
        public Object run() {
            long startTimeInNanos = 0;
            long startCPUTimeInNanos = 0;
            IInterceptorMeasurer interceptorMeasurer = BaseMethodInterceptorDelegatorImpl.interceptorMeasurer;
            if (interceptorMeasurer != null && interceptorMeasurer.isSlowInterceptorMeasurementStarted(env, interceptor)) {
                startTimeInNanos = interceptorMeasurer.getStartTimeInNanos();
                startCPUTimeInNanos = interceptorMeasurer.getStartCPUTimeInNanos();
            }
            switch(this.callType) {
            case METHOD_BEGIN : 
                interceptor.onMethodBegin(env);
                if (startTimeInNanos != 0)
                    interceptorMeasurer.onSlowInterceptorCallComplete(startTimeInNanos, startCPUTimeInNanos, env, interceptor, CallType.METHOD_BEGIN);
                break;
            case METHOD_END :
                interceptor.onMethodEnd(env);
                if (startTimeInNanos != 0)
                    interceptorMeasurer.onSlowInterceptorCallComplete(startTimeInNanos, startCPUTimeInNanos, env, interceptor, CallType.METHOD_END);
                break;
            case SAFE_ON_METHOD_BEGIN :
                // With usePrivilegedAction on, invokeOnBegin calls runInterceptor again and reuses
                // this same wrapper. That works because callType was already read, and env and
                // interceptor were already passed as arguments, before the inner setArgs
                // overwrites them and the inner clear empties them.
                mid.invokeOnBegin(env, interceptor);
                break;
            case SAFE_ON_METHOD_END :
                mid.invokeOnEnd(env, interceptor);
                break;
            }

            return null;
        }
        
    }

	
	/**
	 * One wrapper per thread for this delegator instance, created lazily by runInterceptor.
	 */
	final ThreadLocal<InterceptorInvocationWrapper> tlInterceptorWrapper = new ThreadLocal<InterceptorInvocationWrapper>();
	
	//Checking if this jvm doesn't support retransformation of methods.
    private static final boolean IS_RE_TRANSFORM_NOT_SUPPORTED = !AgentEntryPoint.reTransformSupported ;
    


	
	/**
	 * Per-thread marker shared by all delegators. It is set before any interceptor work on the
	 * thread, holds the current transformation id once invokeOnBegin or invokeOnEnd stores it, and
	 * is reset in finally by the constructor and the safe methods.
	 */
	private static ThreadLocal<MutableTransformationId> reentrantCheck = new ThreadLocal<MutableTransformationId>() {
        @Override
        protected MutableTransformationId initialValue() {
            return new MutableTransformationId(0);
        }
    };
    
    /**
     * Reads this thread's marker, so interceptor code can learn which transformation it runs for;
     * invokeOnBegin and invokeOnEnd store the id before each call.
     */
    public final int getTransformationId() {
        return reentrantCheck.get().getValue();
    }

    /**
     * Holds either one AMethodInterceptor or an AMethodInterceptor[] matching the class names. It
     * is null when the constructor returned early or a single-class setup failed. Array slots can
     * be null, and invokeOnBegin and invokeOnEnd skip them.
     */
    private Object interceptors;


    public MethodInterceptorDelegatorImpl() {
    }

    /**
     * Reads both arrays index for index. Ids are set only on newly created instances, never on
     * objects returned by the registry.
     */
    @SuppressWarnings("unchecked")
	public MethodInterceptorDelegatorImpl(String[] interceptorClassNames, int[] transformationIds) {
        //Initialize the interceptor objects from the parameterized list of classnames
        try
        {
            if (agentDisabled || disabled) {
                return;
            }

            // Returning, if the caller of this method is already executing inside the interceptor code
            if (reentrantCheck.get().isSet()) {
                return;
            }

            // Marks the thread so that instrumented code reached from the registry lookup or
            // newInstance below returns at its reentrancy check instead of building or running
            // interceptors recursively.
            reentrantCheck.get().setAsUnknown();
            try
            {
            	if (interceptorClassNames.length == 1)
            	{
            		// A registry object, when present, is used as is, and setTransformationId is
            		// not called on it.
            		interceptors = InterceptorClassRegistry.getStaticInterceptorObject( interceptorClassNames[0]);
    				if (interceptors == null)
    				{
    					Class<? extends AMethodInterceptor> interceptorClass = getInterceptorClass(interceptorClassNames[0]);
    					if (interceptorClass != null)
    					{
		    				try {
		    					// Only a freshly created instance gets its transformation id. If
		    					// creation fails, the warning is logged, interceptors stays null
		    					// and the delegator does nothing later.
		    					interceptors = (AMethodInterceptor) interceptorClass.newInstance();
		    					((AMethodInterceptor)interceptors).setTransformationId(transformationIds[0]);
		    				}
		    				catch (Throwable t)
		    				{
		                        this.safeWarn("Error while creating MethodInterceptor instance for " + interceptorClassNames[0] + " : " + t.getMessage(), t);
		    				}
    					}
    				}
            	}
            	else
            	{
            		// Zero class names give an empty array, so the begin and end loops do nothing.
            		// A slot whose class is not found or fails to instantiate stays null while the
            		// others are still filled.
            		interceptors = new AMethodInterceptor[interceptorClassNames.length];
            		for (int i = 0; i < interceptorClassNames.length; i++)
            		{
	            		((AMethodInterceptor[])interceptors)[i] = InterceptorClassRegistry.getStaticInterceptorObject( interceptorClassNames[i]);
	    				if (((AMethodInterceptor[])interceptors)[i] == null)
	    				{
	    					Class<? extends AMethodInterceptor> interceptorClass = getInterceptorClass(interceptorClassNames[i]);
	    					if (interceptorClass != null)
	    					{
	    						try {
			    					((AMethodInterceptor[])interceptors)[i] = (AMethodInterceptor) interceptorClass.newInstance();
			    					((AMethodInterceptor[])interceptors)[i].setTransformationId(transformationIds[i]);
			    				}
	    						catch (Throwable t)
			    				{
			                        this.safeWarn("Error while creating MethodInterceptor instance for " + interceptorClassNames[i] + " : " + t.getMessage(), t);
			    				}
	    					}
	    				}
            		}
            	}
            } finally {
            	// The marker is reset even when resolution fails, so later calls on this thread
            	// are not turned away.
            	reentrantCheck.get().reset();
            }
        }
        catch (Throwable e) {
            // errors during construction are ignored
        }
    }
    
	/**
	 * Returns null after a warning when the registry has no class for the name; callers then leave
	 * the slot empty.
	 */
	private final Class<? extends AMethodInterceptor> getInterceptorClass(String interceptorClassName)  {
		Class<? extends AMethodInterceptor> interceptorClass = InterceptorClassRegistry.getClass(interceptorClassName);
		if (interceptorClass == null)
		{
			this.safeWarn("Error while creating MethodInterceptor instance for " + interceptorClassName + " : Could not find class.", null);
		}
		return interceptorClass;
	}


    /**
     * Entry point for method begin. It does nothing when there are no interceptors or when the
     * thread is already inside interceptor code.
     */
    public final void safeOnMethodBegin(MethodExecutionEnvironment env)
    {
        try {
            if (interceptors == null) {
                return;
            }
            // Returning, if the caller of this method is already executing inside the interceptor code
            if (reentrantCheck.get().isSet()) {
                return;
            }

            reentrantCheck.get().setAsUnknown();
            try{
                // The running-on-thread flag is set only after the null and reentrancy checks.
                ThreadInterceptorStateChangeNotifier.getInstance().setInterceptorRunningOnThread(true);
                // When only one class name was given, the field holds the interceptor itself
                // rather than an array.
                if (interceptors instanceof AMethodInterceptor)
                {
                	if ( usePrivilegedAction )
            			runInterceptor(CallType.SAFE_ON_METHOD_BEGIN, (AMethodInterceptor) interceptors, env);
        			else
        				this.invokeOnBegin(env, (AMethodInterceptor) interceptors);
                }
                else
                {
	                // Runs in array order, index 0 first; safeOnMethodEnd walks the same array in
	                // reverse.
	                for (int i = 0; i < ((AMethodInterceptor[])interceptors).length; i++)
	                {
	                	if ( usePrivilegedAction )
	                		runInterceptor(CallType.SAFE_ON_METHOD_BEGIN, ((AMethodInterceptor[])interceptors)[i], env);
	                	else
	                		this.invokeOnBegin(env, ((AMethodInterceptor[])interceptors)[i]);
	                }
                }
            } finally {
            	// Both flags are cleared in finally, so an Error thrown by an interceptor still
            	// leaves the thread unmarked.
            	reentrantCheck.get().reset();
                ThreadInterceptorStateChangeNotifier.getInstance().setInterceptorRunningOnThread(false);
            }
        } catch (Throwable t) {
            try {
                safeWarn("Fatal error: ", t);
            } catch (Throwable e) {
                // Catch block is required. We don't want to throw any exception up from here
            }
            // Rethrows, cast to Error, only the Throwables that shouldPropagateErrorToApplication
            // accepts. Everything else is logged and stops here, so the instrumented method
            // carries on.
            if (BaseMethodInterceptorDelegatorBoot.shouldPropagateErrorToApplication(t))
                throw (Error) t;
        }
    }
    
    private final void invokeOnBegin(MethodExecutionEnvironment env, AMethodInterceptor interceptor)
    {
        int transformationId = 0;
        try {
            if (interceptor != null) {
                transformationId = interceptor.getTransformationId();

                try {
                    // Consulted only when the JVM cannot retransform and the id is below 5000. An
                    // index outside the breaker array throws, the catch ignores it, and the
                    // interceptor still runs.
                    if (IS_RE_TRANSFORM_NOT_SUPPORTED && transformationId < 5000 && BreakTracker.getBreakerArray()[transformationId]) {
                        // breaker set for this transformation, skip the interceptor
                        return;
                    }
                } catch (final Throwable t) {
                    // ignore failures looking up the breaker array
                }
                // Stores the id before the call, so getTransformationId reports it while the
                // interceptor runs.
                reentrantCheck.get().setValue(transformationId);

                if (InterceptorTimer.ENABLED) {
                    InterceptorTimer.onBeginBegin(transformationId);
                }

                // With usePrivilegedAction on, measurement and the call happen inside the
                // wrapper's run under doPrivileged; otherwise the same steps run inline below.
                if (usePrivilegedAction)
                	runInterceptor(CallType.METHOD_BEGIN, interceptor, env);
                else
                {
                	long startTimeInNanos = 0;
                	long startCPUTimeInNanos = 0;
                	IInterceptorMeasurer interceptorMeasurer = BaseMethodInterceptorDelegatorImpl.interceptorMeasurer;
                	if (interceptorMeasurer != null && interceptorMeasurer.isSlowInterceptorMeasurementStarted(env, interceptor))
                	{
                		startTimeInNanos = interceptorMeasurer.getStartTimeInNanos();
                		startCPUTimeInNanos = interceptorMeasurer.getStartCPUTimeInNanos();
                	}
                    interceptor.onMethodBegin(env);
                    if (startTimeInNanos != 0)
                    	interceptorMeasurer.onSlowInterceptorCallComplete(startTimeInNanos, startCPUTimeInNanos, env, interceptor, CallType.METHOD_BEGIN);
                }
            }
        } catch (Exception t) {
            // Only Exceptions are logged here; Errors pass up to safeOnMethodBegin, which decides
            // whether to rethrow them.
            if (interceptor != null) {
                safeWarn("Error thrown by MethodInterceptor's onMethodBeginTracked for " + interceptor.getClass().getName() + " : " + t.getMessage(), t);
            }
        } finally {
            if (InterceptorTimer.ENABLED) {
                if (interceptor != null) {
                    // Runs on every exit from the try whenever an interceptor is present, and
                    // reads the id from the interceptor again.
                    transformationId = interceptor.getTransformationId();
                    InterceptorTimer.onBeginEnd(transformationId);
                }
            }
        }
    }

	/**
	 * Normal return and exceptional exit are handled the same way.
	 */
	public final void safeOnMethodEndNormal(MethodExecutionEnvironment env) {
		this.safeOnMethodEnd(env);
	}

	public final void safeOnMethodEndException(MethodExecutionEnvironment env) {
		this.safeOnMethodEnd(env);
	}

	private void safeOnMethodEnd(MethodExecutionEnvironment env)
    {
        try {
            if (interceptors == null) {
                return;
            }
            // Returning, if the caller of this method is already executing inside the interceptor code
            if (reentrantCheck.get().isSet()) {
                return;
            }
            reentrantCheck.get().setAsUnknown();
            try {
                ThreadInterceptorStateChangeNotifier.getInstance().setInterceptorRunningOnThread(true);
                if (interceptors instanceof AMethodInterceptor)
                {
                	if ( usePrivilegedAction ) 
                			runInterceptor(CallType.SAFE_ON_METHOD_END, (AMethodInterceptor) interceptors, env);
        			else
        				this.invokeOnEnd(env, (AMethodInterceptor) interceptors);
                }
                else
                {
	                // Reverse order nests the callbacks: with three interceptors, begin runs 0, 1,
	                // 2 and end runs 2, 1, 0.
	                for (int i = ((AMethodInterceptor[])interceptors).length - 1; i >= 0; i--)
	                {
	                	if ( usePrivilegedAction ) 
	                			runInterceptor(CallType.SAFE_ON_METHOD_END, ((AMethodInterceptor[])interceptors)[i], env);
	                	else
	                		this.invokeOnEnd(env, ((AMethodInterceptor[])interceptors)[i]);
	                }
                }
            } finally {
            	reentrantCheck.get().reset();
                ThreadInterceptorStateChangeNotifier.getInstance().setInterceptorRunningOnThread(false);
            }
        } catch (Throwable t) {
            try {
                safeWarn("Fatal error: ", t);
            } catch (Throwable e) {
                // Catch block is required. We don't want to throw any exception up from here
            }
            if (BaseMethodInterceptorDelegatorBoot.shouldPropagateErrorToApplication(t))
                throw (Error) t;
        }    
    }
    
    private final void invokeOnEnd(MethodExecutionEnvironment env, AMethodInterceptor interceptor)
    {
        int transformationId = 0;
        try {
            if (interceptor != null) {
                transformationId = interceptor.getTransformationId();
                try {
                    // Applies the same breaker rule as invokeOnBegin.
                    if (IS_RE_TRANSFORM_NOT_SUPPORTED && (transformationId < 5000) && (BreakTracker.getBreakerArray()[transformationId] == true)) {
                        // breaker set for this transformation, skip the interceptor
                        return;
                    }
                } catch (final Throwable t) {
                    // ignore failures looking up the breaker array
                }
                // Stores the id before the end callback, so getTransformationId reports it while
                // the interceptor runs.
                reentrantCheck.get().setValue(transformationId);

                if (InterceptorTimer.ENABLED) {
                    InterceptorTimer.onEndBegin(transformationId);
                }
                
                if (usePrivilegedAction)
                	runInterceptor(CallType.METHOD_END, interceptor, env);
                else
                {
                	long startTimeInNanos = 0;
                	long startCPUTimeInNanos = 0;
                	IInterceptorMeasurer interceptorMeasurer = BaseMethodInterceptorDelegatorImpl.interceptorMeasurer;
                	if (interceptorMeasurer != null && interceptorMeasurer.isSlowInterceptorMeasurementStarted(env, interceptor))
	                {
	                	startTimeInNanos = interceptorMeasurer.getStartTimeInNanos();
	                	startCPUTimeInNanos = interceptorMeasurer.getStartCPUTimeInNanos();
	                }
                    interceptor.onMethodEnd(env);
                    if (startTimeInNanos != 0)
                    	interceptorMeasurer.onSlowInterceptorCallComplete(startTimeInNanos, startCPUTimeInNanos, env, interceptor, CallType.METHOD_END);
                }
            }
        } catch (Exception t) {
            // Same rule as invokeOnBegin: Exceptions are logged with the interceptor class name,
            // and Errors pass up to safeOnMethodEnd.
            if (interceptor != null) {
                safeWarn("Error thrown by MethodInterceptor's onMethodEndTracked for " + interceptor.getClass().getName() + " : " + t.getMessage(), t);
            }
        } finally {
            if (InterceptorTimer.ENABLED) {
                if (interceptor != null) {
                    transformationId = interceptor.getTransformationId();
                    InterceptorTimer.onEndEnd(transformationId);
                }
            }
        }
    }
    
	/**
	 * Loads the arguments into this thread's wrapper, runs it under AccessController.doPrivileged,
	 * then clears it so the wrapper stops referencing env, the interceptor and this delegator.
	 */
	final void runInterceptor(CallType callType, AMethodInterceptor interceptor, MethodExecutionEnvironment env)
	{
		InterceptorInvocationWrapper interceptorWrapper = this.tlInterceptorWrapper.get();
		if ( interceptorWrapper == null)
		{
			interceptorWrapper = new InterceptorInvocationWrapper();
			this.tlInterceptorWrapper.set(interceptorWrapper);
		}
		interceptorWrapper.setArgs( callType, interceptor, env, this);		
		AccessController.doPrivileged( interceptorWrapper );
		interceptorWrapper.clear();
	}
}
