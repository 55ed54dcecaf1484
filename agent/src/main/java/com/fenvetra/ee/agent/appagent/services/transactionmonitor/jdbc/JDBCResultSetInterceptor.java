/*
 * Tracks an intercepted boolean-returning result set call through ResultSetTracker: onNextBegin
 * before each call, then at the end onNextEnd when it returned true, or onResultSetClose when it
 * returned false or threw. Both hooks do nothing while ResultSetTracker.disabled is set. The
 * return value is requested so the end hook can branch on it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.ResultSetTracker;

public class JDBCResultSetInterceptor extends AFastTrackedMethodInterceptor {

    private static final int id = FastInterceptorClassRegistry.Id.JDBCResultSetInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.JDBCResultSetInterceptor";
    private static final String DESCRIPTION = "jdbc.resultset stats tracker";




    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // The flag is read separately at begin and at end, so if it changes between them, a begin
        // can go without its end or an end without its begin.
        if( ResultSetTracker.disabled )
            return null;


        ResultSetTracker.onNextBegin(invokedObject);
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        if ( ResultSetTracker.disabled )
            return;

        // An exception is reported and the result set is closed with the flag set to true, so
        // onNextEnd never follows a call that threw.
        if(null != thrownException) {
            ResultSetTracker.handleError(invokedObject, className, methodName, thrownException);
            //NOTE: revisit. Do we need to release the result set here.
            ResultSetTracker.onResultSetClose(invokedObject,true);
        }
        else if((Boolean) returnValue) {
            // Reached when the call returned true; the cast unboxes returnValue, so it relies on a
            // non-null Boolean being passed in.
            ResultSetTracker.onNextEnd(invokedObject, className, methodName);
        }
        else {
            // A false result also ends tracking through onResultSetClose, with the flag set to
            // false.
            ResultSetTracker.onResultSetClose(invokedObject,false);
        }
    }

    @Override
    public int getInterceptorId() {
        return id;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * Must stay true, because the Boolean cast in onMethodEndTracked branches on the returned
     * value.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
