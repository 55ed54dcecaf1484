package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.ClassReader;
import com.fenvetra.asm.org.objectweb.asm.ClassWriter;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaData;
import com.fenvetra.ee.agent.appagent.services.bciengine.UnableToGetMetaDataException;

/**
 * BCIEngineClassWriter overrides ClassWriter.getCommonSuperClass() so that common super classes are
 * resolved through ClassMetaData obtained from the ClassMetaDataManager instead of loading classes.
 * The ClassMetaData of the class being written is built from its own bytes; other classes are looked up
 * through the class loader.
 */
class BCIEngineClassWriter extends ClassWriter
{
    private static final String OBJECT_CLASS_NAME = "java/lang/Object";
    private final ClassLoader classLoader;
    private final String className;
    private final byte[] classBytes;
    private final boolean forceComputeStackFrames;
    
    BCIEngineClassWriter(final ClassReader classReader, final int flags, ClassLoader classLoader, String className, byte[] classBytes, boolean forceComputeStackFrames)
    {
        super(classReader, flags);
        this.classLoader = classLoader;
        this.className = className;
        this.classBytes = classBytes;
        this.forceComputeStackFrames = forceComputeStackFrames;
    }
    
    /**
     * If either type's metadata cannot be obtained, the lookup failure is wrapped in a
     * RuntimeException.
     */
    @Override
    protected String getCommonSuperClass(final String type1, final String type2) 
    {
        // Object is the common super class of anything
        if (OBJECT_CLASS_NAME.equals(type1) || OBJECT_CLASS_NAME.equals(type2)) 
        {
            return OBJECT_CLASS_NAME;
        }
        
        IClassMetaData class1;
        IClassMetaData class2;
        try 
        {
            class1 = getClassMetaData(type1);
            class2 = getClassMetaData(type2);
        } 
        catch (Exception e) 
        {
            throw new RuntimeException(e);
        }

        if (class1.isAssignableFrom(class2)) 
        {
            return type1;
        }
        if (class2.isAssignableFrom(class1)) 
        {
            return type2;
        }
        // When either type is an interface and neither is assignable to the other, Object is used
        // as the common type.
        if (class1.isInterface() || class2.isInterface()) 
        {
            return OBJECT_CLASS_NAME;
        }
        else 
        {
            // walk up class1's hierarchy until class2 can be assigned to it
            do 
            {
                IClassMetaData previousClass = class1;
                class1 = class1.getSuperClass();
                if (class1 == null)
                {
                    throw new RuntimeException("Unable to obtain superclass ClassMetaData for " + previousClass.getName() + " from " + (classLoader != null ? ("ClassLoader " + classLoader) : "BootstrapClassLoader"));
                }
            } while (!class1.isAssignableFrom(class2));
            // Metadata names use dots, but ASM expects internal names with slashes.
            return class1.getName().replace('.', '/');
        }
    }
    
    protected ClassMetaData getClassMetaData(String className) throws UnableToGetMetaDataException
    {
        ClassMetaData returnObject = null;
        ClassMetaDataManager manager = ClassMetaDataManager.getInstance();
        
        // The class being written may not be loadable yet, so its metadata is built from its own
        // bytes.
        if(this.className.equals(className))
        {
            returnObject = manager.getClassMetaData(className, classBytes, classLoader);
        }
        else
        {
            returnObject = manager.getClassMetaData(className, classLoader);
        } 
        
        // when stack frames are forced to be computed, ensure we can actually load the ClassMetaData
        if (forceComputeStackFrames && returnObject.isCanBeAssignedToAnything())
        {
            throw new UnableToGetMetaDataException(String.format("Unable to obtain ClassMetaData for %s from ClassLoader %s", className, classLoader != null ? classLoader : "BootstrapClassLoader"));
        }
        
        return returnObject;
        
    }

    
  
}
