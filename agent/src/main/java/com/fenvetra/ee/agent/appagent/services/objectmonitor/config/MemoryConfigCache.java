/*
 * Keeps a process-wide static registry of ConfigurationInfo objects keyed by config id. Two
 * indexes map a class name, or a class and field name joined as "Class#field", to the id of the
 * config that covers it. Lookups by name go through an index and then the id map.
 * updateConfigCache prunes configs of one type that are absent from a new id set, together with
 * every index entry that points at them.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoryConfigCache {
	private static ADConcurrentHashMap<Long, ConfigurationInfo> configInfoMap = new ADConcurrentHashMap<Long, ConfigurationInfo>();
	private static ADConcurrentHashMap<String, ADLong> classNameConfigIdMap = new ADConcurrentHashMap<String, ADLong>();
	private static ADConcurrentHashMap<String, ADLong> classNameFieldNameConfigIdMap = new ADConcurrentHashMap<String, ADLong>();
	/**
	 * Placeholder value for the lookup map in updateConfigCache, where only the keys matter.
	 */
	private static Object NULL = new Object();

	public static void addConfigInfo(ConfigurationInfo info) {
		long configId = info.getConfigId();
		configInfoMap.put(configId, info);
	}

	public static Long getConfigIdForClassName(String className) {
		ADLong id = classNameConfigIdMap.get(className);
		if (id == null)
			return null;
		return id.get();
	}

	public static void addConfigInfo(ConfigurationInfo info, String className) {
		addConfigInfo(info);
		classNameConfigIdMap.put(className, new ADLong(info.getConfigId()));
	}

	public static void addConfigInfo(ConfigurationInfo info, String className, String fieldName) {
		addConfigInfo(info);
		// For class "a.B" and field "size" the key is "a.B#size";
		// getConfigIdForClassNameAndFieldName builds the same string.
		classNameFieldNameConfigIdMap.put(className + "#" + fieldName, new ADLong(info.getConfigId()));
	}

	/**
	 * Returns only class names whose config flag is enabled; disabled configs keep their index
	 * entries but are left out.
	 */
	public static Set<String> getCurrentInstanceTrackingClasses() {
		Set<String> alwaysFindClasses = new HashSet<String>();
		for (String clsName : classNameConfigIdMap.getAllKeys()) {
			ConfigurationInfo info = configInfoMap.get(classNameConfigIdMap.get(clsName).get());
			if (info.isConfigEnabled()) {
				alwaysFindClasses.add(clsName);
			}
		}
		return alwaysFindClasses;
	}

	public static CustomCacheConfiguration[] getCurrentCustomCacheConfig() {
		// Custom configs are collected across both types; entries without one, or with a disabled
		// one, are skipped, and the result may be an empty array.
		List<CustomCacheConfiguration> configs = new ArrayList<CustomCacheConfiguration>(1);
		for (ConfigurationInfo info : configInfoMap.getAllValues()) {
			CustomCacheConfiguration config = info.getCustomMemoryStructureConfig();
			if (null != config && config.isEnabled()) {
				configs.add(config);
			}
		}
		return (CustomCacheConfiguration[]) CollectionHelper.collectionToArray(configs, new CustomCacheConfiguration[configs.size()]);
	}

	public static Long getConfigIdForClassNameAndFieldName(String className, String fieldName) {
		ADLong id = classNameFieldNameConfigIdMap.get(className + "#" + fieldName);
		if (id == null)
			return null;
		return id.get();
	}

	public static ConfigurationInfo getConfigInfo(long configId) {
		return configInfoMap.get(configId);
	}

	public static void updateConfigCache(Set<Long> newConfigIds, ConfigurationInfo.Type type) {

		//Insert new ids into map for easy lookup.
		Map<Long, Object> newIds = new HashMap<Long, Object>();
		for (Long newId : newConfigIds) {
			newIds.put(newId, NULL);
		}

		//Check old config ids to see if they are still active
		for (Long key : configInfoMap.getAllKeys()) {
			long oldId = key.longValue();
			if (configInfoMap.get(oldId).getType() == type && !newIds.containsKey(oldId)) {
				//remove all cachedconfigurations pertaining to this oldId
				configInfoMap.remove(oldId);
				for (String clsName : classNameConfigIdMap.getAllKeys()) {
					ADLong id = classNameConfigIdMap.get(clsName);
					if (id != null && oldId == id.get()) {
						classNameConfigIdMap.remove(clsName);
					}
				}
				for (String clsFieldName : classNameFieldNameConfigIdMap.getAllKeys()) {
					ADLong id = classNameFieldNameConfigIdMap.get(clsFieldName);
					if (id != null && oldId == id.get()) {
						classNameFieldNameConfigIdMap.remove(clsFieldName);
					}
				}
			}
		}
	}

}
