/*
 * Keeps a per-thread stack of the buffer, offset and length arguments of intercepted calls so that
 * subclass hooks can read them. methodStart pushes a frame and then runs the entry hook. methodEnd
 * records a numeric return value, runs the normal or the exceptional exit hook, and pops the frame
 * in a finally block. A second thread local mirrors the top frame, and the static accessors read
 * or write it, falling back to 0 or null when no call is active on the thread.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.network;

import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.IBootTransactionContext;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IInlineInterceptor;

import java.util.Stack;

public abstract class ASocketInterceptorTemplate implements IInlineInterceptor
{
    public class SavedVars
    {
        byte buffer[];
        int offset;
        int len;
        long returnValue;
        long startTime;

        IBootTransactionContext ctc;

        /**
         * Expects at least three arguments: a byte array, then two Integers for offset and length;
         * the Integers are unboxed, so they must be non-null.
         */
        SavedVars(Object[] args) {
            this.buffer = (byte[]) args[0];
            this.offset = (Integer) args[1];
            this.len = (Integer) args[2];

        }

        /**
         * Stays 0 when the call threw or returned null, because methodEnd only fills it for a
         * non-null result.
         */
        public long getReturnValue() {
            return returnValue;

        }
    }

    /**
     * Both thread locals are static but assigned in the constructor, so every new instance
     * replaces them and all subclasses share the pair created last.
     */
    protected static ThreadLocal<SavedVars> refToCurrentTopOfStack ;
    protected static ThreadLocal<Stack<SavedVars>> refToStack ;
    protected ASocketInterceptorTemplate() {
    		refToCurrentTopOfStack = new ThreadLocal<ASocketInterceptorTemplate.SavedVars>();
    		refToStack  = new ThreadLocal<>();
            
    }
    
    
    /**
     * Does nothing when no intercepted call is active on this thread.
     */
    protected static void setStartTime(long t) {
    	SavedVars sv = refToCurrentTopOfStack.get();
        if (sv != null) {
        	sv.startTime = t;
        }
    }

    protected static long getStartTime() {
    	SavedVars sv = refToCurrentTopOfStack.get();
        if (sv != null) {
            return sv.startTime;
        } else {
            return 0L;
        }
    }

    protected static byte[] getarg0() {
    	SavedVars sv = refToCurrentTopOfStack.get();
        if (sv != null) {
            return sv.buffer;
        }
        return null;
    }

    protected static int getarg2() {
    	SavedVars sv = refToCurrentTopOfStack.get();
        if (sv != null) {
            return sv.len;
        }
        return 0;
    }


    protected static IBootTransactionContext getCTC() {
    	SavedVars sv = refToCurrentTopOfStack.get();
        if (sv != null) {
            return sv.ctc;
        }
        return null;
    }

    protected static void setCTC(IBootTransactionContext ctc) {
    	SavedVars sv = refToCurrentTopOfStack.get();
        if (sv != null) {
            sv.ctc = ctc;
        }
    }


    @Override
    public void methodStart(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId, Object additionalArgument) {

        SavedVars newSavedVars = new SavedVars(paramValues);

        Stack<SavedVars> currentStack = refToStack.get();
        if (currentStack == null) {
            currentStack = new Stack<SavedVars>();
            refToStack.set(currentStack);
        }

        // Nesting example: if read A triggers read B on the same thread, the stack holds A then B
        // and the top points to B; ending B pops it and the top falls back to A, and ending A
        // leaves null.
        currentStack.push(newSavedVars);
        refToCurrentTopOfStack.set(newSavedVars);

        // The hook runs after the push, so the accessors already see this call's frame.
        methodEntryTemplateNonInline();
    }



    @Override
    public void methodEnd(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId, Object additionalArgument) {

        Stack<SavedVars> currentStack = refToStack.get();


        // An end without a matching start on this thread is ignored.
        if (currentStack == null || currentStack.size() <= 0) {
            return;
        }

        try {

            // Get and store the return value
            if (thrownException == null && returnValue != null) {
            	
            	// Assumes the intercepted method returns a Number; its long value is exposed
            	// through getReturnValue.
            	SavedVars sv = refToCurrentTopOfStack.get();
            	sv.returnValue = ((Number)returnValue).longValue();
            }

            if (thrownException == null) {
                methodExitTemplateNonInline();
            } else {
                methodExitExceptionTemplateNonInline();
            }

        } finally {
            /**
             * don't let any exceptions above interfere with clearing the stacks and local variables
             */
            currentStack.pop();
            // Restores the enclosing call's frame so that its accessors keep working.
            refToCurrentTopOfStack.set(currentStack.size() > 0 ? currentStack.peek() : null);

        }

    }


    protected abstract void  methodExitTemplateNonInline();
    protected abstract void  methodEntryTemplateNonInline();
    protected abstract void  methodExitExceptionTemplateNonInline();


}
