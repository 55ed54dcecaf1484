package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;

/**
 * This interface allows access to the BCIEngine state.
 */
public interface BCIEngineInfoProviderMBean extends DoNotObfuscate {
	/**
	 * Return the number of class files transformed since the agent was loaded
	 */
	int getNumberOfTransformedClasses();
	/**
	 * Return the number of methods transformed since the agent was loaded
	 */
	int getNumberOfTransformedMethods();
	/**
	 * Return the number of classes subjected to ClassLoader.defineClass
	 */
	int getNumberOfClassesLoaded();
	/**
	 * Return the number of classes transformed after loading
	 */
	int getNumberOfClassesRetransformed();
	/**
	 * Return the number of classes for which attempted to transform
	 * resulted in a failed validation check
	 */
	int getNumberOfValidationFailures();
	/**
	 * Return the number of attempted transformations that exceeded the 
	 * defined time limit.
	 */
	int getNumberOfTimedOutTransformations();
	/**
	 * Return the number of attempted transformations that were abandoned
	 * due to interceptor managers reporting they are not interested in
	 * them.
	 */
	int getNumberOfAbandonedBCIAttempts();
	/**
	 * Return the number of classes identified for transformation that
	 * the JVMTI RetransformClasses did not transform successfully.
	 */
	int getNumberOfFailedRetransforms();
	/**
	 * Return the number of times the lookup of class name - class occurred.
	 */
	int getNumberOfBootstrapClassLookups();
	/**
	 * Return the number of times the lookup map has been recalculated
	 * from the in memory schema.
	 */
	int getNumberOfBootstrapRefreshes();
	/**
	 * Return the number of times an attempt has been made to load a bootstrap
	 * class.
	 */
	int getNumberOfBootstrapClassLoads();
	/**
	 * Return the number of times an attempt has been made to load a bootstrap
	 * class that resulted in failure, suggesting we have not correctly prepared
	 * the lookup schema for the current class set.
	 */
	int getNumberOfBootstrapClassLoadMisses();
    /**
     * @return The names of the classes which have been transformed with a "newline" 
     * delimiter between class names.
     */
    String getTransformedClassNames();
    /**
     * @return The names of the methods on the specified class which have been instrumented 
     * along with the name of the modifying interceptors. If there is no information available
     * or the class with that name was not modified, an appropriate message is returned.
     */
    String getTransformedMethodsForClass(String className);
    /**
     * Force the class to be retransformed using the RetransformClasses JVMTI call.
     * This is an operation that should only be used by operators to transform application
     * specific test classes to confirm the defined transformations are working as expected.
     * @param className The class name in external format 
     * @return True if the class is present and is not a system excluded class. 
     */
    boolean forceRetransform(String className);
    
    /**
     * @returns true if RetransformClasses is available (or if forceRetransform could be expected to work).
     */
    boolean isRetransformClassesSupported();
    
    /**
     * @returns true if system exclude. i.e. ignored for transformation regardless of user defined filters..
     */
    boolean isSystemExclude(String className);

    /**
     * 
     * @return <code>true</code> if the transformer is disabled
     */
    boolean isTransformerDisabled();

    /**
     * Forces the transformer disabled state.
     * 
     * @param flag If <code>true</code>, then disabled
     */
    void setTransformerDisabled(boolean flag);

    /**
     * Tells the system to include a class in the trace log. The class name is 
     * specified using the '.' separated external format. 
     */
    void traceFor(String className);
    
    /**
     * Returns a comma separated list of class names for which tracing has been
     * requested. If no classes are currently subjected to tracing an appropriate
     * message is returned.
     */
    String getBCITraceClasses();
    
    /**
     * This method removes the class from the set for which BCI logging 
     * is performed.
     */
    void removeTraceFor(String className);
    
    /**
     * @return true If detail collection is performed.
     */
    boolean isDetailCollection();
    /**
     * Set whether detail collection is performed by the BCI Engine.
     * @param newDetailCollection If true detail information for each class transformed and associated
     * methods are collected.
     */
    void setDetailCollection(boolean newDetailCollection);
    
    /**
     * @return The full path to the directory where the BCI engine will write classes after transformation
     * in the case that class writing is in effect, otherwise null.
     */
    String getBCIWriteClassDirectory();
    
    /**
     * Set the directory to which BCI engine will write classes after transformation. If null operation
     * is disabled.
     * @param directory The directory to which the class will be written. It must exist and be a directory.
     */
    void setBCIWriteClassDirectory(String directory);
}
