/*
 * Lazily created singleton that records where bounded collections are created and periodically
 * logs the non-empty ones. Work happens only while debug logging is enabled. registerCollection
 * stores, for each enforcer, the first stack frame outside java.lang and the two
 * bounded-collection packages. startMonitoring schedules run every 300 seconds, and run logs size,
 * creation frame, property name, upper bound and policy. Both methods test debug at call time, so
 * collections registered while debug was off are never listed.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.IBoundsMonitor;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.thread.CurrentRequestThread;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * Monitor the size of all bounded collections.
 * Periodically log the size of the non-empty ones.
 *
 */
public class BoundedCollectionMonitor implements IAgentRunnable, IBoundsMonitor {
	
	static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.util.boundedcollections.BoundedCollectionMonitor");

	private static final long MONITOR_FREQUENCY = 300; //every 5 minutes
	
	/**
	 * Used as prefixes so that frames inside the bounded-collection code itself are skipped when
	 * locating the creator.
	 */
	private static final String thisPackageName = getPackageName(BoundedCollectionMonitor.class);
	private static final String parentPackageName = getPackageName(IBoundsMonitor.class);
	
	private static BoundedCollectionMonitor instance;
	
	/**
	 * Keyed by enforcer, so registering the same enforcer again overwrites its recorded location.
	 */
	private final ConcurrentMap<SharedBoundsEnforcer, StackTraceElement> monitoredCollections = new AdaptableConcurrentHashMap<SharedBoundsEnforcer, StackTraceElement>();
	
	/**
	 * getPackage can return null, so the name is cut at the last dot instead. For example, "a.b.C"
	 * gives "a.b", and a name without a dot gives "".
	 */
	private static String getPackageName(Class<?> clazz) {
		String packageName = "";
		
		Package pkg = clazz.getPackage();
		if (pkg != null) {
			packageName = pkg.getName();
		} else {
			String className = clazz.getName();
			int lastQualifierOffset = className.lastIndexOf('.');
			if (lastQualifierOffset > 0) {
				packageName = className.substring(0, lastQualifierOffset);
			}
		}
		return packageName;
	}
			
	/**
	 * Only callers that see a null instance take the lock, so later calls skip synchronization.
	 */
	public static final BoundedCollectionMonitor getInstance() {
		if (instance == null) {
			return getInstanceSync();
		}
		
		return instance;
	}
	
	private static final synchronized BoundedCollectionMonitor getInstanceSync() {
		// Rechecked under the lock so two threads racing past the first check still create a
		// single instance.
		if (instance == null) {
			instance = new BoundedCollectionMonitor();
		}
		return instance;
		
	}
	
	private BoundedCollectionMonitor() {
		
	}
	
	/**
	 * Debug must be enabled at this call; otherwise the task is never scheduled, even if debug is
	 * turned on later.
	 */
	public void startMonitoring(IAgentSchedulerManager agentSchedulerManager) {		
		if (logger.isDebugEnabled()) {
			agentSchedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(this,
					MONITOR_FREQUENCY, 
					MONITOR_FREQUENCY, 
					AgentTimeUnit.SECONDS);
			
			logger.debug("Monitoring task has been created");
		}
	}

	@Override
	public void run() {
		for (Map.Entry<SharedBoundsEnforcer, StackTraceElement> nextMapEntry : monitoredCollections.entrySet()) {
			SharedBoundsEnforcer boundsEnforcer = nextMapEntry.getKey();
			StackTraceElement creatingLocation = nextMapEntry.getValue();
			IBoundedCollection collection = boundsEnforcer.getCollection();
			
			int size = collection.getCurrentSize();
			
			// Empty collections are skipped to keep the log short.
			if (size > 0) {
				logger.debug("Collection " + AgentReflectionUtility.getName(collection.getClass()) + " created by " + creatingLocation.toString() + 
					(boundsEnforcer.getBoundsPropertyName() != null ? " property name " + boundsEnforcer.getBoundsPropertyName() : "") + "  contains " + 
					size + " elements.  Upper Bound is " + boundsEnforcer.getUpperLimit() + ".  Policy is " + boundsEnforcer.getPolicy().toString());				
			}
		}
	}	

	@Override
	public void registerCollection(SharedBoundsEnforcer boundsEnforcer) {
		if (logger.isDebugEnabled()) {
			StackTraceElement[] stackTrace = ThreadUtil.getStackTrace(new CurrentRequestThread());

			if (stackTrace != null) {
				for (int i=0; i < stackTrace.length; i++) {
					String className = stackTrace[i].getClassName();
					// Scans from the top of the stack and keeps the first frame outside these
					// prefixes. If no frame qualifies, or the trace is null, the collection is
					// never recorded or logged.
					if (!(className.startsWith("java.lang.")) && !(className.startsWith(thisPackageName)) && !(className.startsWith(parentPackageName))) {
						monitoredCollections.put(boundsEnforcer, stackTrace[i]);
						break;
					}
				}
			}
		}		
	}

	
	
}
