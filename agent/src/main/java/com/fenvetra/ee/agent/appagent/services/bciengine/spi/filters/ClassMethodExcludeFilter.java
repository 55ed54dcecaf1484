/*
 * Keeps a registry of methods to leave alone during transformation, keyed by class name in slash
 * form, with each class mapped to a set of name and descriptor entries. Callers add or remove
 * pairs using dot-form class names, which are converted to slash form first.
 * excludeClassAndMethodCall instead takes the slash form directly. getExcludedClassNameArray and
 * hasClassMethodExcludeFilter report class names converted back to dot form. The map is created
 * lazily on first use. reset gathers the transformation ids of every entry and drops the map, so
 * the next access starts from an empty one.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;

import java.util.ArrayList;
import java.util.List;

public class ClassMethodExcludeFilter
{
    /**
     * Volatile so that the unsynchronized null check in the getter sees a map that another thread
     * has fully built; reset writes null here.
     */
    private volatile ADConcurrentHashMap<String, ADConcurrentSet<MethodTransformationInfo>> classNameVsMethodIdentity;

    public static final String FORWARD_SLASH_STRING = "/";

    public static final String DOT_STRING = ".";
    public static final String DOT_REGEX_STRING = "\\.";

    /**
     * Double-checked lazy creation: the second null check inside the lock stops two threads that
     * both saw null from each installing a separate map.
     */
    private ADConcurrentHashMap<String, ADConcurrentSet<MethodTransformationInfo>> getClassNameVsMethodIdentity() 
    {
       if (classNameVsMethodIdentity == null) 
       {
           synchronized(this) 
           {
               if (classNameVsMethodIdentity == null) 
               {
                   classNameVsMethodIdentity = new ADConcurrentHashMap<String, ADConcurrentSet<MethodTransformationInfo>>();
               }
           }
       }
        return classNameVsMethodIdentity;
    }


    /**
     * Returns an Array of class names in . notation
     */
    public String[] getExcludedClassNameArray()
    {
        // The array is sized from the map's size when this line runs, then filled from the key
        // set, one slot per class key.
        String[] result = new String[getClassNameVsMethodIdentity().size()];
        int index = 0;

        for (String className:getClassNameVsMethodIdentity().keySet())
        {
            result[index] = convertToDotNotation(className);
            ++index;
        }
        return result;
    }

    /**
     * replaceAll treats its first argument as a regex; "/" has no special meaning there, so it
     * matches literally, e.g. "com/x/Y" becomes "com.x.Y".
     */
    public static String convertToDotNotation(String toConvert){
        return toConvert.replaceAll(FORWARD_SLASH_STRING, DOT_STRING);
    }

    /**
     * The dot is escaped because an unescaped "." in replaceAll would match every character; with
     * the escape, "com.x.Y" becomes "com/x/Y".
     */
    public static String convertToSlashNotation(String toConvert){
        return toConvert.replaceAll(DOT_REGEX_STRING, FORWARD_SLASH_STRING);
    }

    /**
     * Expects className in dot form, because the stored keys are converted to dots before
     * comparison; a slash-form name containing a slash never matches. Each call rebuilds the whole
     * array and scans it linearly.
     */
    public boolean hasClassMethodExcludeFilter(String className)
    {
        String[] classNameArray = getExcludedClassNameArray();

        if (classNameArray.length > 0)
        {
            for (String name:classNameArray)
            {
                if (name.equals(className))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Entries added without an id report the int default 0 here. A class whose set has been
     * emptied by removals contributes nothing.
     */
    public List<ADInteger> reset()
    {
        List<ADInteger> transformationIds = new ArrayList<ADInteger>();
        ADIterator<ADConcurrentSet<MethodTransformationInfo>> iterator = getClassNameVsMethodIdentity().valuesIterator();
        while (iterator.hasNext()) 
        {
            ADConcurrentSet<MethodTransformationInfo> methodTransformationInfoSet = iterator.next();
            ADIterator<MethodTransformationInfo> innerIterator = methodTransformationInfoSet.itemsIterator();
            while (innerIterator.hasNext()) 
            {
                final int transformationId = innerIterator.next().getTransformationId();
                transformationIds.add(new ADInteger(transformationId));
            }
        }
        // Dropping the reference instead of clearing the map means the next
        // getClassNameVsMethodIdentity call lazily builds a fresh, empty map.
        classNameVsMethodIdentity = null;
        return transformationIds;
    }

    private ADConcurrentSet<MethodTransformationInfo> getExcludedMethodsInfoSet(String className)
    {
        String internalClassName = convertToSlashNotation(className);
        ADConcurrentSet<MethodTransformationInfo> methodSignatures = getClassNameVsMethodIdentity().get(internalClassName);

        if (methodSignatures == null)
        {
            ADConcurrentSet<MethodTransformationInfo> toInsert = new ADConcurrentSet<MethodTransformationInfo>();
            // If putIfAbsent returns null, our new set was stored and is used; otherwise the set
            // it returns is used, so concurrent first adds for one class end up sharing one set.
            methodSignatures = getClassNameVsMethodIdentity().putIfAbsent(internalClassName, toInsert);
            if (methodSignatures == null)
            {
                methodSignatures = toInsert;
            }
        }
        return methodSignatures;
    }

    public void addClassMethodPairToExclude(String className, String methodName, String methodDescriptor,
            int transformationId)
    {
        ADConcurrentSet<MethodTransformationInfo> methodSignatures = getExcludedMethodsInfoSet(className);

        methodSignatures.add(new MethodTransformationInfo(methodName, methodDescriptor, transformationId));
    }


    public void addClassMethodPairToExclude(String className, String methodName, String methodDescriptor)
    {
        ADConcurrentSet<MethodTransformationInfo> methodSignatures = getExcludedMethodsInfoSet(className);

        methodSignatures.add(new MethodTransformationInfo(methodName, methodDescriptor));
    }

    public boolean removeClassMethodPairToExclude(String className, String methodName, String methodDescriptor)
    {
        String internalClassName = convertToSlashNotation(className);
        ADConcurrentSet<MethodTransformationInfo> methodSignatures = getClassNameVsMethodIdentity().get(internalClassName);

        if (methodSignatures != null)
        {
            // The probe carries no transformation id, but MethodTransformationInfo equality
            // ignores the id, so it matches a stored entry with any id. The class key stays in the
            // map even when its set becomes empty.
            MethodTransformationInfo methodTransformationInfo = new MethodTransformationInfo(methodName, methodDescriptor);
            return methodSignatures.remove(methodTransformationInfo);
        }
        return false;
    }


    public boolean excludeClassAndMethodCall(String internalClassName, String methodName, String methodDescriptor)
    {
        // Looks up internalClassName as given, with no dot-to-slash conversion, so a dot-form name
        // finds nothing unless it contains no dots.
        ADConcurrentSet<MethodTransformationInfo> methodSignatures = getClassNameVsMethodIdentity().get(internalClassName);

        if (methodSignatures == null)
        {
            return false;
        }

        if (!methodSignatures.contains(new MethodTransformationInfo(methodName, methodDescriptor)))
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ClassMethodExcludeFilter))
        {
            return false;
        }

        ClassMethodExcludeFilter that = (ClassMethodExcludeFilter) o;

        // Compares the raw fields rather than going through the lazy getter, so a filter whose map
        // was never created is not equal to one holding an empty map.
        if (classNameVsMethodIdentity != null ? !classNameVsMethodIdentity.equals(that.classNameVsMethodIdentity) : that.classNameVsMethodIdentity != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return (classNameVsMethodIdentity != null ? classNameVsMethodIdentity.hashCode() : 0);
    }

    /**
     * Equality and hashCode use only name and desc, so two entries differing only in
     * transformationId count as the same entry in a set.
     */
    public static class MethodTransformationInfo
    {
        private String name;
        private String desc;
        private int transformationId;

        private MethodTransformationInfo()
        {
        }

        public MethodTransformationInfo(String name, String desc)
        {
            this.name = name;
            this.desc = desc;
        }

        public MethodTransformationInfo(String name, String desc, int transformationId)
        {
            this.name = name;
            this.desc = desc;
            this.transformationId = transformationId;
        }

        public String getName()
        {
            return name;
        }

        public String getDesc()
        {
            return desc;
        }

        public int getTransformationId()
        {
            return transformationId;
        }

        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (!(o instanceof MethodTransformationInfo))
            {
                return false;
            }

            MethodTransformationInfo that = (MethodTransformationInfo) o;

            if (desc != null ? !desc.equals(that.desc) : that.desc != null)
            {
                return false;
            }
            if (name != null ? !name.equals(that.name) : that.name != null)
            {
                return false;
            }

            return true;
        }

        public int hashCode()
        {
            int result;
            result = (name != null ? name.hashCode() : 0);
            // Standard 31-multiplier combination over the two compared fields; a null field
            // contributes 0.
            result = 31 * result + (desc != null ? desc.hashCode() : 0);
            return result;
        }
    }

}
