/*
 * Finds classes that should be retransformed after startup and hands each one to
 * InstrumentationTransforms. The transform reports each class it sees, by name and loader, into a
 * shared queue. A daemon thread wakes every configured interval, drains the queue, resolves the
 * names to Class objects without initializing them, and reviews the batch. When tracking is on,
 * reviewedLoadedClassHash stops a class from being reviewed twice until InstrumentClassCandidate
 * clears its key. startReviewAndRetransformOnClassMatchThread must run before any review, because
 * it fetches the metrics and transforms objects the review uses. Until a queue exists, the
 * transform's reports are dropped.
 */
package com.cisco.mtagent.instrumentation;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.BootUtilsV9;
import com.cisco.mtagent.boot.utils.JMXUtils;
import com.cisco.mtagent.config.AgentConfiguration;
import com.cisco.mtagent.core.AgentPicoContainer;
import com.cisco.mtagent.utils.ClassUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

public class InstrumentClassReview {
    private final ClassUtils classUtils;
    private final InstrumentMethod instrumentMethod;
    private final BootUtilsV9 bootUtilsV9;
    private final Logger logger;
    private final Controller controller;
    private final AgentConfiguration agentConfiguration;
    @Getter
    private final Map<String, String> reviewedLoadedClassHash = new ConcurrentHashMap();
    @Getter
    private long reviewLoadedClassCycles = 0;
    private InstrumentationMetrics instrumentationMetrics;
    @Getter
    private List<NewClassObject> newClassesListFromTransform;
    /**
     * Names that failed to resolve once are skipped for good, so a bad class is not retried and
     * logged every cycle.
     */
    private final List<String> alreadyFailedClassList = new ArrayList();
    /**
     * Substrings of runtime-generated class names, such as reflection accessors and lambda
     * classes, that are never resolved or reviewed.
     */
    private final List<String> ignoreTheseClasses = Arrays.asList(new String[] 
    		{".reflect.Generated",".invoke.LambdaForm$","$Lambda$"});
    private InstrumentationTransforms instrumentationTransforms;
    
    public InstrumentClassReview(ClassUtils classUtils, InstrumentMethod instrumentMethod, 
    		AgentConfiguration agentConfiguration, BootUtilsV9 bootUtilsV9, Logger logger, Controller controller) {
    	this.classUtils = classUtils;
    	this.instrumentMethod = instrumentMethod;
    	this.agentConfiguration = agentConfiguration;
    	this.bootUtilsV9 = bootUtilsV9;
    	this.logger = logger;
    	this.controller = controller;
    	
    }
    
    /**
     * Fetches its collaborators from the container first, because the review cycles started below
     * depend on them. JMX handlers are set up on a separate daemon thread so that they do not
     * delay the review setup. Any failure is logged with its stack trace and reported as a new
     * Exception with a fixed message.
     */
    void startReviewAndRetransformOnClassMatchThread() throws Exception {
    	instrumentationMetrics = AgentPicoContainer.getInstance(InstrumentationMetrics.class);
    	instrumentationTransforms = AgentPicoContainer.getInstance(InstrumentationTransforms.class);
        logger.log(false, "Launching the class review thread to poll every " + agentConfiguration.getClassReviewIntervalSec() + 
        		" seconds...");
    	try {
	        Thread t = new Thread("Cisco-Multi-Tenant-Agent-Initialization-Thread") {
	            public void run() {
	            	controller.getPicoInstance(JMXUtils.class).
	            		initHandlersJMX(instrumentationMetrics);
	            }
	        };
	        t.setDaemon(true);
	        t.start();
	        // The interval is configured in seconds and converted to milliseconds for
	        // Thread.sleep; 30 seconds gives 30000.
	        reviewAndRetransformOnClassMatchThread(agentConfiguration.getClassReviewIntervalSec() * 1000);
	        controller.setAgentInitted();
    	}
    	catch (Exception t) {
    		logger.logError(false, "Error occurred in startup of class review thread: " + 
    				logger.getStackTrace(t));
    		throw new Exception("Error occurred in startup of class review thread");
    	}
    }

	/**
	 * Passes the batch to each interface rule so that it can pick up its interface classes before
	 * the batch is matched.
	 */
	private void addInterfaceClassesInPremain(Class[] newClasses) {
        for (InstrumentationRule rule : agentConfiguration.getInstrumentationRuleList()) {
            if (rule.isInterface()) {
                rule.findInterfaceClassesFromLoadedOrBoot(newClasses);
            }
        }
    }

