package com.fenvetra.ee.agent.appagent.services.bciengine;

public interface IClassMetaData
{
    /**
     * Returns the metadata of the super class
     */
    IClassMetaData getSuperClass();

    /**
     * Tests whether the given class appears in this class's superclass chain.
     */
    boolean doesThisClassExtend(IClassMetaData possibleSuperClassMetaData);

    boolean doesThisClassImplement(IClassMetaData possibleInterfaceClassMetaData);

    /**
     * Follows the same direction as Class.isAssignableFrom: true when the argument can be assigned
     * to this type.
     */
    boolean isAssignableFrom(IClassMetaData classMetaData);

    String getName();

    ClassLoader getClassLoader();

    /**
     * Gets the explicitly implemented interfaces; does not walk up the interface hierarchy.
     */
    String[] getAllInterfaceNames();

	boolean isMethodDefined(String methodName, String methodDesc);

    String[] getDirectAnnotations();

    int getNumDimensions();

    boolean isInterface();

    boolean isEnum();

    boolean isAnnotation();

    boolean isCanBeAssignedToAnything();
}
