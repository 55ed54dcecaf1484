/*
 * Keeps an ordered list of inline security-event callbacks and passes each event type to all of
 * them. loadCallbacks puts every jar from a directory under the agent home on this class's loader
 * and exports the tenant module's packages. It then creates the listed classes and registers each
 * through addSecurityEventInlineCallback, which also calls init. Each per-event method runs the
 * list in order with events disabled for the thread. On the first throwable it stops, logs it and
 * returns false. The completion call differs in these respects.
 */
package com.cisco.argento.sdk;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.reports.ReportEventBuilder;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class SecurityEventInlineCallbackManager {
	/**
	 * ArrayList kept in registration order. Duplicates are allowed, so an instance registered
	 * twice runs twice per event.
	 */
	private final List<SecurityEventInlineCallback> securityEventCallbackList;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final EventUtils eventUtils;
	private final HandlerUtils handlerUtils;
	private final ReportEventBuilder reportEventBuilder;
	
	public SecurityEventInlineCallbackManager(ReportEventBuilder reportEventBuilder, MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils, HandlerUtils handlerUtils) {
		this.reportEventBuilder = reportEventBuilder;
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventUtils = eventUtils;
		this.handlerUtils = handlerUtils;
		this.securityEventCallbackList = new ArrayList<SecurityEventInlineCallback>();
	}
	
	/**
	 * Looks up the shared instance in the pico container rather than creating one.
	 */
	public static SecurityEventInlineCallbackManager getManager() { return ArgentoPicoContainer.getInstance(SecurityEventInlineCallbackManager.class); }
	
	/**
	 * Appends to the list, then passes the manager's own API and report builder to init.
	 */
	public void addSecurityEventInlineCallback(SecurityEventInlineCallback securityEventCallback) {  
	    securityEventCallbackList.add(securityEventCallback);
	    securityEventCallback.init(mtAgentTenantAPI, mtAgentTenantAPI.getAgentHome(), reportEventBuilder);
	}
	
	/**
	 * Only unregisters; jars already added stay on the class loader.
	 */
	public void clearSecurityEventInlineCallbacks() { securityEventCallbackList.clear(); }
	
	/**
	 * Returns quietly when the directory is absent, because listFiles then gives null. Otherwise
	 * it throws on the first class that cannot be loaded, created or cast. Names are split on
	 * commas without trimming, so "a.B,c.D" must be written without spaces.
	 */
	public void loadCallbacks(String eventCallbackDir, String eventCallbackLoad) throws Exception {
        File[] jars = new File(mtAgentTenantAPI.getAgentHome() + File.separator + eventCallbackDir).listFiles(); 
        if (jars == null) { return; }
        String[] callbacks = eventCallbackLoad.split(",");
        if (callbacks == null || callbacks.length == 0) { return; }
        
        // Add each callback jar to the tenant's class loader (this class's, where the callback base
        // class is)
        for (File jar : jars) {
            // Only files ending in .jar are added to the tenant loader. Every jar in the directory
            // is added, whether or not a listed class uses it.
            if (jar.getName().endsWith(".jar")) {
                // addURL is protected on URLClassLoader, so executeMethod is given its name,
                // declaring class, target loader, parameter types and arguments. The target is
                // this class's own loader.
                mtAgentTenantAPI.executeMethod(
                        "addURL",
                        URLClassLoader.class,
                        getClass().getClassLoader(),
                        new Class[] { URL.class },
                        new Object[] { jar.toURI().toURL() }
                        );
            	mtAgentTenantAPI.log("Loading Callback jar " + jar.getAbsolutePath());  
            }
        }
        
        // The tenant's classes form a module of their own (Java 9+): its packages are exported to
        // the loader's unnamed module, where the classes of the callback jars are defined.
        for (String tenantPackage : getClass().getModule().getPackages()) {
            getClass().getModule().addExports(tenantPackage, getClass().getClassLoader().getUnnamedModule());
        }

        // Jars are all added first so each named class can be resolved through the tenant loader.
        // Any class that fails to load or cast stops the loop. Callbacks added earlier stay
        // registered.
        for (String callback : callbacks) {
    		// forName with initialize true runs static initialisers now; newInstance needs an
    		// accessible no-argument constructor.
    		SecurityEventInlineCallback securityEventInlineCallback = (SecurityEventInlineCallback) Class.forName(callback, true, getClass().getClassLoader()).newInstance();
    		addSecurityEventInlineCallback(securityEventInlineCallback);
            mtAgentTenantAPI.log("Adding Security Event Callback: " + callback);  
        }

	}
	
	/**
	 * Any Exception stops the loop and is logged, so later callbacks miss the event. Errors are
	 * not caught, and no result is returned.
	 */
	public void callSecurityEventCompleteCallbacks(String id, SecurityEvent se)
	{
	    // Give all of the pluggable security event callbacks a chance to run.
	    // Unlike the other callbacks, events are not disabled for the thread here.
	    try
	    {
	        if (securityEventCallbackList != null) {
	            for (SecurityEventInlineCallback securityEventCallback : securityEventCallbackList) {
	                securityEventCallback.securityEventComplete(id, se);
	            }
	        }
	    }
	    catch (Exception e)
	    {
	    	mtAgentTenantAPI.logError("Error calling SecurityEvntCompleteCallbacks: " + e);
	    }
	}
	
	/**
	 * Returns false when a callback threw; the callbacks after it are skipped for this event.
	 */
	public boolean callExceptionEventCallback(Object inst, String msg, String stackTrace, Throwable cause, SecurityEvent se) {
		boolean hadError = false;
		
		if (securityEventCallbackList != null) {
			try {
				// The finally block re-enables events for the thread whether or not a callback
				// throws.
				eventUtils.disableEventsForThread();

				for (SecurityEventInlineCallback securityEventCallback : securityEventCallbackList) {
					securityEventCallback.exceptionEvent(inst, msg, stackTrace, cause, se);
				}
			} catch (Throwable e) {
				hadError = true;
				// Logs the full stack trace, not just the message.
				mtAgentTenantAPI.logError("Exception in addExceptionEvent Callback, error: " + mtAgentTenantAPI.getStackTrace(e));
			} finally {
				eventUtils.enableEventsForThread();
			}
		}

		return !hadError;
	}
	
	/**
	 * Same pattern as the exception dispatcher: the first throwable skips the remaining callbacks
	 * and makes the result false.
	 */
	public boolean callGenericEventCallback(String eventName, String msg, String stackTrace, SecurityEvent se) {
		boolean hadError = false;
		
		if (securityEventCallbackList != null) {
			try {
				eventUtils.disableEventsForThread();

				for (SecurityEventInlineCallback securityEventCallback : securityEventCallbackList) {
					securityEventCallback.genericEvent(eventName, msg, stackTrace, se);
				}
			} catch (Throwable e) {
				hadError = true;
				mtAgentTenantAPI.logError("Exception in addGenericEvent Callback, error: " + mtAgentTenantAPI.getStackTrace(e));
			} finally {
				eventUtils.enableEventsForThread();
			}
		}
		return !hadError;
	}
	
	/**
	 * Same pattern: the map and permission are handed unchanged to every callback in order, and
	 * any throwable ends the loop.
	 */
	public boolean callPermissionEventCallback(Permission permission, String stackTrace, String library_source, Map<String,String> securityEventInfoMap, SecurityEvent se) {
		boolean hadError = false;
		if (securityEventCallbackList != null) {
			try {
				eventUtils.disableEventsForThread();

				for (SecurityEventInlineCallback securityEventCallback : securityEventCallbackList) {
					securityEventCallback.permissionEvent(permission, stackTrace, library_source, securityEventInfoMap, se);
				}
			} catch (Throwable e) {
				hadError = true;
				mtAgentTenantAPI.logError("Exception in addPermissionEvent Callback, error: " + mtAgentTenantAPI.getStackTrace(e));
			} finally {
				eventUtils.enableEventsForThread();
			}
		}
		
		return !hadError;
	}
	
	/**
	 * Same pattern for socket events; events stay disabled for the thread until every callback has
	 * run or one has thrown.
	 */
	public boolean callSocketConnectionEventCallback(Socket socket, String stackTrace, boolean isServer, boolean isNio, String url, SecurityEvent se) {
		boolean hadError = false;
		if (securityEventCallbackList != null) {
			try {
				eventUtils.disableEventsForThread();

				for (SecurityEventInlineCallback securityEventCallback : securityEventCallbackList) {
					securityEventCallback.socketConnectionEvent(socket, stackTrace, isServer, isNio, url, se);
				}
			} catch (Throwable e) {
				hadError = true;
				mtAgentTenantAPI.logError("Exception in addSocketConnectionEvent Callback, error: " + mtAgentTenantAPI.getStackTrace(e));
			} finally {
				eventUtils.enableEventsForThread();
			}
		}
		
		return !hadError;
	}

}
