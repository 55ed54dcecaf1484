/*
 * Shared constants and helpers for garbage-collection metrics. They classify collector and pool
 * names, and they read JVM input arguments and system properties to find the GC log path, the
 * running collector, the VM family and the specification version. Both publisher builders first
 * create every reporter under the JVM then Garbage Collection category. They then pick a minor or
 * major publisher by exact name match and hand it the reporters it needs, returning null for any
 * name that matches neither list.
 */
package com.fenvetra.ee.agent.appagent.services.gcvisibility;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;

public class GCUtility
{
	public static final int KB_MULTIPLIER = 1024;
	/**
	 * 1,048,576 bytes; the publishers divide by this with integer division, so 3,145,728 bytes
	 * gives 3 and anything below 1,048,576 gives 0.
	 */
	public static final int MB_DIVIDER = 1024 * KB_MULTIPLIER;
	public static final double ENABLE_LOGBASED_GCVISIBITY_ON_JAVA_VERSION_BELOW = 1.7;
	public static final double ENABLE_INPROCESS_GCVISIBITY_ON_MIN_JAVA_VERSION = 1.7;

	//YG GC events
	public static final String A_YOUNG_COLLECTION="AYoungCollection";
	/**
	 * Matched by exact equality in isMinorCollection, which also accepts COPY_COLLECTION from the
	 * group below, while MARKSWEEP_COMPACT_COLLECTION here is counted as major.
	 */
	public static final String PARALLEL_SCAVENGE_COLLECTION="PS Scavenge";
	public static final String PARALLEL_NEW_COLLECTION="ParNew";
	public static final String MARKSWEEP_COMPACT_COLLECTION="MarkSweepCompact";
	public static final String G1_YOUNG_COLLECTION = "G1 Young Generation";

	//OG GC Events.
	public static final String A_FULL_COLLECTION="AFullCollection";
	/**
	 * Matched by exact equality in isMajorCollection, except COPY_COLLECTION, which only
	 * isMinorCollection accepts.
	 */
	public static final String PARALLEL_MARKSWEEP_COLLECTION="PS MarkSweep";
	public static final String CONCURRENT_MARKSWEEP_COLLECTION="ConcurrentMarkSweep";
	public static final String COPY_COLLECTION="Copy";
	public static final String G1_OLD_COLLECTION = "G1 Old Generation";

	//Pool objects
	public static final String YOUNGGEN_POOLNAME="Eden Space";
	/**
	 * Pool names are matched by substring, so any pool name containing one of these also matches.
	 */
	public static final String OLDGEN_POOLNAME="Old Gen";
	public static final String TENUREDGEN_POOLNAME="Tenured Gen";

	//Categories
	public static String JVM_CATEGORY_NAME="JVM";
	/**
	 * Together with JVM_CATEGORY_NAME, this forms the category path for every reporter built
	 * below; neither field is final.
	 */
	public static String GARBAGE_COLLECTION_CATEGORY_NAME="Garbage Collection";


	//Metrics
	public static String PROMOTED_OBJECTS_METRIC_NAME="Promoted-Objects (MB)";
	/**
	 * FREED_OBJECTS_METRIC_NAME serves both the young and old freed reporters under the same
	 * category, so both resolve to the same raw metric name.
	 */
	public static String LIVEDATA_METRIC_NAME = "LiveData (MB)";
	public static String ALLOCATED_OBJECTS_METRIC_NAME = "Allocated-Objects (MB)";
	public static String FREED_OBJECTS_METRIC_NAME = "Freed-Objects (MB)";

	/**
	 * Passes true for skipZeroFillHoleHandling, unlike the promotion and freed rate reporters,
	 * which pass false.
	 */
	private static IMetricReporter getAllocationRateReporter(IMetricHandler metricHandler,CategoryNav eventNav,boolean isGCCategoryPresent)
	{

		//generation new allocation rates
		return GCMetricReporter.createJVMGCVisibilityRateMetricReporter(eventNav, ALLOCATED_OBJECTS_METRIC_NAME,metricHandler,true,isGCCategoryPresent);
	}


