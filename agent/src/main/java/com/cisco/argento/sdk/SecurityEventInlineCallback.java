/*
 * Base class for pluggable callbacks that the manager creates from configured jars. init stores
 * the agent API, home directory and report builder, and each event hook returns true without
 * acting. Subclasses override the hooks they need. The manager calls the hooks in registration
 * order and ignores their return values.
 */
package com.cisco.argento.sdk;

import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.reports.ReportEventBuilder;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.net.Socket;
import java.security.Permission;
import java.util.Map;

public class SecurityEventInlineCallback {
    private String homeDir;
    private ReportEventBuilder reportEventBuilder;
    private MTAgentTenantAPI mtAgentTenantAPI;
    
    /**
     * The manager calls this right after adding the instance to its list.
     */
    public void init(MTAgentTenantAPI mtAgentTenantAPI, String homeDir, ReportEventBuilder reportEventBuilder) {
        this.mtAgentTenantAPI = mtAgentTenantAPI;
    	this.homeDir = homeDir;
        this.reportEventBuilder = reportEventBuilder;
    }

    public boolean securityEventComplete(String id, SecurityEvent se) { return true; }

    public boolean permissionEvent(
            Permission permission,
            String stackTrace,
            String library_source,
            Map<String,String> securityEventInfoMap,
            SecurityEvent security_event
            ) { return true; }
    
    public boolean exceptionEvent(Object inst, String msg, String stackTrace, Throwable cause, SecurityEvent security_event) { return true; }
    
    public boolean genericEvent(String eventName, String msg, String stackTrace, SecurityEvent security_event) { return true; }
    
    public boolean socketConnectionEvent(
            Socket socket,
            String stackTrace,
            boolean isServer,
            boolean isNio,
            String url,
            SecurityEvent security_event
            ) { return true; }

}
