/*
 * Builds the agent's scheduled executors by delegating to AgentExecutorFactory and supplying a
 * ThreadFactory that names, daemonises and detaches each new thread. init must run before threads
 * are made: it looks up private Thread fields by reflection and derives an AccessControlContext
 * holding only the protection domain loaded by this class's loader, falling back to the caller's
 * context. removeParentContext then writes that context into every new thread in place of the
 * inherited one and clears inherited thread-locals. Each thread is reported to the shared listener
 * list as it is created.
 */
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.configuration.spi.AgentThreadListener;
import com.fenvetra.ee.agent.util.AgentSystemUtil;
import com.fenvetra.ee.agent.util.thread.AgentThread;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.util.javaspecific.scheduler.AgentExecutorFactory;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.lang.reflect.Field;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.ThreadFactory;

public class AgentSchedulerThreadPoolExecutorFactory {

	/**
	 * Private field names looked up on Thread and AccessControlContext by reflection in init.
	 */
	private final String INHERITABLE_THREAD_LOCALS = "inheritableThreadLocals"; 
	private final String IBM_ACCESS_CONTROL_CONTEXT = "accessControlContext";
	private final String INHERITED_ACCESS_CONTROL_CONTEXT = "inheritedAccessControlContext";
	private final String ACC_PROTECTION_DOMAIN_ARRAY_FIELD = "context";
	
	private ILogger logger;
	/**
	 * Written into each new thread; while null, removeParentContext leaves the inherited context
	 * in place.
	 */
	private AccessControlContext defaultCleanContext;
	/**
	 * Null when the lookup failed, in which case thread-locals are left as inherited.
	 */
	private Field inheritableThreadLocalsField;
	private Field inheritedAccessControlContextField;

	private final AgentExecutorFactory executorFactory;
	
	
	public AgentSchedulerThreadPoolExecutorFactory(AgentExecutorFactory executorFactory) {
		
		this.executorFactory = executorFactory;
	}
	
	public IAgentScheduledThreadPoolExecutor createExecutor(int poolSize, String name,
			final List<AgentThreadListener> agentThreadListeners, ILogger logger) {
		
		return executorFactory.newScheduledThreadPool(poolSize, createThreadFactory(name, agentThreadListeners), logger);
	}
	
	IAgentScheduledThreadPoolExecutor createExecutor(int poolSize, int maxTasksAllowed, BoundsPolicy policy,
			ICustomAction customAction, String name, final List<AgentThreadListener> agentThreadListeners, ILogger logger) {
		
		return executorFactory.newScheduledThreadPool(poolSize, maxTasksAllowed, policy, customAction, createThreadFactory(name, agentThreadListeners), logger);
	}
	
	IAgentScheduledThreadPoolExecutor createNonPauseExecutor(int poolSize, ILogger logger, 
			String name, final List<AgentThreadListener> agentThreadListeners) {

        return executorFactory.newNonPausedScheduledThreadPool(poolSize, createThreadFactory(name, agentThreadListeners), logger);
	
	}

	/**
	 * Each call makes a factory with its own counter, so names restart at zero per pool: "AD
	 * Thread-Hotspot Processor" yields "AD Thread-Hotspot Processor0" for its first thread.
	 */
	private ThreadFactory createThreadFactory(final String name, final List<AgentThreadListener> agentThreadListeners) {
		return new ThreadFactory() {
            int i = 0;
            
            @Override
            public Thread newThread(Runnable r) {
                Thread t = removeParentContext(new AgentThread(r, name + i++));
                // Daemon threads do not keep the JVM alive once the application's own non-daemon
                // threads end.
                t.setDaemon(true);
                for (AgentThreadListener listener : agentThreadListeners) {
                    listener.registerThread(t);
                }
                return t;
            }
        };
	}
	