	private static IMetricReporter getPromotionRateReporter( IMetricHandler metricHandler,CategoryNav eventNav,boolean isGCCategoryPresent)
	{
		//promotion to old generation.
		return GCMetricReporter.createJVMGCVisibilityRateMetricReporter(eventNav, PROMOTED_OBJECTS_METRIC_NAME,metricHandler,false,isGCCategoryPresent);
	}

	private static IMetricReporter getFreedMemoryRateReporter( IMetricHandler metricHandler,CategoryNav eventNav,boolean isGCCategoryPresent)
	{
		//Memory freed in younggeneration GC.
		return GCMetricReporter.createJVMGCVisibilityRateMetricReporter(eventNav, FREED_OBJECTS_METRIC_NAME,metricHandler,false,isGCCategoryPresent);
	}


	/**
	 * Uses the averaging factory rather than the summing rate factory, since live data is a size
	 * at a point in time.
	 */
	private static IMetricReporter getTenuredGenLiveDataRateReporter(IMetricHandler metricHandler,CategoryNav eventNav,boolean isGCCategoryPresent)
	{
		//Live Data.
		return GCMetricReporter.createJVMGCVisibilityMetricReporter(eventNav, LIVEDATA_METRIC_NAME,metricHandler,isGCCategoryPresent);
	}

	private static IMetricReporter getOldGenFreedMemoryrateReporter( IMetricHandler metricHandler,CategoryNav eventNav,boolean isGCCategoryPresent)
	{
		//Memory freed in old generation GC.
		return GCMetricReporter.createJVMGCVisibilityRateMetricReporter(eventNav, FREED_OBJECTS_METRIC_NAME,metricHandler,false,isGCCategoryPresent);
	}


	/**
	 * All five reporters are created before the name is checked, so an unmatched name still
	 * registers them and then returns null.
	 */
	public static List<GCEventPublisher> getGCEventPublisherByMBeanName(String gcname,IMetricHandler metricHandler)
	{

		CategoryNav jmxMetricSuffix = new CategoryNav(JVM_CATEGORY_NAME);
		CategoryNav gcCategory=jmxMetricSuffix.cloneNav();
		gcCategory.addMetricLink(GARBAGE_COLLECTION_CATEGORY_NAME);
		// Always true here, so each reporter is a registered one, or null if registration failed.
		boolean isGCCategoryPresent=true;

		IMetricReporter ygAllocationrateReporter=getAllocationRateReporter(metricHandler, gcCategory, isGCCategoryPresent);
		IMetricReporter tgPromotionrateReporter = getPromotionRateReporter(metricHandler, gcCategory, isGCCategoryPresent);
		IMetricReporter ygFreedMemoryRateReporter  = getFreedMemoryRateReporter(metricHandler, gcCategory, isGCCategoryPresent);

		IMetricReporter tenuredGenLiveDataRateReporter = getTenuredGenLiveDataRateReporter(metricHandler, gcCategory, isGCCategoryPresent);
		IMetricReporter oldGenFreedMemoryrateReporter =getOldGenFreedMemoryrateReporter(metricHandler,gcCategory,isGCCategoryPresent);

		List<GCEventPublisher> publisherList= new ArrayList<GCEventPublisher>();
		if (isMinorCollection(gcname))
		{
			publisherList.add(new MinorCollectionEventPublisher(ygAllocationrateReporter,tgPromotionrateReporter,ygFreedMemoryRateReporter));
			return publisherList;
		}
		else if(isMajorCollection (gcname))
		{
			publisherList.add(new MajorCollectionEventPublisher(tenuredGenLiveDataRateReporter,oldGenFreedMemoryrateReporter));
			return publisherList;
		}
		return null;			
	}	


