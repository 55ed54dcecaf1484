package com.fenvetra.ee.agent.appagent.stream.source.log.gc;

import com.fenvetra.ee.agent.appagent.parser.rule.LanguageRule;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GarbageCollectorType;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.JvmType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * This class produces DT LanguageRules
 */
public class GCConfigFactory
{
	/**
	 * Debug logging below is guarded so the message string is built only when debug output is
	 * enabled.
	 */
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LogParser.GCConfigFactory");
	
	/**
	 * Retrieves a filter configuration for Young GC based on gc type and jvm version
	 * 
	 * @param jvm The JVM type
	 * @param gctype Garbage collector type
	 * @param jvmMajorVersion JVM major version number
	 * @return the filter rule, or EMPTY_RULE if none applies
	 */
	public static LanguageRule getYoungGCEventFilterConfig(JvmType jvm, GarbageCollectorType gctype, Double jvmMajorVersion) {
		if (logger.isDebugEnabled()){
    		logger.debug("LogBasedService getYoungGCEventFilterConfig = " + jvm + " " + gctype + " " + jvmMajorVersion);
		}
		
		// Only versions below 1.7 get a filter; 1.7 and above, and JVM types other than HOTSPOT or
		// OPENJDK, fall through to EMPTY_RULE. jvmMajorVersion is unboxed here, so a null value
		// throws NullPointerException.
		if(jvmMajorVersion < 1.7){
			if(jvm == JvmType.HOTSPOT){
				return getYoungGCEventFilterConfig_Hotspot16(gctype);
			}else if(jvm == JvmType.OPENJDK){
				return getYoungGCEventFilterConfig_OpenJdk16(gctype);
			}
		}
		return GCConfigConstants.EMPTY_RULE;
	}
	
	/**
	 * Retrieves a filter configuration for Full GC based on gc type and jvm version
	 * 
	 * @param jvm The JVM type
	 * @param gctype Garbage collector type
	 * @param jvmMajorVersion JVM major version number
	 * @return the filter rule, or EMPTY_RULE if none applies
	 */
	public static LanguageRule getFullGCEventFilterConfig(JvmType jvm, GarbageCollectorType gctype, Double jvmMajorVersion) {
		if (logger.isDebugEnabled()){
    		logger.debug("LogBasedService getFullGCEventFilterConfig = " + jvm + " " + gctype + " " + jvmMajorVersion);
		}
		
		// Same version and JVM gate as for young GC. A version of 1.6 selects a rule, while 1.7
		// returns EMPTY_RULE.
		if(jvmMajorVersion < 1.7){
			if(jvm == JvmType.HOTSPOT){
				return getFullGCEventFilterConfig_Hotspot16(gctype);
			}else if(jvm == JvmType.OPENJDK){
				return getFullGCEventFilterConfig_OpenJdk16(gctype);
			}
		}
		return GCConfigConstants.EMPTY_RULE;
	}
	
	/**
	 * Young GC filter for HotSpot JDK < 1.7; all known collector types share one rule.
	 * 
	 * @param gctype Garbage collector type
	 * @return Rule for use by DT LanguageService.
	 */
	public static LanguageRule getYoungGCEventFilterConfig_Hotspot16(GarbageCollectorType gctype){
		// DEFAULT, SERIAL, PARALLEL_OLD, PARALLEL and CMS all share the combined HotSpot young
		// rule, because its OR covers every collector's line format. UNKNOWN, any other type and
		// null return EMPTY_RULE.
		if(gctype == GarbageCollectorType.DEFAULT)
		{
			return GCConfigConstants.JDK16_HOTSPOT_YOUNGC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.SERIAL)
		{
			return GCConfigConstants.JDK16_HOTSPOT_YOUNGC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.PARALLEL_OLD)
		{
			return GCConfigConstants.JDK16_HOTSPOT_YOUNGC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.PARALLEL)
		{
			return GCConfigConstants.JDK16_HOTSPOT_YOUNGC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.CMS)
		{
			return GCConfigConstants.JDK16_HOTSPOT_YOUNGC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.UNKNOWN)
		{
			return GCConfigConstants.EMPTY_RULE;	
		}
		else
		{
			return GCConfigConstants.EMPTY_RULE;
		}
	}
	
