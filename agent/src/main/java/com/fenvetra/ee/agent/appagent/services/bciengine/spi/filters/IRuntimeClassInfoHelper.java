package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

/**
 * Answers type questions about one class, either through a loaded Class or through metadata taken
 * without loading it.
 */
public interface IRuntimeClassInfoHelper
{
    /**
     * Checks whether the class represented by this object is the same as, a superclass of, or (if it is an
     * interface) a superinterface of the class represented by className.
     * @param className The runtime class name to interrogate
     * @return true if the class represented by className is the same as, or a subclass of the class represented
     * by this object; otherwise, false.
     */
    public boolean isAssignableFrom(String className);

    /**
     * Checks whether the class represented by this object is the same as, or a subclass of the class represented
     * by className or an interface represented by this 'className' object (if it is an interface)
     * @param className The runtime class name to interrogate
     * @return true if the class represented by this object is the same as, or a subclass of the class represented
     * by className otherwise, false.
     */
    public boolean isAssignableTo(String className);

    public boolean hasDirectAnnotation (StringMatchBoot annotationName);

    public boolean hasAnnotation(StringMatchBoot annotationName);

    public boolean extendsFromClass(StringMatchBoot superClassFilter);

    public boolean implementsInterface(StringMatchBoot interfaceName);

    public boolean implementsInterface(String interfaceName);

    public boolean matchString(StringMatchBoot className);

    /**
     * May return null when no class is present.
     */
    String getClassName();

    /**
     * Looks up the class referred to by 'name' and returns true it is the same as, or a superclass of the
     * class represented by this object.
     * @param name The class or interface
     * @return true if an only if the class represented by 'name' is the same as, or a superclass of the class
     * represented by this object.
     */
    boolean equalsOrIsAssignableFrom(String name);

    /**
     * Implementations may ignore initialInterfaceNames.
     */
    String[] getAllInterfaceNames(String[] initialInterfaceNames);

    boolean isNonClassType();
}