	/**
	 * Same flow as getGCEventPublisherByMBeanName, but the collector type can turn some reporters
	 * into dummies.
	 */
	public static List<GCEventPublisher> getLogBasedGCEventPublisherByMBeanName(String gcname,GarbageCollectorType gctype,IMetricHandler metricHandler)
	{
		CategoryNav jmxMetricSuffix = new CategoryNav(JVM_CATEGORY_NAME);
		CategoryNav gcCategory=jmxMetricSuffix.cloneNav();
		gcCategory.addMetricLink(GARBAGE_COLLECTION_CATEGORY_NAME);
		boolean isGCCategoryPresent=true;

		boolean shouldTenuredGenLiveDataRateReporter=true;
		boolean shouldOldGenFreedMemReporter=true;
		// For CMS or PARALLEL_NEW_CMS, the live-data reporter and both freed-objects reporters get
		// the dummy instead of a registered metric.
		if(gctype==GarbageCollectorType.CMS || gctype==GarbageCollectorType.PARALLEL_NEW_CMS)
		{
			shouldTenuredGenLiveDataRateReporter=false;
			shouldOldGenFreedMemReporter=false;
		}

		
		IMetricReporter ygAllocationrateReporter=getAllocationRateReporter(metricHandler, gcCategory, isGCCategoryPresent);
		IMetricReporter tgPromotionrateReporter = getPromotionRateReporter(metricHandler, gcCategory, isGCCategoryPresent);
		// The young freed reporter follows the old-generation flag, so under CMS it is a dummy as
		// well.
		IMetricReporter ygFreedMemoryRateReporter  = getFreedMemoryRateReporter(metricHandler, gcCategory, shouldOldGenFreedMemReporter);

		IMetricReporter tenuredGenLiveDataRateReporter = getTenuredGenLiveDataRateReporter(metricHandler, gcCategory, shouldTenuredGenLiveDataRateReporter);
		IMetricReporter oldGenFreedMemoryrateReporter =getOldGenFreedMemoryrateReporter(metricHandler,gcCategory,shouldOldGenFreedMemReporter);

		List<GCEventPublisher> publisherList= new ArrayList<GCEventPublisher>();
		if (isMinorCollection(gcname))
		{

			publisherList.add(new MinorCollectionEventPublisher(ygAllocationrateReporter,tgPromotionrateReporter,ygFreedMemoryRateReporter));
			return publisherList;
		}
		else if(isMajorCollection (gcname))
		{
			publisherList.add(new MajorCollectionEventPublisher(tenuredGenLiveDataRateReporter,oldGenFreedMemoryrateReporter));
			return publisherList;
		}
		return null;			
	}	


	/**
	 * Returns a path only when log rotation, detailed GC printing and a log file are all present
	 * among the input arguments.
	 */
	public static String getGcRotatingLogFilePath()
	{
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> arguments = runtimeMxBean.getInputArguments();
		boolean logRotationEnable=false;
		boolean printGCDetailsEnable=false;
		String gcLogPath=null;
		for(String e: arguments)
		{
			if(e.contains("-XX:+UseGCLogFileRotation"))
			{
				logRotationEnable=true;
			}
			if(e.contains("-XX:+PrintGCDetails"))
			{
				printGCDetailsEnable=true;
			}
			if(e.contains("-Xloggc"))
			{
				// Keeps the text after the first colon, so "-Xloggc:gc.log" gives "gc.log"; with
				// no colon, indexOf returns -1 and the whole argument is kept. A later -Xloggc
				// argument overwrites an earlier one.
				gcLogPath=e.substring(e.indexOf(":")+1);
			}
		}
		
		if(logRotationEnable && printGCDetailsEnable && gcLogPath!=null)
		{
			return gcLogPath;
		}
		return null;
		
	}
	