	/**
	 * Full-GC filter for HotSpot below 1.7. CMS gets EMPTY_RULE, so no CMS full-GC lines are
	 * filtered. UNKNOWN, other types and null also return EMPTY_RULE.
	 */
	public static LanguageRule getFullGCEventFilterConfig_Hotspot16(GarbageCollectorType gctype){
		if(gctype == GarbageCollectorType.DEFAULT)
		{
			return GCConfigConstants.JDK16_HOTSPOT_FULLC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.SERIAL)
		{
			return GCConfigConstants.JDK16_HOTSPOT_FULLC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.PARALLEL_OLD)
		{
			return GCConfigConstants.JDK16_HOTSPOT_FULLC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.PARALLEL)
		{
			return GCConfigConstants.JDK16_HOTSPOT_FULLC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.CMS)
		{
			// The full-GC OR rule holds no CMS pattern, so CMS maps to no rule.
			return GCConfigConstants.EMPTY_RULE;
		}
		else
		if(gctype == GarbageCollectorType.UNKNOWN)
		{
			return GCConfigConstants.EMPTY_RULE;	
		}
		else
		{
			return GCConfigConstants.EMPTY_RULE;
		}
	}
	
	/**
	 * Young-GC filter for OpenJDK below 1.7. Only CMS selects the OpenJDK-specific rule; the other
	 * known types reuse the HotSpot young rule. UNKNOWN, any other type and null return
	 * EMPTY_RULE.
	 */
	public static LanguageRule getYoungGCEventFilterConfig_OpenJdk16(GarbageCollectorType gctype){
		if(gctype == GarbageCollectorType.DEFAULT)
		{
			return GCConfigConstants.JDK16_HOTSPOT_YOUNGC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.SERIAL)
		{
			return GCConfigConstants.JDK16_HOTSPOT_YOUNGC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.PARALLEL_OLD)
		{
			return GCConfigConstants.JDK16_HOTSPOT_YOUNGC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.PARALLEL)
		{
			return GCConfigConstants.JDK16_HOTSPOT_YOUNGC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.CMS)
		{
			// The only branch in this factory that returns an OPENJDK6-based rule.
			return GCConfigConstants.JDK16_OPENJDK_YOUNGC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.UNKNOWN)
		{
			return GCConfigConstants.EMPTY_RULE;	
		}
		else
		{
			return GCConfigConstants.EMPTY_RULE;
		}
	}
	
	/**
	 * Full-GC filter for OpenJDK below 1.7. The known non-CMS types reuse the HotSpot full rule,
	 * which includes the PSOldGen form. CMS, UNKNOWN and any other type return EMPTY_RULE.
	 */
	public static LanguageRule getFullGCEventFilterConfig_OpenJdk16(GarbageCollectorType gctype){
		if(gctype == GarbageCollectorType.DEFAULT)
		{
			return GCConfigConstants.JDK16_HOTSPOT_FULLC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.SERIAL)
		{
			return GCConfigConstants.JDK16_HOTSPOT_FULLC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.PARALLEL_OLD)
		{
			return GCConfigConstants.JDK16_HOTSPOT_FULLC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.PARALLEL)
		{
			return GCConfigConstants.JDK16_HOTSPOT_FULLC_DEFAULT;
		}
		else
		if(gctype == GarbageCollectorType.CMS)
		{
			return GCConfigConstants.EMPTY_RULE;
		}
		else
		if(gctype == GarbageCollectorType.UNKNOWN)
		{
			return GCConfigConstants.EMPTY_RULE;	
		}
		else
		{
			return GCConfigConstants.EMPTY_RULE;
		}
	}
}