    /**
     * Returns true when the class should be skipped because it was already reviewed; otherwise it
     * records the class and returns false. With tracking off it always returns false, so every
     * class is reviewed in every batch it appears in.
     */
    private boolean reviewAndFlagNewLoadedClass(Class cl) {
    	if (!agentConfiguration.isTrackReviewedClasses())
    		return false;
        String key = classUtils.getClassKey(cl);
        if (reviewedLoadedClassHash.get(key) != null)
            return true;
        reviewedLoadedClassHash.put(key, key);
        return false;
    }
    
    /**
    Called from InstrumentClassCandidate so that the class can be reviewed again.
    */
    void clearAlreadyReInstrumentedMethod(Class cl) {
    	// With tracking off nothing was recorded, so there is nothing to remove.
    	if (!agentConfiguration.isTrackReviewedClasses())
    		return;
        String key = classUtils.getClassKey(cl);
        reviewedLoadedClassHash.remove(key);
    }
    
    void addRawNewClassFromTransform(String className, ClassLoader loader) {
    	// Before a queue exists, classes reported by the transform are not recorded here.
    	if (newClassesListFromTransform != null) { //Null means ignore it
    		// Made before the lock: its first use loads NewClassObject, which must not wait for the
    		// agent's class loader while holding the list that another loading thread waits for.
    		NewClassObject newClassObject = new NewClassObject(className, loader);
	    	synchronized(newClassesListFromTransform) {
	    		newClassesListFromTransform.add(newClassObject);
	    	}
    	}
    }
    
    /**
     * Plain substring test. For example, a name containing "$Lambda$" matches the third entry and
     * is ignored.
     */
    private boolean shouldIgnore(String className) {
		for (String ignore : ignoreTheseClasses) {
			if (className.contains(ignore))
				return true;
		}
		return false;
    }
    
    /**
     * Copies and empties the queue under the lock so that transforms can keep adding while the
     * copied batch is resolved outside the lock.
     */
    private Class[] getNewClassesFromTransformToRetransform() {
    	List<NewClassObject> toProcessClassList = null;
    	// The field is read once into a local variable, so the lock, copy and clear all act on the
    	// same list even if a concurrent retransformEverythingLoadedOnClassMatch swaps in a new
    	// one.
    	List<NewClassObject> queue = newClassesListFromTransform;
    	synchronized (queue) {
    		toProcessClassList = new ArrayList(queue);
    		queue.clear();
    	}
    	List<Class> processedClassList = new ArrayList();
    	for (NewClassObject nco : toProcessClassList) {
    		if (!shouldIgnore(nco.className)) {
    			if (!alreadyFailedClassList.contains(nco.className)){
    				try {
	    				// initialize is false, so static initializers do not run here. A null
	    				// loader stands for the bootstrap loader and is replaced by the
	    				// controller's boot parent loader.
	    				Class cl = Class.forName(nco.className, false, nco.loader == null ? controller.getBootClassLoaderParent() : 
	    					nco.loader);
	    				processedClassList.add(cl);
    				}
    				catch (Throwable t) {
    					alreadyFailedClassList.add(nco.className);
        				logger.log(false, "WARNING: Cannot get the class object for class " + nco.className + 
        					"@" + controller.getLoaderObjectString(nco.loader) + " , Error: " + t);
    				}
	    			
    			}
    		}
    	}
    	if (processedClassList.size() > 0) {
    		if (controller.isDebug()) {
    			StringBuilder sbuf = new StringBuilder();
    			for (Class nco : processedClassList)
    				sbuf.append(nco.getName() + ", ");
    			logger.logDebug(false, "Discovered " + processedClassList.size() + " new raw classes from the transform to process: " + 
    					sbuf.toString());
    		}
    		else
    			logger.log(false, "Discovered " + processedClassList.size() + " new raw classes from the transform to process");    			
    	}
    	toProcessClassList = null;
    	return processedClassList.toArray(new Class[0]);
    }
    
