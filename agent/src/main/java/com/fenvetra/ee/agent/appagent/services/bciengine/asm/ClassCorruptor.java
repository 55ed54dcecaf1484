/*
 * Wraps selected methods of a class in MethodCorruptor, driven by system properties read once when
 * this class is initialized. Each property whose key has the PROP_NAME_BASE prefix adds one class,
 * method and corruption type to a static table keyed by dotted class name. A ClassCorruptor looks
 * up its class's method table once. visitMethod then wraps any method whose name appears in that
 * table and passes all others straight through. shouldClassBeCorrupted checks the table without
 * building a visitor.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.ClassVisitor;
import com.fenvetra.asm.org.objectweb.asm.MethodVisitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This ClassVisitor is responsible for the deliberate corruption of classes.
 * This class will only corrupt classes if the necessary system properties are set.
 */
class ClassCorruptor extends ClassVisitor
{
    private static final String PROP_NAME_BASE = "appdynamics.bciengine.corrupt.class.";
    /**
     * Map key with a cached hash; equality compares the hash first, then the name.
     */
    private static class CorruptThisClass
    {
        String className;
        private final int hashValue;
        CorruptThisClass(String className)
        {
            this.className = className;
            hashValue = className.hashCode();
        }
        @Override
        public int hashCode()
        {
            return hashValue;
        }
        @Override
        public boolean equals(Object o)
        {
            boolean bReturn = this == o;
            
            if (!bReturn)
            {
                if (o instanceof CorruptThisClass)
                {
                    CorruptThisClass other = (CorruptThisClass)o;
                    bReturn = hashValue == other.hashValue && className.equals(other.className);
                }
            }
            
            return bReturn;
        }
    }
    
    /**
     * Equality and hash use only the method name. A name-only probe therefore finds the stored
     * entry with its corruption type, and overloads sharing a name all match regardless of
     * descriptor.
     */
    private static class CorruptThisMethod
    {
        String methodName;
        MethodCorruptor.CorruptionType corruptionType;
        int hashValue;
        CorruptThisMethod(String methodName)
        {
            this(methodName, null);
        }
        CorruptThisMethod(String methodName, MethodCorruptor.CorruptionType corruptionType)
        {
            this.methodName = methodName;
            this.corruptionType = corruptionType;
            hashValue = methodName.hashCode();
        }
        @Override
        public int hashCode()
        {
            return hashValue;
        }
        @Override
        public boolean equals(Object o)
        {
            boolean bReturn = this == o;
            
            if (!bReturn)
            {
                if (o instanceof CorruptThisMethod)
                {
                    CorruptThisMethod other = (CorruptThisMethod)o;
                    bReturn = hashValue == other.hashValue && methodName.equals(other.methodName);
                }
            }
            
            return bReturn;
        }
    }
    
    /**
     * Filled only by the static block. Each inner entry is stored as its own value, so a lookup
     * returns the instance carrying corruptionType.
     */
    private static final Map<CorruptThisClass, Map<CorruptThisMethod, CorruptThisMethod>> classesToCorrupt = new HashMap<CorruptThisClass, Map<CorruptThisMethod, CorruptThisMethod>>();
    
    // property values have the form "className,methodName,corruptionType"
    static
    {
        // Iterates a copy taken at class initialization, so properties set later are never seen.
        Properties sysProps = new Properties();
        sysProps.putAll(System.getProperties());
        Iterator<Map.Entry<Object, Object>> iter = sysProps.entrySet().iterator();
        String classNameAndType[];
        String key, value;
        Map.Entry<Object, Object> nextEntry;
        
        while (iter.hasNext())
        {
            nextEntry = iter.next();
            key = (String)nextEntry.getKey();
            value = (String)nextEntry.getValue();
            
            if (key.startsWith(PROP_NAME_BASE))
            {
                classNameAndType = value.split(",");
                // Values without exactly three non-empty comma-separated parts, such as "a.B,run"
                // or "a.B,,x", are ignored. So are values whose type does not parse.
                if (classNameAndType.length == 3 && classNameAndType[0].length() > 0 && classNameAndType[1].length() > 0 && classNameAndType[2].length() > 0)
                {
                    MethodCorruptor.CorruptionType type = MethodCorruptor.parseCorruptionType(classNameAndType[2]);
                    if (type != null)
                    {
                        CorruptThisClass searchKey = new CorruptThisClass(classNameAndType[0]);
                        Map<CorruptThisMethod, CorruptThisMethod> methods = classesToCorrupt.get(searchKey);
                        if (methods == null)
                        {
                            methods = new HashMap<CorruptThisMethod, CorruptThisMethod>();
                            classesToCorrupt.put(searchKey, methods);
                        }
                        
                        CorruptThisMethod toInsert = new CorruptThisMethod(classNameAndType[1], type);
                        // A second property for the same class and method replaces the stored
                        // value, so which type wins depends on Properties iteration order, which
                        // is unspecified.
                        methods.put(toInsert, toInsert);
                    }
                }
            }
        }
    }
    
    private final String className;
    private final Map<CorruptThisMethod, CorruptThisMethod> methodsToCorruptMap;

    public ClassCorruptor(String className, ClassVisitor cv)
    {
        super(589824, cv);
        this.className = className;
        // Null when no property names this class; visitMethod then returns delegates unchanged.
        methodsToCorruptMap = getClassCorruption(className);
        if (methodsToCorruptMap != null)
        {
            BCTLoggerUtil.println("Class " + className + " will be deliberately corrupted by BCI Engine");
        }
    }
    
    private static final Map<CorruptThisMethod, CorruptThisMethod> getClassCorruption(String className)
    {
        Map<CorruptThisMethod, CorruptThisMethod> returnValue = null;
        
        // Table keys use dotted names as written in the properties, so an internal name like a/b/C
        // is converted to a.b.C before lookup.
        returnValue = classesToCorrupt.get(new CorruptThisClass(className.replace('/', '.')));
        
        return returnValue;
    }
    
    public static boolean shouldClassBeCorrupted(String className)
    {
        return getClassCorruption(className) != null;
    }

    public String getClassName()
    {
        return className;
    }
    
    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions)
    {
        // The next visitor is always asked first, so the method stays in the chain whether or not
        // it is wrapped. MethodCorruptor receives that visitor as its delegate.
        MethodVisitor delegateTo = cv.visitMethod(access, name, desc, signature, exceptions);
        MethodCorruptor methodCorruptor = null;
        
        if (methodsToCorruptMap != null)
        {
            CorruptThisMethod corruptThisMethod = methodsToCorruptMap.get(new CorruptThisMethod(name));
            
            if (corruptThisMethod != null)
            {
                methodCorruptor = new MethodCorruptor(name, corruptThisMethod.corruptionType, delegateTo, this);
            }
        }
        
        if (methodCorruptor != null)
            return methodCorruptor;
        
        return delegateTo;
    }
}
