/*
 * Records JDBC calls whose first argument is a SQL string as unsafe-SQL events, tagged with the
 * application method that made the call. Entry sets a reentrancy key and exit clears it, so while
 * one intercepted call is in progress a nested intercepted call returns at once instead of
 * reporting the same statement again.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.events.InfrequentEvents;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

public class JDBCMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {
    private final String reentrantKey = getClass().getSimpleName();
    private final HandlerUtils handlerUtils;
    private final EventUtils eventUtils;
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final InfrequentEvents infrequentEvents;
    /**
     * Index into the stack captured in processJDBC; the frame count it relies on is noted there.
     */
    private final int CALLER_STACK_LOCATION = 5;

    public JDBCMethodHandler(EventUtils eventUtils, HandlerUtils handlerUtils, MTAgentTenantAPI mtAgentTenantAPI, InfrequentEvents infrequentEvents) {
        this.eventUtils = eventUtils;
        this.handlerUtils = handlerUtils;
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.infrequentEvents = infrequentEvents;
    }

    public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
        // Returns true when the key is already set; otherwise it sets the key, and the matching
        // handlerExit clears it.
        if (mtAgentTenantAPI.isOrSetReentrant(reentrantKey)) {
            return;
        }
        // Only calls whose first argument is a String are reported, such as statement text passed
        // to prepareStatement; calls with no arguments are ignored.
        if (args.length > 0 && (args[0] instanceof String)) {
            processJDBC(className, method, args);
        }
    }

    /**
     * Expects args[0] to be a String, as handlerEntry checks before calling; the result is
     * whatever addUnsafeSQLEvent returns.
     */
    public boolean processJDBC(String className, String method, Object[] args) {
        getKey(className, method);
        String sql = eventUtils.checkAndAdjustContentSize((String) args[0]);
        // Frame 5 is taken as the application caller (processJDBC, handlerEntry, _methodEntryControl,
        // methodEntryControl, the JDBC method, then the caller); adding or removing a wrapper frame
        // between the intercepted call and here shifts this index.
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        className = stackTraceElements[CALLER_STACK_LOCATION].getClassName();
        method = stackTraceElements[CALLER_STACK_LOCATION].getMethodName();
        // The location is "class:method" of the caller frame, for example
        // "com.example.Dao:findUser".
        return infrequentEvents.addUnsafeSQLEvent(sql, className + ":" + method);
    }

    private String getKey(String className, String methodName) {
        return className + ":" + methodName;
    }

    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
        mtAgentTenantAPI.clearReentrant(reentrantKey);
    }

    public void initHandlerJMX() {}
}
