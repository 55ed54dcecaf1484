package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.asm.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASURLClassLoaders;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassLoaderReader;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassNameUtils;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaData;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaDataManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineInfoProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.cache.ILRUCacheDeletionAdvisor;
import com.fenvetra.ee.agent.util.cache.StrongLRUCache;
import com.fenvetra.ee.agent.util.classloader.BootStrapClassLoaderProxy;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ClassLoaderUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ClassMetaDataManager implements IAgentRunnable, ILRUCacheDeletionAdvisor<String, ClassMetaData>, IClassMetaDataManager {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ClassMetaDataManager");
	
    // When true, class file resources are read with getResourceAsStream instead of a ClassLoaderReader
    private final boolean disableCustomClassloaderReader;
    
    /**
     * Regular expressions for class loader class names from which class file resources are never read
     */
    private static final String[] NO_GET_RESOURCE_FROM_THESE_CLASS_LOADERS = { 
    	"oracle\\.classloader\\.PolicyClassLoader"
    };
    // Free percentage passed to the LRU caches
    private static final int MAP_FULL_FREE_PCT = 20;
    // Class Meta Data LRUCache will expire stuff older than this:
    private static final long MAX_INACTIVE_TIME = 120 * 1000;
    // How often, in seconds, the monitoring task runs:
    private static final long MONITOR_FREQUENCY = 60;
    private static final String MAX_ENTRIES_IN_MAP_PROP_NAME = "appdynamics.max.metadata.lru.size";
    
    private static abstract class Factory {
    	ClassLoader classLoader;
    	
    	protected Factory(ClassLoader classLoader) {
    		this.classLoader = classLoader;
    	}    	
        abstract ClassMetaData createClassMetaData();
        abstract String getClassName();
    }
    
    private class FactoryFromClassFile extends Factory {
    	private final String className;
        private final boolean logUnableToLocate;
    	
        FactoryFromClassFile(String className, ClassLoader classLoader) {
            this(className, classLoader, true);
        }
    	FactoryFromClassFile(String className, ClassLoader classLoader, boolean logUnableToLocate) {
            super(classLoader);
    		this.className = className;
            this.logUnableToLocate = logUnableToLocate;
    	}

    	@Override
    	ClassMetaData createClassMetaData() {
    		ClassMetaData returnObject = null;
    		
    		Class<?> locatedClass = locateClass(className, classLoader);
    		if (locatedClass != null) {
        		returnObject = new ClassMetaData(locatedClass);
    		}  else {
    			String resourceName = ClassNameUtils.convertClassNameToInternalFormat(className) + ".class";
	    		ClassFileResource cfr = getClassFileResource(resourceName, classLoader);
	    		if (cfr != null) {
		    		returnObject = new ClassMetaData(className, cfr);
		    	} else if (logger.isInfoEnabled() && logUnableToLocate) {
		    		logger.info("Unable to locate class meta data for " + className);
		    	} else if (logger.isDebugEnabled()) {
		    		logger.debug("Unable to locate class meta data for " + className);
		    	}
    		}
    		
    		return returnObject;
    	}
    	
    	@Override
		String getClassName() {
			return ClassNameUtils.convertClassNameToExternalFormat(className);
		}
    }
    
    private static class FactoryFromClassNode extends Factory {
    	private final ClassNode classNode;
    	
    	FactoryFromClassNode(ClassNode classNode, ClassLoader classLoader) {
            super(classLoader);
    		this.classNode = classNode;
    	}

    	@Override
		ClassMetaData createClassMetaData() {
    		return new ClassMetaData(classNode, classLoader);
    	}
    	
    	@Override
		String getClassName() {
			return ClassNameUtils.convertClassNameToExternalFormat(classNode.name);
		}
    }

    private static class FactoryFromArrayClass extends Factory {
    	private final String baseClassName;
    	private final boolean shouldLogIfUnableToFind;
    	
    	FactoryFromArrayClass(String baseClassName, ClassLoader classLoader) {
            this(baseClassName, classLoader, true);
    	}
    	FactoryFromArrayClass(String baseClassName, ClassLoader classLoader, boolean shouldLogIfUnableToFind) {
            super(classLoader);
    		this.baseClassName = baseClassName;
            this.shouldLogIfUnableToFind = shouldLogIfUnableToFind;
    	}

    	@Override
		ClassMetaData createClassMetaData() {
    		return new ArrayClassMetaData(baseClassName, classLoader, shouldLogIfUnableToFind);
    	}
    	
    	@Override
		String getClassName() {
			return ClassNameUtils.convertClassNameToExternalFormat(baseClassName) + "[]";
		}
    }
    
    private static class FactoryFromClassObject extends Factory {
    	private final Class<?> clazz;
        private byte[] classBytes;
    	
    	FactoryFromClassObject(Class<?> clazz) {
    		this(clazz, null);
    	}
    	
        FactoryFromClassObject(Class<?> clazz, byte[] classBytes) {
            super(clazz.getClassLoader());
            this.clazz = clazz;
            this.classBytes = classBytes;
    	}

    	@Override
		ClassMetaData createClassMetaData() {
    		return new ClassMetaData(clazz, classBytes);    
    	}
    	
    	@Override
		String getClassName() {
			return clazz.getName();
		}
    }
    
    private static class FactoryFromClassBytes extends Factory {
        private final String className;
        private final byte[] classBytes;
        
        FactoryFromClassBytes(String className, byte[] classFileImage, ClassLoader classLoader) {
            super(classLoader);
            this.className = className;
            classBytes = classFileImage;
        }

        @Override
        ClassMetaData createClassMetaData() {
            return new ClassMetaData(className, classBytes, classLoader);
        }
        
        @Override
        String getClassName() {
            return ClassNameUtils.convertClassNameToExternalFormat(className);
        }
    }
    
    private static class FactoryFromAllMetaData extends Factory {
    	private final String className;
    	private final String superClassName;
    	private final String[] interfaceNames;
    	private final int access;
		private final Collection<ClassMetaData.MethodDefinition> methods;
    	
		FactoryFromAllMetaData(String className, String superClassName, String[] interfaceNames, int access, Collection<ClassMetaData.MethodDefinition> methods, ClassLoader classLoader) {
            super(classLoader);
    		this.className = className;
    		this.superClassName = superClassName;
    		this.interfaceNames = interfaceNames;
    		this.access = access;
    		this.methods = methods;
    	}

		@Override
        ClassMetaData createClassMetaData() {
			return new ClassMetaData(className, superClassName, interfaceNames, access, methods, classLoader);
    	}
		
		@Override
        String getClassName() {
            return ClassNameUtils.convertClassNameToExternalFormat(className);
        }
    }
    
	static class ClassFileResource {
		ClassLoader classLoaderFoundIn;
    	InputStream is;
    	
    	ClassFileResource(ClassLoader classLoaderFoundIn, InputStream is) {
			this.classLoaderFoundIn = classLoaderFoundIn;
    		this.is = is;
    	}
    }
    
	private static int MAX_ENTRIES_IN_MAP = 200;
    private static volatile ClassMetaDataManager instance;
    private volatile Method findBootstrapClassOrNullMethod;
    private volatile Method findLoadedClassMethod;
    private volatile Method getBootstrapResourceMethod;
    private volatile ClassLoader bootClassLoader;
    private volatile long sumOfTimesToCreate;
    private volatile int numMetaDataCreated;
    private volatile int numFailedResourceSearches;
    private volatile int numFailedClassSearches;
    volatile int numClassResourceFilesRead;
    
    private final IBCIEngineService bciEngine;
    private static volatile ClassMetaData dummyMetaData;
    private final AdaptableConcurrentHashMap<ClassLoader, ClassLoaderReader> mapOfClassLoaderReaders = new AdaptableConcurrentHashMap<ClassLoader, ClassLoaderReader>();
	private final StrongLRUCache<String, ClassMetaData> bootClassLoaderMap;
	private final AdaptableConcurrentHashMap<ClassLoader, StrongLRUCache<String, ClassMetaData>> classMap;
    private boolean traceMode;
    private Set<String> classesLocatedInTraceMode;
    
    private AdaptableConcurrentHashMap<ClassLoader, Object> glassfishClassLoaders = null;
	private AdaptableConcurrentHashMap<ClassLoader, Boolean> badReflectionASURLClassLoaders = null;

    private static final Object DUMMY_CLASS_LOADER = new Object();
    private Collection<String> noGetResourceFromTheseClassLoaders;
    
    private volatile IBCIEngineInfoProvider infoProvider;
    private static final boolean usingBootClassLoader = ClassLoaderUtil.isBootstrapLoaded(ClassMetaDataManager.class);
    private volatile ClassLoader java9PlatformClassLoader;
    private volatile boolean errorGettingPlatformClassLoader;
    private final IAgentScheduledThreadPoolExecutor agentScheduler;
    private final IJava9Util java9Util;

	private final BootStrapClassLoaderProxy bootStrapClassLoaderProxy;
    
    ClassMetaDataManager(IBCIEngineService bciEngine, IAgentScheduledThreadPoolExecutor agentScheduler, IJava9Util java9Util, BootStrapClassLoaderProxy bootStrapClassLoaderProxy) {
        this.agentScheduler = agentScheduler;
        this.java9Util = java9Util;
        String maxEntriesInMapString = System.getProperty(MAX_ENTRIES_IN_MAP_PROP_NAME);
        if (maxEntriesInMapString != null) {
        	try {
        		MAX_ENTRIES_IN_MAP = Integer.parseInt(maxEntriesInMapString);
        	} catch(NumberFormatException nfe) {
        		logger.warn("Invalid value: " + maxEntriesInMapString + " for property " + MAX_ENTRIES_IN_MAP_PROP_NAME);
        	}
        }
        // Don't purge unused entries - let the mappings for ClassLoaders be weakly bound - when the class loader
        // goes, the mapping goes
        classMap = new AdaptableConcurrentHashMap<ClassLoader, StrongLRUCache<String, ClassMetaData>>(16, AdaptableConcurrentHashMap.ReferenceType.WEAK, AdaptableConcurrentHashMap.ReferenceType.STRONG);
        bootClassLoaderMap = new StrongLRUCache<String, ClassMetaData>(MAX_ENTRIES_IN_MAP, MAP_FULL_FREE_PCT, "Boot ClassLoader", MAX_INACTIVE_TIME, this, agentScheduler);        

        this.bciEngine = bciEngine;
		this.bootStrapClassLoaderProxy = bootStrapClassLoaderProxy;
        disableCustomClassloaderReader = this.bciEngine.isClassLoaderReaderDisabled();        
        getAdditionalClassLoadersToAvoidGetResource();
        // Schedule automatic cache purging every MONITOR_FREQUENCY seconds:
        agentScheduler.scheduleAtFixedRate(this, MONITOR_FREQUENCY, MONITOR_FREQUENCY, AgentTimeUnit.SECONDS);
        
        if (logger.isDebugEnabled()) {
            logger.debug("ClassMetaDatamanager created with disableCustomClassloaderReader = " + disableCustomClassloaderReader);
            logger.debug("Monitoring task has been created");
        }
    }
    
    /**
     * Returns the singleton instance of ClassMetaDataManager, creating it on the
     * first call. Creating it schedules a periodic task that purges stale entries.
     * 
     * @param bciEngine
     * @param agentSchedular
     * @param java9Util
     * @param bootStrapClassLoaderProxy
     * @return single instance of ClassMetaDataManager
     */
    public static final ClassMetaDataManager getInstance(IBCIEngineService bciEngine, IAgentScheduledThreadPoolExecutor agentSchedular, IJava9Util java9Util, BootStrapClassLoaderProxy bootStrapClassLoaderProxy) {
    	if (instance == null) {
    		getInstanceSync(bciEngine, agentSchedular, java9Util, bootStrapClassLoaderProxy);
    	} 
    	return instance;
    }
    
    private static final synchronized ClassMetaDataManager getInstanceSync(IBCIEngineService bciEngine, IAgentScheduledThreadPoolExecutor agentSchedular, IJava9Util java9Util, BootStrapClassLoaderProxy bootStrapClassLoaderProxy) {
    	if (instance == null) {
    		instance = new ClassMetaDataManager(bciEngine, agentSchedular, java9Util, bootStrapClassLoaderProxy);
    	}
    	return instance;
    }
    
    /**
     * Returns the singleton instance of ClassMetaDataManager once it is created via
     * an invocation of {@link #getInstance getInstance}. 
     * @return single instance of ClassMetaDataManager
     */
    public static final ClassMetaDataManager getInstance() {
    	return instance;
    }
	
	private final ClassMetaData getClassMetaData(Factory factory) {
		// Lookup walks the parent chain first and java.* names go straight to the bootstrap cache,
		// so a class cached under an ancestor loader is found before this loader's cache is
		// consulted.
		ClassMetaData returnObject = getExistingMetaData(factory.getClassName(), factory.classLoader); 
		if (returnObject == null) { 
			long currentTime = System.currentTimeMillis();
			// Timing covers only creation, not the cache lookup above; a factory that returns null
			// counts as a failed resolution and is never timed.
			returnObject = factory.createClassMetaData();
			if (returnObject != null) {
				long timeToCreate = System.currentTimeMillis() - currentTime;
				getInfoProvider();
				if (infoProvider != null) {
					infoProvider.incrementTimeToCreateMetaData(timeToCreate);
				}
				if (logger.isTraceEnabled()) {
					sumOfTimesToCreate += timeToCreate;
					numMetaDataCreated++;
					logger.trace("Time to create ClassMetaData for class " + returnObject.getName() + " is " + Long.toString(timeToCreate) + " milli-seconds");
				}
				// Another thread may have created the same class concurrently; saveMetaData
				// returns whichever object reached the cache first, so callers always share one
				// instance per name and loader.
				returnObject = saveMetaData(returnObject);
			} else {
				// Unresolvable classes are cached as the shared dummy under the factory's name and
				// loader, so repeated lookups of a missing class return the dummy from the cache
				// instead of searching the loader hierarchy again.
				returnObject = getDummyMetaData();
                saveMetaData(factory.getClassName(), factory.classLoader, returnObject);
			}
		}
		
		return returnObject;
	}
	
	/*
	 * Get the cache to/from which class meta data for a particular class
	 * loader is put/gotten. If null is passed in for the class loader the returned cache
	 * is for the bootstrap class loader.
	 * 
	 * The cache is created if it doesn't exist yet.
	 *  
	 * @param classLoader
	 * @return
	 */
	private final StrongLRUCache<String, ClassMetaData> getMapForClassLoader(ClassLoader classLoader) {
		StrongLRUCache<String, ClassMetaData> returnObject = null;
		if (classLoader == null) {
			returnObject = bootClassLoaderMap;
		} else {
			returnObject = classMap.get(classLoader);
			if (returnObject == null) {
				// A cache is built before knowing whether it will be kept; if putIfAbsent loses
				// the race it is discarded, and it still carries this manager as its deletion
				// advisor and the agent scheduler.
				returnObject = new StrongLRUCache<String, ClassMetaData>(MAX_ENTRIES_IN_MAP, MAP_FULL_FREE_PCT, getClassLoaderName(classLoader), MAX_INACTIVE_TIME, this, agentScheduler);
				
				// putIfAbsent will put the weak mapping only if the classloader is *not already* in the classMap
				StrongLRUCache<String, ClassMetaData> existingClassLoaderMap = classMap.putIfAbsent(classLoader, returnObject);
				if (existingClassLoaderMap != null) {
					// Someone else snuck one in. Use theirs instead.
					returnObject = existingClassLoaderMap;
				}
			}
		}
		
		return returnObject;		
	}
	
	private static String getClassLoaderName(ClassLoader classLoader) {
		// Only the first line of toString is used as the cache label, capped at 60 characters; for
		// example a 90 character first line becomes its first 60 characters.
		String[] nameArray = classLoader.toString().trim().split("\n");
		String name = nameArray.length > 0 ? nameArray[0] : "unknown";
		return name.length() > 60 ? name.substring(0, 60) : name;
	}
	
	/*
	 * Return existing meta data for a class if it has been saved. A null return value, of course,
	 * means it hasn't been saved.
	 */
	private final ClassMetaData getExistingMetaData(String className, ClassLoader classLoader) {
		ClassMetaData returnObject = null;
		// java.* classes are always looked up in the bootstrap ClassLoader's map
		if (className.startsWith("java.")) {
			classLoader = null;
		}
		// Check for existing class meta data in parent hierarchy
		if (classLoader != null) {
			// Recursion stops when getParent returns null, which then selects the bootstrap map.
			returnObject = getExistingMetaData(className, classLoader.getParent());
			// Don't return the dummy
			if (returnObject == getDummyMetaData()) {
				returnObject = null;
			}
		}
		
		if (returnObject == null) {
			StrongLRUCache<String, ClassMetaData> classLoaderMap = getMapForClassLoader(classLoader);
			if (classLoaderMap != null) {
				returnObject = classLoaderMap.get(className);
			} 
		}
		return returnObject;		
	}
		
	/*
	 * Save ClassMetaData for a class if required. If one gets in before us just
	 * let it stay there and return it instead.
	 *  
	 * @param metaData
	 * @return
	 */
	private final ClassMetaData saveMetaData(ClassMetaData metaData) {
		ClassMetaData returnObject = metaData;
		
		// The cache is chosen by the loader the meta data reports, not the loader the caller asked
		// with, so a class found in a parent is cached under that parent and is then found by
		// every child through the parent-first lookup.
		ClassLoader classLoader = metaData.getClassLoader();
		StrongLRUCache<String, ClassMetaData> classLoaderMap = getMapForClassLoader(classLoader);
		ClassMetaData existing = classLoaderMap.putIfAbsent(metaData.getName(), metaData);
		if (existing != null) {
			returnObject = existing;
		}
		
		return returnObject;		
	}

    /*
     * Save ClassMetaData for a class if required. If one gets in before us just
     * let it stay there and return it instead. This particular method is used for
     * dummy metadata, to "remember" unresolvable classes.
     *  
     * @param metaData
     * @return
     */
    private final ClassMetaData saveMetaData(String className, ClassLoader classLoader, ClassMetaData metaData) {
        ClassMetaData returnObject = metaData;

        StrongLRUCache<String, ClassMetaData> classLoaderMap = getMapForClassLoader(classLoader);
        // The dummy has an empty name, so it must be stored under the requested class name rather
        // than its own name.
        ClassMetaData existing = classLoaderMap.putIfAbsent(className, metaData);
        if (existing != null) {
            returnObject = existing;
        }

        return returnObject;        
    }

    
    /**
     * Gets the meta data for a class by its binary name in a manner that is guaranteed
     * to be thread safe.
     * 
     * @param className
     * @param classLoader
     * @return ClassMetaData for className
     */
    @Override
    public final IClassMetaData getClassMetaDataIntf(String className, ClassLoader classLoader) {
        return getClassMetaData(className, classLoader, true);
    }
    
	/**
	 * Gets the meta data for a class by its binary name in a manner that is guaranteed
	 * to be thread safe.
	 * 
	 * @param className
	 * @param classLoader
	 * @return ClassMetaData for className
	 */
	public final ClassMetaData getClassMetaData(String className, ClassLoader classLoader) {
        return getClassMetaData(className, classLoader, true);
    }

    @Override
    public final ClassMetaData getClassMetaData(String className, ClassLoader classLoader, boolean shouldLogIfMissing) {
		// A trailing "[]" is stripped once, so "a.B[][]" becomes the base name "a.B[]" handled by
		// the array factory.
		if (className.endsWith("[]")) {
			return getClassMetaData(new FactoryFromArrayClass(className.substring(0, className.length() - 2), classLoader, shouldLogIfMissing));
		} else {
			return getClassMetaData(new FactoryFromClassFile(className, classLoader, shouldLogIfMissing));
		}
	}
	
    /**
     * Gets the meta data for an ASM ClassNode in a manner that is guaranteed
     * to be thread safe.
     * 
     * @param cn
     * @param classLoader
     * @return ClassMetaData for className
     */
    @Override
    public final IClassMetaData getClassMetaData(Object cn, ClassLoader classLoader) {
    	return getClassMetaData(new FactoryFromClassNode((ClassNode)cn, classLoader));
    }
    
    /**
     * Gets the meta data for an ASM Type in a manner that is guaranteed
     * to be thread safe.
     * 
     * @param t
     * @param classLoader
     * @return ClassMetaData for that type
     */
    public final ClassMetaData getClassMetaData(Type t, ClassLoader classLoader) {
    	if (t.getSort() == Type.OBJECT) {
    		return getClassMetaData(new FactoryFromClassFile(t.getClassName(), classLoader));
    	} else if (t.getSort() == Type.ARRAY) {
    		String className = t.getClassName();
    		// The array type's class name ends with "[]", which is removed to give the element
    		// name; for a two-dimensional int array this gives "int[]".
    		return getClassMetaData(new FactoryFromArrayClass(className.substring(0, className.length() - 2), classLoader));
    	} else {
    		// Other types have no class meta data
    		return null;
    	}
    }
    
    /**
     * Gets the meta data for a class in a manner that is guaranteed
     * to be thread safe.
     * 
     * @param clazz
     * @return ClassMetaData for clazz
     */
    public final ClassMetaData getClassMetaData(Class<?> clazz) {
    	return getClassMetaData(new FactoryFromClassObject(clazz));
    }
    
    @Override
	public final ClassMetaData getClassMetaData(Class<?> clazz, byte[] classBytes) {
        return getClassMetaData(new FactoryFromClassObject(clazz, classBytes));
    }
    
    /**
     * Gets the meta data for a class in a manner that is guaranteed to be
     * thread safe. This particular version supports the bootstrap class
     * loader.
     * 
     * @param classFileImage Image contained in a .class file
     * @return ClassMetaData for className
     */
	@Override
	public final ClassMetaData getClassMetaData(String className, byte[] classFileImage, ClassLoader classLoader) {
    	return getClassMetaData(new FactoryFromClassBytes(className, classFileImage, classLoader));
    }

    /**
     * Gets the meta data for a class from already known class details.
     *
     * @param className
     * @param superClassName
     * @param interfaceNames
     * @param access
     * @param methodDefinitions
     * @param classLoader
     * @return ClassMetaData for className
     */
    public final ClassMetaData getClassMetaData(String className, String superClassName,
                                                String[] interfaceNames, int access,
                                                Collection<ClassMetaData.MethodDefinition> methodDefinitions,
                                                ClassLoader classLoader) {
        return getClassMetaData(new FactoryFromAllMetaData(className, superClassName, interfaceNames,
                access, methodDefinitions, classLoader));

    }
    
    private final Class<?> locateClass(String className, ClassLoader classLoader) {
        Class<?> returnClass = null;

        // The trace set is a plain HashSet with no synchronization, so concurrent lookups while
        // trace mode is on touch it unguarded.
        if (classesLocatedInTraceMode != null) {
            classesLocatedInTraceMode.add(className);
        }

        // As with cache lookups, java.* names are resolved only through the bootstrap path.
        if (className.startsWith("java.")) {
            classLoader = null;
        }

        if (classLoader != null) {
            returnClass = locateClass(className, classLoader.getParent());
        }

        if (returnClass == null) {
            try {
                if (classLoader != null) {
                    if (findLoadedClassMethod == null) {
                        // findLoadedClass is protected on ClassLoader, so it is reached by
                        // reflection; it only returns classes already loaded and never triggers
                        // loading.
                        findLoadedClassMethod = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
                        findLoadedClassMethod.setAccessible(true);
                    }
                    returnClass = (Class<?>)findLoadedClassMethod.invoke(classLoader, className);
                    if (returnClass == null) {
                        // The name is retried in external format in case the caller passed an
                        // internal, slash separated name.
                        returnClass = (Class<?>)findLoadedClassMethod.invoke(classLoader, ClassNameUtils.convertClassNameToExternalFormat(className));
                    }
                } else {
                    returnClass = locateBootstrapClass(className);
                }
            } catch ( Throwable t) {
                // Could get NPE's, InvocationTargetExceptions or who knows what.
                logger.error("Got exception: " + t.toString() + " trying to locate Class object for " + className , t);
            }
        }
        
        if (returnClass == null) { 
        	numFailedClassSearches++;
        }
        return returnClass;
    }
    
    private final Class<?> locateBootstrapClass(String className) {
        Class<?> returnClass = null;
        try {  
			returnClass = bciEngine.getBootstrapClassManager().getBootstrapClassIfLoaded(className);
        } catch (ClassNotFoundException e) {
            // This exception is thrown when we look for a bootstrap class that has not yet been loaded!
            // Usually happens for classes that exist but that haven't been exercised just yet. 
            if (logger.isTraceEnabled()) {
                logger.trace(e.toString() + " received trying to obtain bootstrap class " + className, e);
            }
        } 
    	return returnClass;
    }
    
    final ClassFileResource getClassFileResource(String resourceName, ClassLoader classLoader) {
        return getClassFileResource(resourceName, classLoader, true);
    }

	private ClassFileResource getClassFileResource(String resourceName, ClassLoader classLoader, boolean delegateToParent) {
		ClassFileResource returnObject = null;
		
		// Parent loaders are tried first, mirroring normal delegation; delegateToParent is false
		// only for the platform loader retry, which would otherwise reach the bootstrap search
		// again.
		if (classLoader != null && delegateToParent) {
			returnObject = getClassFileResource(resourceName, classLoader.getParent());
		}
		
		if (returnObject == null) {
			if (classLoader !=  null) {
				// Excluded loaders are skipped entirely, but their parents have already been
				// searched above.
				if (shouldLoadClassFileResourcesFrom(classLoader)) {
					long startTime = System.currentTimeMillis();

					InputStream is = getInputStreamForClass(resourceName, classLoader);
					if (is != null) { 
						returnObject= new ClassFileResource(classLoader, is);
						numClassResourceFilesRead++;	
						// The timing is reported only when a stream was actually obtained.
						if ( getInfoProvider() != null) {
							infoProvider.incrementTimeToReadClassFiles(System.currentTimeMillis() - startTime);
						}
					}
				}
			} else {
				returnObject = getBootstrapResource(resourceName);
			}		

		}
		if (returnObject == null) {
			// On Java 9 and later some platform classes are not visible as bootstrap resources, so
			// a bootstrap miss is retried through the platform class loader.
			if (JavaVersionUtil.isJava9orHigher()) {
				// If we are running Java9 and the classLoader is null, check for PlatformClassLoader
				if (classLoader == null) {
					ClassLoader platformClassLoader = getPlatformClassLoader();
					if (platformClassLoader != null) {
						returnObject = getClassFileResource(resourceName, platformClassLoader, false);
					}
				}
			}
			// Each level of the recursion that finds nothing adds to this counter, so one lookup
			// can add several misses.
			if (returnObject == null) {
				numFailedResourceSearches++;
			}
		}
		return returnObject;
	}

	private ClassLoader getPlatformClassLoader() {
		// A failure is remembered so the platform loader is requested at most once after an error,
		// and the error is logged only once.
		if (java9PlatformClassLoader == null && !errorGettingPlatformClassLoader) {
			try {
				java9PlatformClassLoader = java9Util.getPlatformClassLoader();
			} catch (Exception e) {
				errorGettingPlatformClassLoader = true;
				logger.error(String.format("Unable to locate Java9 PlatformClassLoader: %s", e.toString()), e);
			}
		}
		return java9PlatformClassLoader;
	}

	/**
	 * Get or create a ClassLoaderReader
	 * @param classLoader
	 * @return
	 */
	private ClassLoaderReader getClassLoaderReader(ClassLoader classLoader) {
		ClassLoaderReader returnClassLoaderReader = mapOfClassLoaderReaders.get(classLoader);
		if (returnClassLoaderReader == null) {
			returnClassLoaderReader = new ClassLoaderReader(bciEngine, classLoader, logger);
			// Two threads may build readers for one loader; only the first stored is kept and used
			// by both.
			ClassLoaderReader priorClassLoaderReader = mapOfClassLoaderReaders.putIfAbsent(classLoader, returnClassLoaderReader);
			if (priorClassLoaderReader != null) {
				// Another thread stored one first - use that one
				returnClassLoaderReader = priorClassLoaderReader;
			}
		}
		return returnClassLoaderReader;
	}
	
	private final ClassFileResource getBootstrapResource(String resourceName) {
		ClassFileResource returnObject = null;
		
        InputStream bootstrapResource = null;
		try {
			bootstrapResource = bootStrapClassLoaderProxy.getBootstrapResource(resourceName);
			if (bootstrapResource != null) {
				returnObject = new ClassFileResource(null, bootstrapResource);
				numClassResourceFilesRead++;	
			}

	    } catch ( Throwable t ) {
	        // Could get NPE's, InvocationTargetExceptions or who knows what.
	        logger.error("Got exception: " + t.getMessage() + " trying to locate resource " ,t);
	    }
    	return returnObject;
	}

	/**
	 * Get an InputStream for the resource
	 * @param resourceName
	 * @param classLoader
	 * @return
	 */
	private InputStream getInputStreamForClass(String resourceName, ClassLoader classLoader) {
		if (disableCustomClassloaderReader) {
		    // With the custom reader disabled, the loader's own getResourceAsStream is used
		    // directly.
		    return classLoader.getResourceAsStream(resourceName);
		} else {
			ClassLoaderReader reader = getClassLoaderReader(classLoader);
			return reader.getInputStreamForClass(resourceName);
		}
	}
	
    /**
     * Periodic monitoring task: purges stale class loader mappings and logs statistics.
     */
    @Override
    public void run() {
    	long startTime = System.currentTimeMillis();
        // Only cache entries for class loaders that have been collected are removed here; expiry
        // inside each LRU cache is left to that cache.
        classMap.purgeStaleEntries();
    	if ( getInfoProvider() != null) {
    		infoProvider.incrementTimeToPurgeMetaData(System.currentTimeMillis() - startTime);
    	}
        if (logger.isDebugEnabled()) {
            logger.debug("Number of ClassMetaData created =               " + Integer.toString(numMetaDataCreated));
            logger.debug("Number of class file resources read =           " + Integer.toString(numClassResourceFilesRead));
            logger.debug("Number of failed class searches =               " + Integer.toString(numFailedClassSearches));
            logger.debug("Number of failed class file resource searches = " + Integer.toString(numFailedResourceSearches));
            logger.debug("Total time to create =                          " + Long.toString(sumOfTimesToCreate));
            logger.debug("Statistics for ClassMetaDataManager LRUCaches follows:");
        	logger.debug(bootClassLoaderMap.toString());
        	for (Iterator<StrongLRUCache<String, ClassMetaData>> iter = classMap.values().iterator(); iter.hasNext();) {
        		StrongLRUCache<String, ClassMetaData> nextCache = iter.next();
            	logger.debug(nextCache);
        	}        	
        }
	}
    
    @Override
	public boolean shouldDelete(String key, ClassMetaData value) {
    	// Sticky meta data is never evicted from the LRU caches; everything else may be.
    	return value.isSticky() ? false : true; 
    }
    
    @Override
    public void setTraceMode(boolean traceMode) {
    	this.traceMode = traceMode;
    	if (!traceMode) {
    		// Leaving trace mode discards the recorded names, so a later
    		// getClassesLocatedInTraceMode returns null.
    		classesLocatedInTraceMode = null;
    	} else {
    		if (classesLocatedInTraceMode == null) {
    			classesLocatedInTraceMode = new HashSet<String>();
    		}
    	}
    }
    
    @Override
    public Set<String> getClassesLocatedInTraceMode() {
    	Set<String> returnSet = null;

    	if (classesLocatedInTraceMode != null) {
    		// A copy is returned so callers cannot change the recorded set.
    		returnSet = new HashSet<String>(classesLocatedInTraceMode);
    	}
    	return returnSet;
    }
    
    /**
     * Returns <code>false</code> if class file resources should not be read
     * through this class loader: on Glassfish when a "done" ASURLClassLoader is
     * in its hierarchy, or when its class name matches one of the excluded
     * class loader patterns.
     * 
     * @param classLoader The class loader in question
     * @return true if it's OK to read class file resources via this class loader
     */
    private boolean shouldLoadClassFileResourcesFrom(ClassLoader classLoader) {
    	boolean bReturn = true;
    	
    	if (bciEngine.isGlassfish()) {
    		// Checked on every call, since a class loader's state can change
    		// with redeployments.
    		bReturn = !isDoneClassLoaderPresent(classLoader);
    		if (bReturn == false && logger.isDebugEnabled()) {
    			logger.debug("Unable to load class file resources from " + classLoader.toString() + " because \"done\" ASURLClassLoader found in ClassLoader hierarchy");
    		}
    	}

    	if (bReturn) {
        	// Class loaders matching one of the excluded patterns are always skipped
        	String classLoaderClassName = classLoader.getClass().getName();
        	for (String nextClassLoaderRegEx : noGetResourceFromTheseClassLoaders) {
        		if (classLoaderClassName.matches(nextClassLoaderRegEx)) {
        			bReturn = false;
        			break;
        		}
        	}
    	}
    	
    	return bReturn;
    }
    
    /*
     * Walks the class loader parent hierarchy to see if an ASURLClassLoader
     * is found. 
     * @param classLoader
     * @return The ASURLClassLoader found in the parent hierarchy or null if no
     * ASURLClassLoader could be found.
     */
    private static ClassLoader getAncestorASURLClassLoader(ClassLoader classLoader) {
    	ClassLoader returnClassLoader = null;
    	if (classLoader != null) {
	    	Class<?> classLoaderClass = classLoader.getClass();
	    	// Returns the nearest ASURLClassLoader, starting with the loader itself, or null at
	    	// the end of the chain.
	    	if (ASURLClassLoaders.isASURLClassLoader(classLoaderClass)) {
	    		returnClassLoader = classLoader;
	    	} else {
	    		returnClassLoader = getAncestorASURLClassLoader(classLoader.getParent());
	    	}
    	}
    	return returnClassLoader;
    }
    
    /**
     * Returns <code>true</code> if the input argument <i>classLoader</i> 
     * is an ASURLClassLoader whose done method has been called, or one of
     * its ancestors is such an ASURLClassLoader.
     * @param classLoader
     * @return <code>true</code> if a "done" ASURLClassLoader is found in the hierarchy.
     */
    @Override
    public boolean isDoneClassLoaderPresent(ClassLoader classLoader) {
        boolean bReturn = false;
        if (classLoader != null) {
            if (glassfishClassLoaders == null) {
            	// The map is created lazily under synchronization in getClassLoaderMap.
            	getClassLoaderMap();
            }
            Object maybeASURLClassLoader = glassfishClassLoaders.get(classLoader);
            if (maybeASURLClassLoader == null) {
            	maybeASURLClassLoader = getAncestorASURLClassLoader(classLoader);
            	if (maybeASURLClassLoader == null) {
            		// A marker records that no ASURLClassLoader is in the hierarchy, so the walk
            		// is not repeated for this loader.
            		maybeASURLClassLoader = DUMMY_CLASS_LOADER;
                }
            	
            	glassfishClassLoaders.put(classLoader, maybeASURLClassLoader);
            }
            
           	if (maybeASURLClassLoader != DUMMY_CLASS_LOADER) {
           		bReturn = isDoneASURLClassLoader((ClassLoader)maybeASURLClassLoader);
           	}
           }
        return bReturn;
    }
    
   @SuppressWarnings("unchecked")
   private synchronized AdaptableConcurrentHashMap<ClassLoader, Object> getClassLoaderMap() {
       if ( glassfishClassLoaders == null) {
    	   // Values are weakly held, so a cached ancestor loader does not stay alive because of
    	   // this map.
    	   glassfishClassLoaders = (AdaptableConcurrentHashMap<ClassLoader, Object>)new BoundedConcurrentReferenceHashMapBuilder()
                                                                    .withValueType(AdaptableConcurrentHashMap.ReferenceType.WEAK)
                                                                    .withServiceName("BCIEngine")
                                                                    .withPropertyName("ClassMetaData-glassfishClassLoaders-limit")
                                                                    .build();
       }
       return glassfishClassLoaders;
    }    
    
   /**
     * Attempts to determine whether an ASURLClassLoader's done method has been
     * called, by reading its doneCalled field. If reading the field fails the
     * class loader is remembered, no longer checked, and treated as not done.
     * @param classLoader - must be an ASURLClassLoader
     * @return <code>true</code> if doneCalled is set
     */
    @Override
    public boolean isDoneASURLClassLoader(ClassLoader classLoader) {
    
    	boolean bReturn = false;
    	
    	getBadReflectionASURLClassLoadersMap();
        Boolean isReflectionError = badReflectionASURLClassLoaders.get(classLoader);		
		// Loaders whose doneCalled field could not be read before are reported as not done without
		// another attempt.
		if (isReflectionError == null || !isReflectionError) {
			try {
				Boolean doneCalled = (Boolean)AgentReflectionUtility.getFieldWithoutReporting(classLoader, "doneCalled", true);
				if (doneCalled != null) {
	            	bReturn = doneCalled;
	            }
			} catch (ReflectionException re) {
				// Write out an error and record the CL so we don't
				// spam the log file. 
				logger.error(re.toString() + " caught trying to get doneCalled field for " + classLoader.toString(), re);
				badReflectionASURLClassLoaders.put(classLoader, Boolean.TRUE);
			}
		}
       return bReturn;
    }
    
    @SuppressWarnings("unchecked")
	private synchronized AdaptableConcurrentHashMap<ClassLoader, Boolean> getBadReflectionASURLClassLoadersMap() {
    	if (badReflectionASURLClassLoaders == null) {
    		// Create the map of "bad" ASURLClassLoaders for which we have discovered
    		// obtaining the doneCalled Field value results in a reflection exception.
    		badReflectionASURLClassLoaders = (AdaptableConcurrentHashMap<ClassLoader, Boolean>)new BoundedConcurrentReferenceHashMapBuilder()
    		                                                         .withServiceName("BCIEngine")
    		                                                         .withPropertyName("ClassMetaData-BadGlassfishClassLoaders-limit")
    		                                                         .build();
    	}
    	return badReflectionASURLClassLoaders;    	
    }
    
	@Override
	public IBCIEngineService getBciEngine() {
		return bciEngine;
	}

	/* Returns the singleton dummy meta data object used as a placeholder
	 * when class meta data cannot be created, so that unresolvable classes
	 * are remembered. It can be assigned to anything.
	 */
	private static ClassMetaData getDummyMetaData() {
		if (dummyMetaData == null) {
			// Empty name, Object superclass and assignable to anything make the dummy usable in
			// type checks without failing; it is created lazily, and concurrent first calls may
			// each build one before one is kept.
			dummyMetaData = new ClassMetaData("", "java.lang.Object", new String[0], 0, null, null);
			dummyMetaData.setCanBeAssignedToAnything(true);
		}
		return dummyMetaData;
	}
	
	private void getAdditionalClassLoadersToAvoidGetResource() {
		noGetResourceFromTheseClassLoaders = new ArrayList<String>();
		// This property, delimited by commas, would allow the agent to identify classloader class names to avoid using .getResourceAsStream
		String noGetResourceClassLoaderProp = SystemUtils.getProperty("appdynamics.no.get.resource.class.loaders");
		if (!StringOperations.isEmpty(noGetResourceClassLoaderProp)) {
			List<String> noGetResourceClassLoaders = StringOperations.parseCommaSeparatedString(noGetResourceClassLoaderProp);
			noGetResourceFromTheseClassLoaders.addAll(noGetResourceClassLoaders);
		}
		// The built-in pattern list applies only when the property gives no entries; any
		// configured value replaces it rather than adding to it.
		if (noGetResourceFromTheseClassLoaders.size() == 0) {
			for (String nextBuiltinClassLoaderToAvoid : NO_GET_RESOURCE_FROM_THESE_CLASS_LOADERS) {
				noGetResourceFromTheseClassLoaders.add(nextBuiltinClassLoaderToAvoid);
			}
		}
	}
	private IBCIEngineInfoProvider getInfoProvider () {
		if (infoProvider == null) {
			// The provider is fetched until it is non-null and then reused.
			infoProvider = bciEngine.getInfoProvider();
		}
		return infoProvider;
	}


 
}
