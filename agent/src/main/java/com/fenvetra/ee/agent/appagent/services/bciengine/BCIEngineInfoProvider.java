package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.AMBeanBase;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineInfoProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps local engine counters for the management bean and forwards each increment to the metric
 * holder in use, so both views stay in step while metrics are enabled.
 */
public class BCIEngineInfoProvider extends AMBeanBase implements
		BCIEngineInfoProviderMBean, IBCIEngineInfoProvider {
	// Facts to be obtained from the registered transformers
	private final IBCIEngineService bciEngineService;

	// Summary information for the engine.
	private volatile int numClassesTransformed;
	/**
	 * Counters are volatile for visibility only; "+=" is a read and a write, so concurrent
	 * increments may be lost and totals are approximate.
	 */
	private volatile int numMethodsTransformed;
	private volatile int numClassesLoaded;
	private volatile int numClassesRetransformed;
	private volatile int numValidationFailures;
	private volatile int numTimedOutTransformations;
	private volatile int numAbandonedBCI;
	private volatile int numFailedRetransforms;
	private volatile int numBootstrapLookups;
	private volatile int numBootstrapRefreshes;
	private volatile int numBootstrapClassLoads;
	private volatile int numBootstrapClassLoadMisses;

	// Boolean constant stored in the trace map and compared by identity
	private static final Boolean TRUE=Boolean.TRUE;
	
	// Flag used to control detail collection
	private volatile boolean detailCollection;
	// Map of each modified class to the methods modified by interceptors
	private volatile ConcurrentHashMap<String, ModifiedMethods> mapOfModifiedClassesAndMethods;
	/**
	 * Created lazily by getClassesToTrace(); stays null until the first traceFor() call, so
	 * readers must check for null.
	 */
	private volatile ConcurrentHashMap<String,Boolean> classesToTrace;
	
	private final IBCIEngineMetricHolder agentBCIMetricHolder;
	private final IBCIEngineMetricHolder noOpMetricHolder = 
		new NullBCIEngineMetricHolder();
	/**
	 * Written by enableBCIMetric() and read on every increment without locking; it is not
	 * volatile, so other threads may see a switch late.
	 */
	private  IBCIEngineMetricHolder metricHolderInUse=noOpMetricHolder;
	
	BCIEngineInfoProvider(IBCIEngineService bciEngineService,
			IBCIEngineMetricHolder agentBCIMetricHolder,IADLogger logger) {
		super(logger);
		
		this.bciEngineService=bciEngineService;
		this.agentBCIMetricHolder=agentBCIMetricHolder;
		// Overrides the no-op default so metrics are recorded from construction until
		// enableBCIMetric(false) is called.
		this.metricHolderInUse=agentBCIMetricHolder;
	}
	
	public int getNumberOfTransformedClasses() {
		return this.numClassesTransformed;
	}

	public int getNumberOfTransformedMethods() {
		return this.numMethodsTransformed;
	}

	public int getNumberOfClassesLoaded() {
		return numClassesLoaded;
	}

	@Override
	public int getNumberOfClassesRetransformed() {
		return numClassesRetransformed;
	}

	@Override
	public int getNumberOfValidationFailures() {
		return numValidationFailures;
	}
	
	@Override
	public int getNumberOfTimedOutTransformations() {
		return numTimedOutTransformations;
	}
	
	@Override
	public int getNumberOfAbandonedBCIAttempts() {
		return numAbandonedBCI;
	}

	@Override
	public int getNumberOfFailedRetransforms() {
		return numFailedRetransforms;
	}

	@Override
	public int getNumberOfBootstrapClassLookups() {
		return numBootstrapLookups;
	}

	@Override
	public int getNumberOfBootstrapRefreshes() {
		return numBootstrapRefreshes;
	}

	@Override
	public int getNumberOfBootstrapClassLoads() {
		return numBootstrapClassLoads;
	}

	@Override
	public int getNumberOfBootstrapClassLoadMisses() {
		return numBootstrapClassLoadMisses;
	}
	
	

	@Override
	protected String getMBeanTypeName() {
		return "BCIEngineInfoProvider";
	}

	public void incrementNumClassesTransformed(int incr) {
		// Local counter and holder are updated separately; with the no-op holder in use only the
		// local counter grows.
		numClassesTransformed += incr;
		metricHolderInUse.incrementClassTransforms(incr);
	}

	public void incrementNumMethodsTransformed(int incr) {
		numMethodsTransformed += incr;
		metricHolderInUse.incrementMethodTransforms(incr);
	}

	public void incrementNumClassesLoaded(int incr) {
		numClassesLoaded+=incr;
		metricHolderInUse.incrementClassLoads(incr);
	}

	@Override
	public void incrementNumClassesRetransformed(int incr) {
		numClassesRetransformed += incr;
		metricHolderInUse.incrementClassReTransformed(incr);
	}

	@Override
	public void incrementNumValidationFailures(int incr) {
		numValidationFailures += incr;
		metricHolderInUse.incrementValidationFailure(incr);
	}

	@Override
	public void incrementNumTimedOutTransformations(int incr) {
		numTimedOutTransformations += incr;
		metricHolderInUse.incrementTransformationTimeout(incr);
	}

	@Override
	public void incrementAbandonedBCICount(int incr) {
		numAbandonedBCI += incr;
		metricHolderInUse.incrementAbandonedBCIs(incr);
	}

	@Override
	public void incrementFailedRetransformRequest(int incr) {
		numFailedRetransforms += incr;
		metricHolderInUse.incrementFailedRetransformRequests(incr);
	}

	@Override
	public void incrementNumberOfBootstrapClassLookups(int incr) {
		numBootstrapLookups += incr;
		
		metricHolderInUse.incrementBootstrapClassLookups(incr);
	}

	@Override
	public void incrementNumberOfBootstrapRefreshes(int incr) {
		numBootstrapRefreshes += incr;
		
		metricHolderInUse.incrementBootstrapClassRefreshes(incr);
	}

	@Override
	public void incrementNumberOfBootstrapClassLoads(int incr) {
		numBootstrapClassLoads += incr;
		
		metricHolderInUse.incrementBootstrapClassLoads(incr);
	}

	@Override
	public void incrementNumberOfBootstrapClassLoadMisses(int incr) {
		numBootstrapClassLoadMisses += incr;
		
		metricHolderInUse.incrementBootstrapClassLoadMisses(incr);
	}

	/**
	 * Record additional transformation time for the BCI Engine metric
	 */
	@Override
	public void incrementTransformationTime(long incr) {
		metricHolderInUse.incrementTransformTime(incr);
	}

	/**
	 * Record additional non-transformation time for the BCI Engine metric
	 */
	@Override
	public void incrementNonTransformationTime(long incr) {
		metricHolderInUse.incrementNonTransformTime(incr);
	}

	@Override
	public void incrementBackgroundTransformationTime(long incr) {
		// Counts one background transformation per call so the holder can average time over the
		// number of calls.
		metricHolderInUse.incrementNumberBackgroundTransformations(1);
		metricHolderInUse.incrementBackgroundTransformationTime(incr);
	}

	/**
	 * Record meta data time for the BCI Engine average metric
	 */
	@Override
	public void incrementTimeToCreateMetaData(long incr) {
		// One call is one metadata creation; the count and total time together give an average,
		// e.g. 3 calls of 10, 20 and 30 give 60 over 3, which is 20.
		metricHolderInUse.incrementNumberOfMetaDataCreated(1);
		metricHolderInUse.incrementTimeToCreateMetaData(incr);
	}

	@Override
	public void incrementTimeToPurgeMetaData(long incr) {
		metricHolderInUse.incrementNumberOfPurgeMetaDataOperations(1);
		metricHolderInUse.incrementTimeToPurgeMetaData(incr);
	}

	@Override
	public void incrementTimeToReadClassFiles(long incr) {
		metricHolderInUse.incrementNumberOfClassFileReads(1);
		metricHolderInUse.incrementTimeToReadClassFiles(incr);
	}

	@Override
	public boolean isDetailCollection() {
		return detailCollection;
	}

	@Override
	public void setDetailCollection(boolean newDetailCollection) {
		// The flag is set before the map is cleared, so an insert racing with this call may
		// survive the clear.
		this.detailCollection = newDetailCollection;
		// When turning detail collection off, free up the stored detail.
		if(!this.detailCollection) {
			// Null when detail was never collected, because the map is only created on the first
			// insert in detail mode.
			if(mapOfModifiedClassesAndMethods!=null) {
				mapOfModifiedClassesAndMethods.clear();
			}
		}
	}
	
	/**
	 * Add the class name and ModifiedMethods instance to our internal map. The data
	 * is not stored if we are not in detail collection mode. This allows us to manage
	 * which data is kept by controlling when the mode is changed.
	 * 
	 * @param className The internal name of the class that has been modified
	 * @param modifiedMethods instance describing the modified methods
	 */
	@Override
	public void defineModifiedClassAndMethods(String className, ModifiedMethods modifiedMethods) {
		// Data arriving outside detail mode is dropped, not buffered, so turning the mode on later
		// shows only later classes.
		if(this.detailCollection) {
			// If local map is null, initialize it.
			if(this.mapOfModifiedClassesAndMethods==null) {
				// Double-checked creation on a volatile field ensures only one map is installed
				// when threads race on the first insert.
				synchronized(this) {
					if(this.mapOfModifiedClassesAndMethods==null) {
						this.mapOfModifiedClassesAndMethods = new ADConcurrentHashMap<String, ModifiedMethods>();
					}
				}
			}
			
			// Record the data.
			mapOfModifiedClassesAndMethods.put(className,modifiedMethods);
		}
	}
	
	@Override
	public String getTransformedClassNames() {
		StringBuilder sb = new StringBuilder();
		// Ensure we are in the right mode
		if(!this.detailCollection) {
			sb.append("BCIEngineInfoProvider not in detail mode - no information available");
			
		} else if(mapOfModifiedClassesAndMethods==null || mapOfModifiedClassesAndMethods.size()==0) {
			sb.append("No classes transformed");
			
		} else {
			// Keys are internal names such as "a/b/C"; key order follows the hash map, not the
			// order of transformation.
			for(String nextClassName:mapOfModifiedClassesAndMethods.keySet()) {
				if(sb.length()>0) {
					sb.append("\n");
				}
				
				// Convert to external name and append
				sb.append(nextClassName.replace('/', '.'));
			}
		}
				
		return sb.toString();
	}

	@Override
	public String getTransformedMethodsForClass(String className) {
		StringBuilder sb = new StringBuilder();
		// Ensure we are in the right mode
		if(!this.detailCollection) {
			sb.append("BCIEngineInfoProvider not in detail mode - no information available");
			
		} else {
			// Convert the input to our internal format
			ConcurrentHashMap<String, ModifiedMethods> modifiedClasses = mapOfModifiedClassesAndMethods;
			ModifiedMethods modifiedMethods = modifiedClasses == null ? null
					: modifiedClasses.get(className.replace('.','/'));
			if(modifiedMethods==null) {
				sb.append(String.format("No modified methods for class %s", className));
				
			} else {
				String[][] instrumentedMethods = modifiedMethods.getModifiedMethodsAsArray();
				
				// For each modified method, record info
				for(String[] nextMethod:instrumentedMethods) {
					if(sb.length()>0) {
						sb.append("\n");
					}
					// Each entry is expected to hold the method name at index 0 and the descriptor
					// at index 1.
					sb.append(nextMethod[0]).append(',').append(nextMethod[1]);
					// If there are interceptors weaved into this method, we append
					// the names in CSV format
					String[] interceptors = 
						modifiedMethods.getModifyingInterceptorsForMethod
						(nextMethod[0], nextMethod[1]);
					if(interceptors!=null && interceptors.length>0) {
						sb.append(" modified by: ");
						for(int i = 0; i < interceptors.length; i++) { 
							if(i>0) {
								sb.append(',');
							}
							sb.append(interceptors[i]);
						}
					}
				}
			}
		}
		
		return sb.toString();

	}
	
	@Override
	public boolean isRetransformClassesSupported() {
		return bciEngineService.isRetransformClassesSupported();
	}
	
	@Override
	public boolean isSystemExclude(String className) {
        return bciEngineService.geTransformationRuleEngine().isSystemExclude(className);
    }
	
	@Override
	public boolean isTransformerDisabled() {
		return bciEngineService.geTransformationRuleEngine().isTransformerDisabled();
	}
	
	@Override
	public void setTransformerDisabled(boolean flag) {
		bciEngineService.geTransformationRuleEngine().setTransformerDisabled(flag);
	}

	public boolean forceRetransform(String className) {
		try {
			// The engine takes the dotted external name, so slashes are converted here in case an
			// internal name was given.
			return bciEngineService.retransformClassNames(className.replace('/', '.'));
		} catch (UnableToRetransformException e) {
			logger.error(String.format("Exception %s caught in forceRetransform() for class %s", e, className), e );
			// Failure is logged and returned as false, so operators calling through the management
			// bean get no exception.
			return false;
		}
	}

	public void traceFor(String className) {
		// Called for its side effect of creating the map before the put below.
		getClassesToTrace();
		// Repeated requests for the same class keep a single entry.
		classesToTrace.putIfAbsent(className.replace('.', '/'), TRUE);
	}
	
	public String getBCITraceClasses() {
		String returnString="No classes to trace";
		
		// Format the output string if the map exists
		if(classesToTrace!=null) {
			returnString = StringOperations.convertToCommaSeparateString
					(classesToTrace.keySet());
		}
		
		return returnString;
	}
	
	public void removeTraceFor(String className) {
		// Nothing to remove if the map was never created
		if(classesToTrace!=null) {
			classesToTrace.remove(className.replace('.', '/'));
		}
	}
	
	public boolean isTracingEnabledFor(String className) {
		boolean bReturn = false;
		
		if(classesToTrace!=null) {
			// We check for true value to prevent string operation overhead 
			// in comparison
			bReturn =  classesToTrace.get
					(className.replace('.', '/'))==TRUE;
		}
		
		return bReturn;
	}
	
	/**
	 * @return the classesToTrace
	 */
	private ConcurrentHashMap<String, Boolean> getClassesToTrace() {
		if(classesToTrace==null) {
			synchronized (this) {
				if(classesToTrace==null) {
					classesToTrace=new ADConcurrentHashMap<String, Boolean>();
				}
			}
		}
		return classesToTrace;
	}
	
	public boolean isTracingEnabledForAnyClass() {
		// Cheap pre-check so callers can skip per-class lookups when nothing is being traced.
		return classesToTrace!=null && classesToTrace.size()!=0;
	}
	
	/**
	 * @return the transformer's class write directory, or null if there is no transformer
	 */
	public String getBCIWriteClassDirectory() {
		IByteCodeTransformer transformer = bciEngineService.getClassFileTransformer();
		if (transformer != null) {
			return transformer.getBCIWriteClassDirectory();
		}
		return null;
	}
	public void setBCIWriteClassDirectory(String directory) {
		IByteCodeTransformer transformer = bciEngineService.getClassFileTransformer();
		if (transformer != null) {
			transformer.setBCIWriteClassDirectory(directory);
		}
	}
	
	public void enableBCIMetric(boolean enable)
	{
		if(!enable)
		{
			// Switching to the no-op holder stops external metric reporting while the local
			// counters keep counting.
			this.metricHolderInUse=this.noOpMetricHolder;
		}
		else
		{
			this.metricHolderInUse=this.agentBCIMetricHolder;
		}
	}
	
	public void hotDisable()
	{
		// Acts on the agent holder directly, whichever holder is currently in use.
		agentBCIMetricHolder.hotDisable();
	}
}
