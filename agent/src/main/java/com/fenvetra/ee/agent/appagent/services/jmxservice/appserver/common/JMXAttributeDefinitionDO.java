/*
 * Wraps one JMXAttributeDefinition and turns its string settings into enums, with defaults when a
 * setting is blank. It also carries runtime state for that definition: ObjectNames to ignore,
 * recorded metric identifiers and counter cache keys, a count of null reads, and a per-MBeanServer
 * cache of matched ObjectNames. The cache is aged from outside. addToMBeanCache sets the age to 0,
 * each incrementCacheTime call adds one, and getCachedMBeans drops the whole cache and returns
 * null once the age reaches the timeout in the shared JMXAttributeDefinitionCacheConfig. The
 * collections are a plain HashMap, ArrayList and WeakHashMap, with no locking in this class.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.jmx.JMXAttributeDefinition;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JMXAttributeDefinitionDO {
	/**
	 * Shared placeholder value; the maps below act as sets, where membership means a non-null
	 * value.
	 */
	private static final Object DUMMY = new Object();
	private final JMXAttributeDefinitionCacheConfig config;
	private final JMXAttributeDefinition delegate;
	private Map<AgentRawMetricIdentifier, Object> metricIdentifiers = new HashMap<AgentRawMetricIdentifier, Object>();
	private List<JMXMetricReporterHelper.JMXCounterCacheKey> cachedCounterKeys = new ArrayList<JMXMetricReporterHelper.JMXCounterCacheKey>();    
	private final AdaptableConcurrentHashMap<MBeanServer, Set<ObjectName>> cache = new AdaptableConcurrentHashMap<MBeanServer, Set<ObjectName>>();
    /**
     * Starts at Integer.MAX_VALUE, so a getCachedMBeans call made before anything was cached sees
     * the age as past any timeout and returns null.
     */
    private int minutesSinceLastRefresh = Integer.MAX_VALUE;
	private boolean ignore = false;
	private int numberOfTimesNULLValueWasReturned = 0;
	/**
	 * Weak keys: an entry can disappear once its ObjectName is no longer referenced anywhere else,
	 * so ignored names do not hold memory on their own.
	 */
	private Map<ObjectName, Object> ignoreObjectNameSet = new WeakHashMap<ObjectName, Object>();
	
	public JMXAttributeDefinitionDO(JMXAttributeDefinition delegate, JMXAttributeDefinitionCacheConfig config) {
		this.delegate = delegate;
		this.config = config;
	}
	
    public boolean isForeverIncreasing() {
        // Goes through getCounterType, so a blank aggregator type counts as AVERAGE and this
        // returns false.
        return this.getCounterType() == MetricAggregatorType.OBSERVATION_FOREVERINCREASING;
    }

	public void ignoreObjectName(ObjectName objectName){
		ignoreObjectNameSet.put(objectName, DUMMY);
	}

	public boolean isObjectNameIgnored(ObjectName objectName){
		// A get() check works here because every stored value is DUMMY and never null.
		return ignoreObjectNameSet.get(objectName) != null;
	}

	
	/**
	 * Returns the live map, not a copy, so a caller's changes affect this object.
	 */
	public Map<AgentRawMetricIdentifier, Object> getMetricIdentifiers() {
		return metricIdentifiers;
	}
	
	public void clearMetricIdentifiers(){
		metricIdentifiers.clear();
	}
	
	public void addMetricIdentifier(AgentRawMetricIdentifier metricIdentifier){
		// Adding the same identifier twice leaves a single entry.
		metricIdentifiers.put(metricIdentifier, DUMMY);
	}
	
	public void addCachedCounterKey(JMXMetricReporterHelper.JMXCounterCacheKey counterKey) {
		// A list, so the same key added twice appears twice.
		cachedCounterKeys.add(counterKey);
	}
	
	public List<JMXMetricReporterHelper.JMXCounterCacheKey> getCachedCounterKeys() {
		return cachedCounterKeys;
	}
	
	public void clearCachedCounterKeys() {
		cachedCounterKeys.clear();
	}
	
	public JMXAttributeDefinition getDelegate() {
		return delegate;
	}

	public int getNumberOfTimesNULLValueWasReturned() {
		return numberOfTimesNULLValueWasReturned;
	}

	public void incrementNumberOfTimesNULLValueWasReturned() {
		numberOfTimesNULLValueWasReturned++;
	}
	
	/**
	 * The only place the null-read count goes back to 0.
	 */
	public void resetNumberOfTimesNULLValueWasReturned() {
		numberOfTimesNULLValueWasReturned = 0;
	}

	public String getAttributeName() {
		//Attribute name only, i.e. HeapMemoryUsage vs HeapMemoryUsage|eden
		//The field part is given by getFieldName()
		return delegate.getMbeanAttributeName();
	}

	public String getCounterName() {
		return delegate.getMetricName();
	}

	public String getFieldName() {
		// A blank or whitespace-only field name comes back as null, so " " gives null and callers
		// only need to test for null.
		if (StringOperations.isEmptyAfterTrim(delegate.getFieldName())){
			return null;
		}
		return delegate.getFieldName();
	}
	
	public MetricAggregatorType getCounterType() {
		// A blank aggregator type defaults to AVERAGE; any other string is looked up by EnumHelper
		// in MetricAggregatorType.
		if (StringOperations.isEmptyAfterTrim(delegate.getMetricAggregatorType())){
			return MetricAggregatorType.AVERAGE;
		}
		return EnumHelper.getEnum(MetricAggregatorType.class, delegate.getMetricAggregatorType());
	}

	public MetricTimeRollupType getTimeRollupType() {
		if (StringOperations.isEmptyAfterTrim(delegate.getMetricTimeRollupType())){
			return MetricTimeRollupType.AVERAGE;
		}
		return EnumHelper.getEnum(MetricTimeRollupType.class, delegate.getMetricTimeRollupType());
	}
	
	public MetricClusterRollupType getClusterRollupType() {
		if (StringOperations.isEmptyAfterTrim(delegate.getMetricClusterRollupType())){
			return MetricClusterRollupType.INDIVIDUAL;
		}
		return EnumHelper.getEnum(MetricClusterRollupType.class, delegate.getMetricClusterRollupType());
	}
	
	public MetricHoleHandlingType getHoleFillType() {
		if (StringOperations.isEmptyAfterTrim(delegate.getMetricHoleHandlingType())){
			return MetricHoleHandlingType.REGULAR_COUNTER;
		}
		String holeType = delegate.getMetricHoleHandlingType();
		// "REGULAR" in any letter case is accepted as an alias before the enum lookup, so
		// "regular" gives REGULAR_COUNTER.
		if ("REGULAR".equalsIgnoreCase(holeType)){
			return MetricHoleHandlingType.REGULAR_COUNTER;
		}
		return EnumHelper.getEnum(MetricHoleHandlingType.class, holeType);
	}

	public boolean isIgnore() {
		return ignore;
	}

	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("attribute-name=").append(getAttributeName());
		sb.append(", field-name=").append(getFieldName());
		sb.append(", ignore=").append(isIgnore());
		if (delegate != null){
			// Appended right after the ignore flag, with no separator.
			sb.append(delegate.toString());
		}
		return sb.toString();
	}
	
	public void addToMBeanCache(MBeanServer key, Set<ObjectName> objectNames) {
		 // Resets the age of the whole cache, not just this server's entry, so storing names for
		 // one server also extends the life of every other server's entry.
		 minutesSinceLastRefresh = 0;
		 // A null set is stored as an empty set. A lookup then returns empty for "scanned, no
		 // matches" and returns null only when the server is not cached or the cache has expired.
		 cache.put(key, objectNames != null ? objectNames : Collections.EMPTY_SET);
	}

	
    public Set<ObjectName> getCachedMBeans(MBeanServer server) {
		// Expiry is checked only on read. With a timeout of 720, addToMBeanCache sets the age to 0
		// and 720 incrementCacheTime calls bring it to 720. The next lookup then clears all
		// servers, sets the age to Integer.MAX_VALUE and returns null.
		if (minutesSinceLastRefresh >= config.getCacheTimeoutInMinutes()) {
			minutesSinceLastRefresh = Integer.MAX_VALUE;
			cache.clear();
			return null;
		}
		return cache.get(server);
    }
    
    public void incrementCacheTime() {
    	++minutesSinceLastRefresh;
    }	
	
}
