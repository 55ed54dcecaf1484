package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.object.ObjectComparisonUtils;

import java.lang.ref.WeakReference;

/**
 * Represents a Class that needs to be re-transformed
 */
public class ClassToRetransform
{
    /**
     * The name of the class we found
     */
    private String className;

    /**
     * Raw class bytes, null when built from a loaded Class; kept as a strong reference for the
     * object's lifetime.
     */
    private byte [] classBytes;

    /**
     * WeakReference to Classloader
     */
    private WeakReference<ClassLoader> refToClassLoader;

    /**
     * Number of retransform attempts
     */
    private int numberOfRetransformAttempts;

    /**
     * hashCode
     */
    private int hashCodeValue;

    public ClassToRetransform(){

    }

    /**
     * a constructor for use with a class that we're about to instrument
     *
     * @param clazz the Class we've found
     */
    ClassToRetransform(Class<?> clazz)
    {

        // Class bytes are left null; only the name and loader identify the class.
        this(clazz.getName(), null, clazz.getClassLoader());
    }

    /**
     * a basic constructor
     */
    public ClassToRetransform(String className,byte [] classBytes, ClassLoader classLoader)
    {
        this.className = className;
        this.classBytes = classBytes;
        // Held weakly so a pending retransform does not keep the ClassLoader, and every class it
        // loaded, from being collected.
        refToClassLoader = (classLoader != null) ? new WeakReference<ClassLoader>(classLoader) : null;

        // create hashCodeValue, with the Classloader hash code factored in
        this.hashCodeValue = className.hashCode();
        // Name hash XORed with the loader hash, fixed at construction so the hash stays stable
        // after the loader is collected.
        this.hashCodeValue = hashCodeValue ^ (classLoader != null ? classLoader.hashCode() : 0);
    }

    public byte[] getClassBytes() {
        return classBytes;
    }

    /**
     * Returns the className
     *
     * @return qualified name of the class we found
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * Gets the ClassLoader through a WeakReference
     * @return the ClassLoader that loaded this class
     * @throws ClassLoaderNoLongerExistsException if the ClassLoader has been GC'd
     */
    public ClassLoader getClassLoader() throws ClassLoaderNoLongerExistsException
    {
        // A null loader reference means the bootstrap loader, returned as null rather than an
        // error.
        ClassLoader returnClassLoader = null;
        if (refToClassLoader != null)
        {
            returnClassLoader = refToClassLoader.get();
            // The loader existed at construction but has since been collected, which differs from
            // the bootstrap case.
            if (returnClassLoader == null)
            {
                throw new ClassLoaderNoLongerExistsException();
            }
        }
        return returnClassLoader;
    }

    /**
     * Returns the Number of retransform attempts
     *
     * @return number of retransform attempts
     */
    public int getNumberOfRetransformAttempts()
    {
        return numberOfRetransformAttempts;
    }

    /**
     * Increments the number of retransform attempts
     *
     * @return the new number of retransform attempts
     */
    public int incrementNumberOfRetransformAttempts()
    {
        // Not synchronized, so concurrent increments can be lost.
        return ++numberOfRetransformAttempts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return hashCodeValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        boolean bReturn = this == o;

        if (!bReturn)
        {
            if (o instanceof ClassToRetransform)
            {
                ClassToRetransform other = (ClassToRetransform) o;
                // The loader may be collected between construction and comparison; a collected
                // loader compares as null, like the bootstrap loader.
                ClassLoader thisClassLoader = (refToClassLoader != null) ? refToClassLoader.get() : null;
                ClassLoader otherClassLoader = (other.refToClassLoader != null) ? other.refToClassLoader.get() : null;

                // The cached hashes are compared first as a cheap rejection before comparing names
                // and loaders.
                bReturn = (this.hashCodeValue == other.hashCodeValue && className.equals(other.className) &&
                        ObjectComparisonUtils.compareEquals(thisClassLoader, otherClassLoader));
            }

        }
        return bReturn;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());

        sb.append("  className is ").append(className);
        return sb.toString();
    }
}
