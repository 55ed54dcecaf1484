package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * The class represents information available about a class from ASM ByteCode parsing.
 *
 */
public class ByteCodeClassInfo {

    /**
     * Class from which the given class extends.
     */
    private final String superClassName;

    /**
     * Interfaces implemented by the given class.
     */
    private String[] interfaceNames;

    /**
     * Annotations directly annotating the given class.
     */
    private final AnnotationInfo[] annotations;

    public ByteCodeClassInfo(String superClassName, String[] interfaceNames,
							 AnnotationInfo[] annotations, RuntimeClassInfo runtimeClassInfo) {
        this.superClassName = superClassName;
        this.interfaceNames = interfaceNames;
        this.annotations = annotations;

		// With runtime info, the interface list is replaced by every interface the helper
		// resolves, not just the declared ones.
		if (null != runtimeClassInfo) {
			// We default to the runtime approach of computing all known interface names if we have access to
			// any information about the class at runtime.
			this.interfaceNames = runtimeClassInfo.getHelper().getAllInterfaceNames(interfaceNames);
		}
    }

    public AnnotationInfo[] getAnnotations() {
        return annotations;
    }

    public String getSuperClassName() {
        return superClassName;
    }

    public String[] getInterfaceNames() {
        return interfaceNames;
    }

}
