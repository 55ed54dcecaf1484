package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ANDBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ModuleNameMatchClassFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Objects;

/**
 * Top filter object
 */
public class ClassMethodFilter
        implements Cloneable
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.ClassMethodFilter");
    /**
     * Filter for basic aspects of a class that are known without loading any information
     */
    private ABasicClassFilter basicClassFilter;
    /**
     * Filter for aspects of a class that requires loading the class
     */
    private ARuntimeClassFilter runtimeClassFilter;
    /**
     * Filter for aspects of a class that requires loading byte code
     */
    private AByteCodeClassFilter byteCodeClassFilter;


    /**
     * Filter for aspects of a method
     */
    private AMethodFilter methodFilter;

    public ClassMethodFilter()
    {
    }

    /**
     * All four parts are required here. The no-argument constructor and the setters can still
     * leave parts null.
     */
    public ClassMethodFilter(ABasicClassFilter basicClassFilter
            , ARuntimeClassFilter runtimeClassFilter
            , AByteCodeClassFilter byteCodeClassFilter
            , AMethodFilter methodFilter)
    {
        if (basicClassFilter == null || byteCodeClassFilter == null || runtimeClassFilter == null || methodFilter == null)
        {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }
        this.basicClassFilter = basicClassFilter;
        this.byteCodeClassFilter = byteCodeClassFilter;
        this.runtimeClassFilter = runtimeClassFilter;
        this.methodFilter = methodFilter;
    }

    public void setBasicClassFilter(ABasicClassFilter basicClassFilter)
    {
        this.basicClassFilter = basicClassFilter;
    }

    public void setRuntimeClassFilter(ARuntimeClassFilter runtimeClassFilter)
    {
        this.runtimeClassFilter = runtimeClassFilter;
    }

    public void setByteCodeClassFilter(AByteCodeClassFilter byteCodeClassFilter)
    {
        this.byteCodeClassFilter = byteCodeClassFilter;
    }

    public void setMethodFilter(AMethodFilter methodFilter)
    {
        this.methodFilter = methodFilter;
    }

    public ABasicClassFilter getBasicClassFilter()
    {
        return basicClassFilter;
    }

    public AByteCodeClassFilter getByteCodeClassFilter()
    {
        return byteCodeClassFilter;
    }

    public ARuntimeClassFilter getRuntimeClassFilter()
    {
        return runtimeClassFilter;
    }

    public AMethodFilter getMethodFilter()
    {
        return methodFilter;
    }

    /**
     * If this filter references classes that may cause cyclical computations when the filter is used with nested
     * loaders, then this method should be called to pre-load those classes.
     */
    public void preLoadReferencedClasses()
    {
        // Each part is checked for null so that partly configured filters can still preload. The
        // first ClassNotFoundException is logged and stops the remaining preloads.
        try
        {
            if (basicClassFilter != null)
            {
                this.basicClassFilter.preLoadReferencedClasses();
            }
            if (runtimeClassFilter != null)
            {
                this.runtimeClassFilter.preLoadReferencedClasses();
            }
            if (byteCodeClassFilter != null)
            {
                this.byteCodeClassFilter.preLoadReferencedClasses();
            }
            if (methodFilter != null)
            {
                this.methodFilter.preLoadReferencedClasses();
            }
        }
        catch (ClassNotFoundException e)
        {
            logger.error(String.format("%s caught in preLoadReferencedClasses", e), e);
        }
    }

    /**
     * Object equality based on equality of the containing filter objects
     */
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof ClassMethodFilter))
        {
            return false;
        }
        ClassMethodFilter m = (ClassMethodFilter) o;
        // Each part is compared through m's field rather than this object's; parts left null are
        // equal only to null parts.
        return Objects.equals(m.basicClassFilter, this.basicClassFilter)
                && Objects.equals(m.runtimeClassFilter, this.runtimeClassFilter)
                && Objects.equals(m.byteCodeClassFilter, this.byteCodeClassFilter)
                && Objects.equals(m.methodFilter, this.methodFilter);
    }

    /**
     * Using a prime number as an initial value,
     * combining 17 and 37 to produce a more balanced distribution
     */
    public int hashCode()
    {
        int result = 17;
        result = 37 * result + Objects.hashCode(basicClassFilter);
        result = 37 * result + Objects.hashCode(runtimeClassFilter);
        result = 37 * result + Objects.hashCode(byteCodeClassFilter);
        result = 37 * result + Objects.hashCode(methodFilter);
        return result;
    }


    /**
     * Return a toString value
     */
    public String toString()
    {
        // methodFilter is dereferenced without a check and must be set.
        StringBuilder sb = new StringBuilder();
        // Beware of old class filters which are configured with only method filters
        if (runtimeClassFilter != null)
        {
            sb.append("Runtime [").append(runtimeClassFilter.toString()).append("], ");
        }

        sb.append(" Method [").append(methodFilter.toString()).append("] ");
        return sb.toString();
    }

    /**
     * ANDs the module filter onto any existing basic filter instead of replacing it. With no
     * existing basic filter, the module filter is used alone.
     */
    public void addModuleNameFilter(ModuleNameMatchClassFilter moduleNameMatchClassFilter)
    {
        ABasicClassFilter originalBasicClassFilter = getBasicClassFilter();
        if(originalBasicClassFilter==null){
            setBasicClassFilter(moduleNameMatchClassFilter);
        } else {
            setBasicClassFilter(new ANDBasicClassFilter(originalBasicClassFilter,moduleNameMatchClassFilter));
        }

    }

    /**
     * A shallow copy, so the clone shares the same four filter instances.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();    
    }
}
