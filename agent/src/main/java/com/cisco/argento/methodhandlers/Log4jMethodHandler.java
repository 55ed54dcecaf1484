package com.cisco.argento.methodhandlers;

import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.logging.LogRecord;

@MTAgentTenantAPI.Generated
public class Log4jMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final EventUtils eventUtils;

    public Log4jMethodHandler(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.eventUtils = eventUtils;
    }

    public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
    }

    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
        if (method.equals("logMessage")) {
            mtAgentTenantAPI.log("LOGMESSAGE: " + args[1] + "  " + args[3]);
        } else if (method.equals("formatMessage")) {
            LogRecord logRecord = (LogRecord)args[0];
            mtAgentTenantAPI.log("PUBLISH: " + logRecord.getLevel() + " " + logRecord.getMessage() + " " + inst.getClass().getName() + "  " + returnVal);
        }
    }
}
