package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.lang.ref.WeakReference;

/**
 * Keeps track of what classes we have seen before. The "key" is the full class name including package, the class loader
 * it was loaded from, and the hash
 */
public class ClassKey {
	
    private final String className;
	/**
	 * The key is held weakly, so it does not keep its class loader from being collected.
	 */
	private final WeakReference<ClassLoader> refToClassLoader;
    private final int hashValue;
	
    public ClassKey(String className, ClassLoader classLoader) {
    	this.className = className;
    	refToClassLoader = new WeakReference<ClassLoader>(classLoader);
    	// The hash is fixed at construction so it stays stable after the loader is collected; a
    	// null loader, which means the bootstrap loader, adds 0.
    	hashValue = className.hashCode() ^ ((classLoader != null) ? classLoader.hashCode() : 0);
    } // ClassKey
    
    
    @Override
    public int hashCode() {
    	return hashValue; 
    }
    
    @Override
    public boolean equals(Object o) {
        boolean bReturn = (this == o);
        
        if ((false == bReturn) && (o instanceof ClassKey)) {
            ClassKey other = (ClassKey)o;
            
            bReturn = 
            	(this.hashValue == other.hashValue) &&
                this.className.equals(other.className) &&
                (this.refToClassLoader.get() == other.refToClassLoader.get());
        }
            	
        return bReturn;    		
    } // equals()
	
	
} // ClassKey
