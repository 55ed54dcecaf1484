/*
 * Holds a description of a method or constructor: access flags, static flag, name, descriptor,
 * generic signature, exception names and annotations. It is filled either from values supplied by
 * the caller or from a reflective Constructor or Method. The reflective paths compute the
 * descriptor through ASMTypes, convert exception classes to internal names, and wrap each
 * annotation in AnnotationInfo. Parameter types are kept only on those paths. toString is built
 * once and cached.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import com.fenvetra.ee.agent.appagent.services.bciengine.ASMTypes;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class MethodInfo
{

    private int access;
    private boolean staticMethod;
    private String name;
    private String desc;
    private String signature;
    private String[] exceptions;
    private AnnotationInfo[] annotations;
    /**
     * Set only by the two reflective constructors; it stays null for objects built from raw
     * values.
     */
    private Class<?>[] parameterTypes;
    /**
     * Cache for toString; it covers only name, desc and access, so setStatic does not make it
     * stale.
     */
    private String toStringValue;

    public MethodInfo(int access, boolean isStatic, String name, String desc, String signature, String[] exceptions, AnnotationInfo[] annotations)
    {
        this.access = access;
        this.staticMethod = isStatic;
        this.name = name;
        this.desc = desc;
        this.signature = signature;
        this.exceptions = exceptions;
        this.annotations = annotations;
    }

    public MethodInfo(Constructor constructor)
    {
        this.access = constructor.getModifiers();
        this.staticMethod = false;
        // Constructors use the name "<init>" and are never static.
        this.name = "<init>";
        this.desc = ASMTypes.getInstance().getConstructorDescriptor(constructor);
        // The signature receives the same descriptor as desc, not a generic signature.
        this.signature = ASMTypes.getInstance().getConstructorDescriptor(constructor);
        this.parameterTypes = constructor.getParameterTypes();
        Class[] exceptionTypes = constructor.getExceptionTypes();
        this.exceptions = new String[exceptionTypes.length];
        for (int i = 0; i < exceptionTypes.length; i++)
        {
            // Each declared exception class becomes its internal name via ASMTypes, with one entry
            // per declared type in the same order.
            exceptions[i] = ASMTypes.getInstance().getInternalName(exceptionTypes[i]);
        }
        List<AnnotationInfo> annotationList = new ArrayList<AnnotationInfo>();
        Annotation[] methodAnnotations = constructor.getAnnotations();
        for (Annotation methodAnnotation : methodAnnotations)
        {
            annotationList.add(new AnnotationInfo(methodAnnotation));
        }
        this.annotations = annotationList.toArray(new AnnotationInfo[annotationList.size()]);
    }

    public MethodInfo(Method method)
    {
        this.access = method.getModifiers();
        // Derived from the modifier bits, so it agrees with access until setStatic changes it.
        this.staticMethod = Modifier.isStatic(method.getModifiers());
        this.name = method.getName();
        this.desc = ASMTypes.getInstance().getMethodDescriptor(method);
        this.signature = ASMTypes.getInstance().getMethodDescriptor(method);
        this.parameterTypes = method.getParameterTypes();
        Class[] exceptionTypes = method.getExceptionTypes();
        this.exceptions = new String[exceptionTypes.length];
        for (int i = 0; i < exceptionTypes.length; i++)
        {
            exceptions[i] = ASMTypes.getInstance().getInternalName(exceptionTypes[i]);
        }
        List<AnnotationInfo> annotationList = new ArrayList<AnnotationInfo>();
        Annotation[] methodAnnotations = method.getAnnotations();
        for (Annotation methodAnnotation : methodAnnotations)
        {
            annotationList.add(new AnnotationInfo(methodAnnotation));
        }
        this.annotations = annotationList.toArray(new AnnotationInfo[annotationList.size()]);
    }

    public int getAccess()
    {
        return access;
    }

    public String getName()
    {
        return name;
    }

    public String getDesc()
    {
        return desc;
    }

    public String getSignature()
    {
        return signature;
    }

    public String[] getExceptions()
    {
        return exceptions;
    }

    public AnnotationInfo[] getAnnotations()
    {
        return annotations;
    }

    public Class<?>[] getParameterTypes()
    {
        return parameterTypes;
    }

    public boolean isStatic()
    {
        return staticMethod;
    }

    public void setStatic(boolean aStatic)
    {
        staticMethod = aStatic;
    }

    public String toString()
    {
        // Built on first call and reused afterwards; name and desc are set only in the
        // constructors, so the cached text stays valid.
        if (toStringValue == null)
        {
            StringBuilder sb = new StringBuilder("MethodInfo[");
            sb.append("name=").append(name);
            sb.append(",desc=").append(desc);
            sb.append(",access=").append(Integer.toString(access));
            sb.append("]");
            toStringValue = sb.toString();
        }
        return toStringValue;
    }
}