    private void reviewAndRetransformOnClassMatchThread(final int interval) {
    	// The AtomicBoolean is a final holder that the anonymous thread can read. If the agent is
    	// already started, the transformer is attached and all loaded classes are reviewed now, on
    	// the calling thread. If not, the same work is deferred into the thread below.
    	final AtomicBoolean wasEnabled = new AtomicBoolean(controller.isAgentStarted());
    	if (wasEnabled.get()) {
    		logger.log(false, "We are completely started coming into reviewAndRetransformOnClassMatchThread thread launch...");
        	InstrumentationBootstrap.getInstance().attachTransformerIfEnabled();
    		int classes = retransformEverythingLoadedOnClassMatch(true);
    		logger.log(false, "Discovered " + classes + " loaded premain and boot classes to process...");
    	}
        Thread t = new Thread("Cisco-Multi-Tenant-Agent-Review-New-Classes-Thread") {
            public void run() {
            	if (!wasEnabled.get()) {
            		InstrumentationBootstrap.getInstance().attachTransformerIfEnabled();
            		// The queue is created before loaded classes are added; otherwise
            		// addRawNewClassFromTransform would drop them.
            		newClassesListFromTransform = Collections.synchronizedList(new ArrayList());
                    addLoadedClasses();
            	}
                if (agentConfiguration.getCtClassCacheClearSeconds() > 0) {
                    startClearCtClassCacheThread(agentConfiguration.getCtClassCacheClearSeconds());
                }
                // Each pass first checks for shutdown, then sleeps for one interval and reviews
                // whatever the transform queued meanwhile. An exception is logged and the loop
                // keeps running.
                while (controller.waitOnAgentEnabled("Review Classes Thread")) {
                    try {
                        if (controller.isShutdown()) {
                            return;
                        }
                        Thread.sleep(interval);
                        reviewAndRetransformOnClassMatch(getNewClassesFromTransformToRetransform());
                    } catch (Exception e) {
                        logger.logError(false, 
                            "Exception attempting review of newly loaded Class " + logger.getStackTrace(e));
                    }
                }
            }
        };
        t.setDaemon(true);
        controller.waitOnAgentStartBeforeStartingThread(t, "In Instrument Class Review...");
    }
    
    /**
     * Waits until the agent is enabled or howLong seconds pass, in one-second steps, and then
     * clears the cache once. With howLong of 5, seconds takes the values 0 to 4 before the test
     * fails, so there are at most five sleeps. An interrupted wait still clears the cache.
     */
    private void startClearCtClassCacheThread(final long howLong) {
    	Thread t = new Thread("Cisco-Multi-Tenant-Agent-Clear-CtClass-Cache") {
    		public void run(){
    			try {
    				int seconds = 0;
    				while (seconds++ < howLong && !controller.isAgentEnabled())
    					Thread.sleep(1000);
    			}
    			catch (Exception e) {
    				//Clear it anyway...
    			}
    			classUtils.clearCtClassCache();
    		}
    	};
    	t.setDaemon(true);
    	t.start();
    }

    /**
     * Must run only after the queue is assigned, because each class goes through
     * addRawNewClassFromTransform.
     */
    private void addLoadedClasses() {
    	// Queue all the already loaded classes so they are processed after Agent startup
    	for (Class clazz : classUtils.getLoadedClasses())
    		addRawNewClassFromTransform(clazz.getName(), clazz.getClassLoader());
    	logger.log("Moving " + newClassesListFromTransform.size() + " already loaded classes to be processed after Agent startup");
    }
    
    /**
     * Replacing the queue discards entries not yet drained. The returned count is the number of
     * classes queued in the new list while this review ran, not the number of loaded classes.
     */
    public int retransformEverythingLoadedOnClassMatch(boolean isInit) {
    	Class[] existingLoadedClasses = classUtils.getLoadedClasses(); //Anything in here we want to get before we take everything off the list  
    	newClassesListFromTransform = Collections.synchronizedList(new ArrayList());
        reviewAndRetransformOnClassMatch(existingLoadedClasses);
    	return newClassesListFromTransform.size();
    }

    /**
     * Runs the interface lookup for the whole batch before any class is matched. Each class that
     * is not skipped has its module access updated on Java 9 and later before it is checked for
     * retransformation.
     */
    private void reviewAndRetransformOnClassMatch(Class[] newClasses) {
        reviewLoadedClassCycles++;
        if (controller.isDebug())
            logger.logDebug(false, "Executing review of new classes, cycle: " + reviewLoadedClassCycles);
        addInterfaceClassesInPremain(newClasses);
        for (Class cl : newClasses) {
            if (reviewAndFlagNewLoadedClass(cl))
            	continue;
	        if (controller.isJava9Plus())
	        	BootUtilsV9.updateModulesForV9(cl);
	        if (controller.isDebug())
	            logger.logDebug(false, "Class " + cl.getName() + " is having name checked to see if it should be retransformed...");
	        instrumentationTransforms.retransformIfClassMatches(cl);
        }
    }
    
    /**
     * Queue entry for a class reported by the transform. Its name is stored in dotted form, so
     * "com/foo/Bar" becomes "com.foo.Bar", which is the form Class.forName expects.
     */
    static class NewClassObject {
    	final String className;
    	final ClassLoader loader;
    	
    	NewClassObject(String className, ClassLoader loader) {
    		this.className = className.replace("/", ".");
    		this.loader = loader;
    	}
    	
		public String toString() {
			return className;
		}
    }
}