	/**
	 * Same scan as getGcRotatingLogFilePath without the rotation requirement.
	 */
	public static String getGcLogFilePath()
	{
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		boolean printGCDetailsEnable=false;
		String gcLogPath=null;
		List<String> arguments = runtimeMxBean.getInputArguments();
		for(String e: arguments)
		{

			if(e.contains("-XX:+PrintGCDetails"))
			{
				printGCDetailsEnable=true;
			}
			if(e.contains("-Xloggc"))
			{
				gcLogPath=e.substring(e.indexOf(":")+1);
			}
		}
		if(printGCDetailsEnable && gcLogPath!=null)
		{
			return gcLogPath;
		}
		return null;
	}
	
	/**
	 * The first input argument that names one of these flags decides the result; DEFAULT and
	 * PARALLEL_NEW_CMS are never returned here.
	 */
	public static GarbageCollectorType getRunningGarbageCollector()
	{
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> arguments = runtimeMxBean.getInputArguments();
		for(String argument: arguments)
		{
			if(argument.contains("Use"))
			{
				if(argument.contains("UseSerialGC"))
				{
					return GarbageCollectorType.SERIAL;
				}
				else if(argument.contains("UseParallelOldGC"))
				{
					return GarbageCollectorType.PARALLEL_OLD;
				}
				else if (argument.contains("UseParallelGC"))
				{
					return GarbageCollectorType.PARALLEL;
				}
				else if (argument.contains("UseConcMarkSweepGC"))
				{
					return GarbageCollectorType.CMS;
				}
				else if(argument.contains("UseG1GC"))
				{
					return GarbageCollectorType.G1;
				}
			}

		}
		return GarbageCollectorType.UNKNOWN;
	}
	
	/**
	 * "HotSpot" is checked first, so a name containing both words gives HOTSPOT; a null or empty
	 * property gives UNKNOWN.
	 */
	public static JvmType getJvmType()
	{
		String jvm_name= SystemUtils.getProperty("java.vm.name");
		
		if(StringOperations.isNotEmpty(jvm_name))
		{
			if(jvm_name.contains("HotSpot"))
			{
				return JvmType.HOTSPOT;
			}
			else if(jvm_name.contains("OpenJDK"))
			{
				return JvmType.OPENJDK;
			}
		}
		return JvmType.UNKNOWN;
		
	}

	/**
	 * Parses the specification version as a double, so "1.8" gives 1.8 and "17" gives 17.0.
	 */
	public static Double getJvmMajorVersion()
	{
		String jvm_spec_vendor = SystemUtils.getProperty("java.specification.version");
		return Double.parseDouble(jvm_spec_vendor);
		
	}
	

	/**
	 * A name on neither this list nor the major list is treated as neither kind, and the builders
	 * then return null.
	 */
	public static boolean isMinorCollection(String eventname)
	{
		if(eventname.equals(GCUtility.A_YOUNG_COLLECTION)||eventname.equals(GCUtility.PARALLEL_SCAVENGE_COLLECTION)||eventname.equals(GCUtility.PARALLEL_NEW_COLLECTION)||eventname.equals(GCUtility.COPY_COLLECTION)
				|| eventname.equals(GCUtility.G1_YOUNG_COLLECTION))
		{
			return true;
		}
		return false;
		
	}

	public static boolean isMajorCollection(String eventname)
	{
		if(eventname.equals(GCUtility.A_FULL_COLLECTION)|| eventname.equals(GCUtility.PARALLEL_MARKSWEEP_COLLECTION)||eventname.equals(GCUtility.CONCURRENT_MARKSWEEP_COLLECTION)
		 || eventname.equals(GCUtility.MARKSWEEP_COMPACT_COLLECTION) || eventname.equals(GCUtility.G1_OLD_COLLECTION))
		{
			return true;
		}
		return false;
		
	}
	
	public static boolean isYoungGenPool(String name)
	{
		if (name.contains(GCUtility.YOUNGGEN_POOLNAME))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Either substring counts, so both old-generation pool names map to the old generation.
	 */
	public static boolean isOldGenPool(String name)
	{
		if (name.contains(GCUtility.OLDGEN_POOLNAME))
		{
			return true;
		}
        if (name.contains(TENUREDGEN_POOLNAME))
        {
            return true;
        }
		return false;
		
	}
}