	private Thread removeParentContext(Thread t) {
		
		try {
			// Both the field and a context are needed; either being null skips the replacement.
			if (inheritedAccessControlContextField != null && defaultCleanContext != null) {
				inheritedAccessControlContextField.set(t, defaultCleanContext);
			}
			if (inheritableThreadLocalsField != null) {
				// Drops the values the Thread constructor copied from the creating thread's
				// InheritableThreadLocals.
				inheritableThreadLocalsField.set(t, null);
			}
		} catch (IllegalAccessException e) {
			logger.warn("Could not set field in class Thread.", e);
		}
		
		if (AgentSystemUtil.useAgentClassLoaderAsContext()) {
			// Only when this flag is set does the thread use the agent's loader; otherwise it
			// keeps the creating thread's context class loader.
			t.setContextClassLoader(AgentSchedulerThreadPoolExecutorFactory.class.getClassLoader());
        }
		return t;
	}
	

	/**
	 * Called by the manager's init methods, possibly more than once; a later call re-resolves the
	 * fields but keeps an already set defaultCleanContext when no agent domain is found.
	 */
	public synchronized void init(ILogger logger) {
		
		this.logger = logger;
		
		try {
            inheritableThreadLocalsField = Thread.class.getDeclaredField(INHERITABLE_THREAD_LOCALS);
            inheritableThreadLocalsField.setAccessible(true);
        } catch (NoSuchFieldException | RuntimeException e) {
            inheritableThreadLocalsField = null;
            logger.warn("InheritableThreadLocals field in class Thread not found.", e);
        }
		
        // values: [0] INHERITED_ACCESS_CONTROL_CONTEXT ; [1] IBM_ACCESS_CONTROL_CONTEXT
        String[] accessControlContextFields = new String[] {
        		INHERITED_ACCESS_CONTROL_CONTEXT,
        		IBM_ACCESS_CONTROL_CONTEXT
        };
        
		// Tries each name in order, stopping at the first that exists; a warning is logged only
		// after the last name fails.
		for (String field : accessControlContextFields) {
			try {
				inheritedAccessControlContextField = Thread.class.getDeclaredField(field);
				inheritedAccessControlContextField.setAccessible(true);
				break;
			} catch (NoSuchFieldException | RuntimeException e) {
				inheritedAccessControlContextField = null;
				if(field.equals(accessControlContextFields[accessControlContextFields.length - 1])) {
					logger.warn("InheritedAccessControlContext field in class Thread not found.", e);
				}
			}
		}

		// Context of the thread calling init, searched below for the agent's own domain.
		AccessControlContext parentACC = AccessController.getContext();
		try {
			Field arrayField = AccessControlContext.class.getDeclaredField(ACC_PROTECTION_DOMAIN_ARRAY_FIELD);
			arrayField.setAccessible(true);
			ProtectionDomain[] protectionDomains = (ProtectionDomain[]) arrayField.get(parentACC);
			if (protectionDomains != null) {
				ClassLoader targetClassLoader = AgentSchedulerThreadPoolExecutorFactory.class.getClassLoader();
				for (ProtectionDomain domain : protectionDomains) {
					// Build a context holding only the agent's own protection domain.
					if (domain.getClassLoader().equals(targetClassLoader)) {
						if (logger.isDebugEnabled()) {
							logger.debug("Found Agent ProtectionDomain and creating new AccessControlContext");
						}
						defaultCleanContext = new AccessControlContext(new ProtectionDomain[] {domain});
						break;
					}
				}
			} else if (logger != null) {
				logger.warn(String.format("Unable to find ProtectionDomain array for %s", parentACC));
			}
		} catch (NoSuchFieldException | RuntimeException e) {
			logger.warn("Could not find field in class AccessControlContext", e);
		} catch (IllegalAccessException e) {
			logger.warn("Error creating default ProtectionDomain.", e);
		}
		// Fallback: new threads then receive the calling thread's full context.
		if(defaultCleanContext == null) {
			defaultCleanContext = parentACC;
			logger.warn("Unable to create default AccessControlContext, will use parent's AccessControlContext.");
		}

	}

	
}
