package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

import com.fenvetra.ee.agent.appagent.services.bciengine.ASMConsumerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCILock;
import com.fenvetra.ee.agent.appagent.services.bciengine.TimeoutWaitingForLockException;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Main (singleton) class for managing original attributes of classes.
 *
 */
public class ClassAttributeManager 
{
	private static ClassAttributeManager instance;
	
	/**
	 * A weakly keyed map paired with a BCILock; callers must hold the lock through
	 * synchronize/unsynchronize around every access.
	 */
	public class LockedMap<K, V> extends WeakHashMap<K, V> 
	{
		private final BCILock lock;
		
		LockedMap()
		{
			lock = new BCILock("ClassAttributeManager.LockedMap");
		}
		
		void synchronize() throws TimeoutWaitingForLockException
		{
			lock.synchronize();
		}
		
		void unsynchronize()
		{
			lock.unsynchronize();
		}
	}
	
	
	private class DummyClassLoader extends ClassLoader
	{
		// Dummy placeholder so can use a non-null reference for bootstrap class loading
	}
	
    /*
     * Stores class-loader to class & attribute set mappings.  Class-loader keys are weakly
     * referenced and as such this structure should not prevent class-loaders from being collected.
     */
	private final LockedMap<ClassLoader, HashMap<String, Set<ClassAttribute>>> classLoaderVsClassMap;
	
	/*
	 * Substitute class-loader reference for when storing/retrieving attributes for bootstrap loaded classes
	 */
	private final ClassLoader bootPlaceHolder = new DummyClassLoader();
	
	/**
	 * Returns the singleton ClassAttributeManager instance, creating it on first use.
	 * 
	 */
	public static ClassAttributeManager getInstance()
	{
		// Unsynchronized fast path; only creation goes through the synchronized method, which
		// checks again.
		if (instance == null)
		{
			getInstanceSync();
		}
		
		return instance;
	}

    /**
     * Synchronized implementation for use by getInstance().
     * 
     */
    private static synchronized ClassAttributeManager getInstanceSync()
    {
    	if (instance == null)
    	{
    		instance = new ClassAttributeManager();
    	}
    	
    	return instance;
    }
	
