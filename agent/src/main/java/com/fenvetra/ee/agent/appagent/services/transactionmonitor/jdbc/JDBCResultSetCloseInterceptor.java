/*
 * Reports the end of an intercepted call to ResultSetTracker.onResultSetClose, first passing any
 * thrown exception to handleError. Nothing is recorded at method begin, and unlike
 * JDBCResultSetInterceptor it does not check ResultSetTracker.disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.ResultSetTracker;

public class JDBCResultSetCloseInterceptor extends AFastTrackedMethodInterceptor {

    /**
     * Registry ordinal returned by getInterceptorId to identify this interceptor.
     */
    public static final int id = FastInterceptorClassRegistry.Id.JDBCResultSetCloseInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.JDBCResultSetCloseInterceptor";
    private static final String DESCRIPTION = "jdbc.resultset close interceptor";


    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // No per-call state is needed, so begin returns null and the state argument at end goes
        // unused.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        // handleError runs before onResultSetClose, and the boolean flag passed to the close is
        // true only when the call threw.
        if(null != thrownException) {
            ResultSetTracker.handleError(invokedObject, className, methodName, thrownException);
            ResultSetTracker.onResultSetClose(invokedObject, true);
        }
        else {
            ResultSetTracker.onResultSetClose(invokedObject, false);
        }

    }

    @Override
    public int getInterceptorId() {
        return id;
    }


     public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

     /**
      * Returning true makes onMethodEndTracked run, and that is where all of this interceptor's
      * work happens.
      */
     @Override
     public boolean shouldCallOnMethodEnd() {
         return true;
     }
}
