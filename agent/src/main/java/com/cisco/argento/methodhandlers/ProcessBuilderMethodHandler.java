/*
 * Before a ProcessBuilder call runs, stores the command line and working directory it will use
 * into the thread context, unless transaction settings disable events or the thread is excluded.
 */
package com.cisco.argento.methodhandlers;

import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.util.List;

public class ProcessBuilderMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {
    private final EventUtils eventUtils;
    private final MTAgentTenantAPI mtAgentTenantAPI;

    public ProcessBuilderMethodHandler(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.eventUtils = eventUtils;
    }

    public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
        if (!eventUtils.enabledBasedOnTransactionSettings()) {
            return;
        }
        if (eventUtils.isThreadExcluded()) {
            return;
        }
        // inst is the intercepted ProcessBuilder itself, so the cast holds only for methods of
        // that class.
        ProcessBuilder builder = (ProcessBuilder) inst;
        builder.environment();
        List<String> commandList = builder.command();
        // Joins the command parts with single spaces: ["ls", "-l", "/tmp"] gives "ls -l /tmp", and
        // an empty list gives "".
        StringBuilder commandString = new StringBuilder();
        for (String command : commandList) {
            if (commandString.length() > 0) {
                commandString.append((" "));
            }
            commandString.append(command);
        }

        File dir = builder.directory();
        // A null directory means the child inherits the JVM's current directory, so "." is
        // resolved against it, giving for example "/opt/app/.".
        if (dir == null) {
            dir = new File(".");
        }

        mtAgentTenantAPI.setThreadContext("Info-Execute-Command-Arg-Context", commandString.toString());
        mtAgentTenantAPI.setThreadContext("Info-Execute-Command-Path-Context", dir.getAbsolutePath());
    }

    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
        return;
    }
}