	private ClassAttributeManager() 
	{
		classLoaderVsClassMap = new LockedMap<>();
	}
	
	
	/**
	 * Extract the attributes from the supplied class and store in our managed map.
	 * No attribute filter is applied - i.e. all attributes will be saved unless the
	 * same class and attribute have already been saved (duplicate attributes are discarded via the 
	 * set interface).
	 * 
	 */
	public void extractAndSaveAttributes(String className, 
			ClassLoader classLoader, 
			byte[] classBytes) throws TimeoutWaitingForLockException
	{
		extractAndSaveAttributes(className, classLoader, classBytes, null);
	}
	
	
	/**
	 * An attribute filter may be supplied which allows for certain attributes to be excluded from being
	 * saved in permanent store.
	 * 
	 */
	public void extractAndSaveAttributes(String className, 
			ClassLoader classLoader, 
			byte[] classBytes, 
			IClassAttributeFilter filter) throws TimeoutWaitingForLockException
	{
		// Pass class-bytes & optional attribute filter to extraction method (uses a factory method in ASMConsumerFactory)
		Set<ClassAttribute> extractedAttributes = getClassAttributes(className, classBytes, filter);
		
		// An empty extraction stores nothing, so no empty map entry is created for the loader.
		if (extractedAttributes.size() > 0)
		{
			// Establish suitable substitute for bootstrap loader if required
			ClassLoader tempClassLoader = classLoader != null ? classLoader : bootPlaceHolder;
			
			// Obtain lock on the lock 
			classLoaderVsClassMap.synchronize();
			try
			{
				// Initially find/construct hashMap of class-name Vs. attribute set 
				HashMap<String, Set<ClassAttribute>> classNameVsAttributes = classLoaderVsClassMap.get(tempClassLoader);
				if (classNameVsAttributes == null)
				{
					// Construct & add new map for this classLoader
					classNameVsAttributes = new HashMap<String, Set<ClassAttribute>>(); 
					classLoaderVsClassMap.put(tempClassLoader, classNameVsAttributes);
				}
				
				// Then construct attribute set if requird.
				Set<ClassAttribute> existingAttributes = classNameVsAttributes.get(className);
				if (existingAttributes == null)
				{
					// On first save the extracted set itself is stored, so the identity check
					// below skips merging it into itself.
					existingAttributes = extractedAttributes;
					classNameVsAttributes.put(className, existingAttributes);
				}
				
				// Add newly discovered attributes to Set object - mainly to ensure duplicates are prevented
				// (although does also ensure that all discovered attributes are added).
				if (existingAttributes != extractedAttributes)
				{
					// Merging into the stored set keeps earlier attributes and drops duplicates
					// through equals and hashCode.
					existingAttributes.addAll(extractedAttributes);
				}			
			}
			finally
			{
				// Release lock on the lock.
				classLoaderVsClassMap.unsynchronize();
			}
		}
	}
	
	
	/**
	 * Core factory method for extracting attributes from class bytes using ASM.  Supplied 
	 * filter adds an ability to exclude certain types of attributes.
	 * 
	 */
	private static Set<ClassAttribute> getClassAttributes(String className, 
			byte[] classBytes, 
			IClassAttributeFilter filter)
	{
		IClassAttributeExtractor extractor = ASMConsumerFactory.createAttributeExtractor(className);
		
		extractor.extractAttributes(classBytes);
		
		Set<ClassAttribute> extractedAttributes = extractor.getAllDiscoveredAttributes();
		
		// Filtering removes entries in place from the set returned by the extractor.
		if (filter != null)
		{
			// Tidy up by any specified filter
			for (Iterator<ClassAttribute> iter = extractedAttributes.iterator(); iter.hasNext();)
			{
				ClassAttribute nextAttr = iter.next();
				if (!filter.shouldAttributeBeKept(nextAttr))
				{
					iter.remove();
				}
			}
		}
		
		return extractedAttributes;
	}
	
	
	/**
	 * Attributes stored for the specified class and class-loader are returned.
	 * 
	 */
	public Set<ClassAttribute> getClassAttributes(String className, ClassLoader classLoader) throws TimeoutWaitingForLockException
	{
		// Default to a null Set
		Set<ClassAttribute> returnSet = null;

		// Establish suitable substitute for bootstrap loader (& manager map key) if required
		ClassLoader tempClassLoader = classLoader != null ? classLoader : bootPlaceHolder;
		
		// Obtain lock on the lock 
		classLoaderVsClassMap.synchronize();
		try 
		{
			// Drill down into map structure 
			HashMap<String, Set<ClassAttribute>> classNameVsAttributes = classLoaderVsClassMap.get(tempClassLoader);
			if (classNameVsAttributes == null)
			{
				// Returns null, not an empty set, when nothing is stored for the loader or class.
				return returnSet;
			}
			Set<ClassAttribute> existingSet = classNameVsAttributes.get(className);
			
			if (existingSet != null)
			{
				// Defensive copy of Set so callers may prune it without affecting the stored attributes
				returnSet = new HashSet<ClassAttribute>(existingSet);
			}			
		}
		finally
		{
			// Release lock on the lock.
			classLoaderVsClassMap.unsynchronize();
		}
		
		return returnSet;
	}
	
	
	/**
	 * Confirms that all previously harvested class attributes for the specified class & classloader exist within the
	 * supplied byte[].  Returned Collection reflects attributes missing from the supplied class bytes.  Attributes
	 * for which any supplied filter answers true are not checked.
	 * 
	 */
	public Collection<ClassAttribute> verifyAllClassAttributesExist(String className, 
			ClassLoader classLoader, 
			byte[] classBytes, 
			IClassAttributeFilter filter) throws TimeoutWaitingForLockException
	{
		List<ClassAttribute> missingAttributes = new ArrayList<ClassAttribute>();
	
		// Establish suitable substitute for bootstrap loader (& manager map key) if required
		ClassLoader tempClassLoader = classLoader != null ? classLoader : bootPlaceHolder;
		
		// Obtain lock on the lock 
		classLoaderVsClassMap.synchronize();
		Set<ClassAttribute> existingSet;
		
		try 
		{
			//Drill down into map structure 
			HashMap<String, Set<ClassAttribute>> classNameVsAttributes = classLoaderVsClassMap.get(tempClassLoader);
			if (classNameVsAttributes == null)
			{
				return missingAttributes;
			}
			// Only the reference is read under the lock; the comparison below runs after release,
			// so a concurrent save can change the stored set while it is being iterated.
			existingSet = classNameVsAttributes.get(className);
		}
		finally
		{
			// Release lock on the lock.
			classLoaderVsClassMap.unsynchronize();
		}
		
		if (existingSet != null)
		{
			// Extract attributes from supplied class bytes witout filtering
			Set<ClassAttribute> newAttributes = getClassAttributes(className, classBytes, null);
			
			// Compare two attribute sets - ignoring if attribute is included within filtered Set
			for (ClassAttribute nextAttr: existingSet)
			{
				// Here attributes the filter keeps are skipped from checking, the reverse of how
				// the filter is used when saving.
				if (filter != null && filter.shouldAttributeBeKept(nextAttr))
				{
					// Ignore filtered attributes
					continue;
				}
				// Membership relies on the attributes' equals, so an attribute counts as present
				// only if every compared field matches.
				if (!newAttributes.contains(nextAttr))
				{
					// Log warning and include in error list
					BCTLoggerUtil.warn("Warning - original class attribute " + nextAttr.toString() + " missing from latest version of class " + className);
					missingAttributes.add(nextAttr);
				}
			}
		}
		
		return missingAttributes;
	}
	
	
	/**
	 * Exposes the underlying class-loader map.
	 */
	public LockedMap<ClassLoader, HashMap<String, Set<ClassAttribute>>> getClassLoaderMap()
	{
		return classLoaderVsClassMap;
	}
	
	
	/**
	 * Exposes the substitute class-loader used for bootstrap loaded classes.
	 */
	public ClassLoader getBootPlaceHolder()
	{
		return bootPlaceHolder;
	}
	
}
