/*
 * Answers filter questions about a class by reflection on a loaded Class. Assignability checks
 * convert the given name to external form and load it relative to the wrapped class. A failed
 * lookup counts as no match, and the loaded class is then compared in one direction or the other.
 * Annotation checks run only when the constructor flag allows them and otherwise report false. The
 * remaining checks delegate to AgentReflectionUtility or read the Class directly.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassNameUtils;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ClassLoaderUtil;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

class RuntimeClassInfoClassHelper
    implements IRuntimeClassInfoHelper
{

    private final Class<?> clazz;
    /**
     * When false, both annotation checks return false without inspecting the class.
     */
    private final boolean safeToCallHasAnnotation;

    RuntimeClassInfoClassHelper(final Class<?> clazz, final boolean safeToCallHasAnnotation)
    {
        this.clazz = clazz;
        this.safeToCallHasAnnotation =safeToCallHasAnnotation;
    }

    /**
     * True when the named class is clazz itself or a subtype of it; e.g. clazz = java.util.List
     * and "java/util/ArrayList" gives true.
     */
    public boolean isAssignableFrom(String className)
    {
        if (clazz == null)
        {
            return false;
        }
        Class<?> subClassOrInterface;
        try
        {
            String name = ClassNameUtils.convertClassNameToExternalFormat(className);
            subClassOrInterface = ClassLoaderUtil.loadClass(clazz, name);
        } catch (ClassNotFoundException e)
        {
            return false;
        }
        return clazz.isAssignableFrom(subClassOrInterface);
    }

    /**
     * Reverse of isAssignableFrom: true when clazz is the named type or a subtype of it, e.g.
     * clazz = ArrayList and "java/util/List" gives true.
     */
    public boolean isAssignableTo(String className)
    {
        if (clazz == null)
        {
            return false;
        }
        Class<?> subClassOrInterface;
        try
        {
            String name = ClassNameUtils.convertClassNameToExternalFormat(className);
            subClassOrInterface = ClassLoaderUtil.loadClass(clazz, name);
        } catch (ClassNotFoundException e)
        {
            return false;
        }
        return subClassOrInterface.isAssignableFrom(clazz);
    }

    public boolean hasDirectAnnotation (StringMatchBoot annotationName)
    {
        if(safeToCallHasAnnotation)
        {
            return AgentReflectionUtility.hasDirectAnnotation(clazz, annotationName);
        }
        else {
            return false;
        }
    }

    public boolean hasAnnotation(StringMatchBoot annotationName)
    {
        if(safeToCallHasAnnotation)
        {
            return AgentReflectionUtility.hasAnnotation(clazz, annotationName);
        }
        else {
            return false;
        }
    }

    public boolean extendsFromClass(StringMatchBoot superClassFilter)
    {
        return AgentReflectionUtility.extendsFromClass(clazz, superClassFilter);
    }

    public boolean implementsInterface(StringMatchBoot interfaceName)
    {
        return AgentReflectionUtility.implementsInterface(clazz, interfaceName);
    }

    public boolean implementsInterface(String interfaceName)
    {
        return AgentReflectionUtility.implementsInterface(clazz, interfaceName);
    }

    public boolean matchString(StringMatchBoot className)
    {
        if (clazz != null)
        {
            // Matches against Class.getName, which gives the dot-separated binary name, e.g.
            // "a.b.C" or "a.b.C$D" for a nested class.
            return className.matchString(clazz.getName());
        }
        return false;
    }

    public String getClassName()
    {
        return clazz != null ? clazz.getName() : null;
    }

    public boolean equalsOrIsAssignableFrom(String name)
    {
        return AgentReflectionUtility.equalsOrIsAssignableFrom(clazz, name);    
    }

    /**
     * Interfaces are read from the class by reflection, so the argument has no effect on the
     * result.
     */
    public String[] getAllInterfaceNames(String[] initialInterfaceNames)
    {
        // initial interface names won't be used
        return AgentReflectionUtility.getInterfacesForClass(this.clazz);
    }


    public boolean isNonClassType()
    {
        // Annotation types, enums and interfaces count as non-class types; an annotation type is
        // also an interface, so the first test is covered by the last.
        return clazz.isAnnotation() || clazz.isEnum() || clazz.isInterface();
    }
}
