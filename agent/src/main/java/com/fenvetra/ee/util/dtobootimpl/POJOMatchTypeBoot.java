package com.fenvetra.ee.util.dtobootimpl;

/**
 * Used to capture POJO methods, some of whose parent classes may be specified
 * by name only and so may potentially not even be available at BCI scanning time in the Agent.
 */
public enum POJOMatchTypeBoot {
    /**
     * Always instrumented, regardless if the same class is present multiple times in the hierarchy of
     * a given Java class.
     */
    MATCHES_CLASS,
    /**
     * Instrumented (at most once) if one or multiple ancestors implement the given interface
     */
    IMPLEMENTS_INTERFACE,
    /**
     * Instrumented (at most once) if one or multiple ancestors extend given class
     */
    INHERITS_FROM_CLASS,
    /**
	 * Instrumented (at most once) if the class is annotated with an annotation of this name 
	 */
	HAS_CLASS_ANNOTATION,      
    /**
     * Unknown
     */
    UNKNOWN;    
}
