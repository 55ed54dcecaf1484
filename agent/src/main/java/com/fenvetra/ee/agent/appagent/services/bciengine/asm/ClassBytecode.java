package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.ClassReader;
import com.fenvetra.asm.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm.org.objectweb.asm.tree.AnnotationNode;
import com.fenvetra.asm.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class represents the result of parsing the bytecode of a single class.
 * It records whether the bytecode of any method in the class has changed during bytecode modification and provides a method to obtain the modified bytecode of the class.
 */
public class ClassBytecode
{
    private final ClassNode classNode;
    /**
     * Nothing here sets this flag; callers that change method bodies must call markMethodModified,
     * or stale max stack sizes and stack frames are written out.
     */
    private boolean methodBodyModified;
    
    /**
     * Constructs a ClassBytecode instance for the given class bytes.
     * 
     * @param originalClassBytes the original bytecodes for the class
     */
    public ClassBytecode(byte[] originalClassBytes)
    {
        ClassReader reader = new ClassReader(originalClassBytes);
        classNode = new ClassNode();
        reader.accept(classNode, 0);
    }
    
    /**
     * Marks that the body of a method in this class has been modified.
     */
    public void markMethodModified()
    {
        methodBodyModified = true;
    }
    
    /**
     * Returns a List of the annotations which have been declared on the class.
     * 
     * @return the visible and invisible class annotations
     */
    public List<AnnotationInfo> getAnnotationList()
    {
        List<AnnotationInfo> returnList = new ArrayList<>();
        if (classNode.visibleAnnotations != null)
            for(AnnotationNode nextAnnotationNode : classNode.visibleAnnotations)
            {
                AnnotationInfo annotationInfo = createAnnotationInfo(nextAnnotationNode, true);
                if (annotationInfo != null)
                    returnList.add(annotationInfo);
            }
        
        if (classNode.invisibleAnnotations != null)
            for(AnnotationNode nextAnnotationNode : classNode.invisibleAnnotations)
            {
                AnnotationInfo annotationInfo = createAnnotationInfo(nextAnnotationNode, false);
                if (annotationInfo != null)
                    returnList.add(annotationInfo);
            }       
        
        return returnList;
    }
    
    /**
     * Adds an annotation to the class if it has not already been added.
     * 
     * @param annotationType the Annotation being added to the class
     */
    public void addClassAnnotationIfAbsent(Class<? extends Annotation> annotationType)
    {
        String newDesc = ASMTypes.getInstance().getDescriptor(annotationType);

        /* If the annotation is already present there is nothing to do */
        if(isClassAnnotationPresent(newDesc))
            return;

        AnnotationNode newNode = new AnnotationNode(newDesc);

        if (classNode.visibleAnnotations == null)
            classNode.visibleAnnotations = new ArrayList<>();  
        
        classNode.visibleAnnotations.add(newNode);
        
    }
    
    private boolean isClassAnnotationPresent(String desc)
    {
        if (classNode.visibleAnnotations != null)
            for(AnnotationNode nextAnnotationNode : classNode.visibleAnnotations)
            {
                if (nextAnnotationNode.desc.equals(desc))
                    return true;
            }
        
        if (classNode.invisibleAnnotations != null)
            for(AnnotationNode nextAnnotationNode : classNode.invisibleAnnotations)
            {
                if (nextAnnotationNode.desc.equals(desc))
                    return true;
            }    
        
        return false;
    }
    
    /**
     * The pairs come from annotationNode.values. When it is null, the map is empty. A trailing
     * name without a value is ignored. If a name repeats, the last value wins.
     */
    private AnnotationInfo createAnnotationInfo(AnnotationNode annotationNode, boolean visible)
    {
        Map<String, Object> nameValuePairs = new HashMap<>();

        // values alternate between element name and element value
        if (annotationNode.values != null)
        {
            Iterator<Object> nameValuePairIter = annotationNode.values.iterator();
            while (nameValuePairIter.hasNext())
            {
                String name = (String)nameValuePairIter.next();
                if (nameValuePairIter.hasNext())
                {
                    Object value = nameValuePairIter.next();
                    nameValuePairs.put(name, value);
                }
                else
                    break;
            }
        }
        
        return new AnnotationInfo(annotationNode.desc, visible, nameValuePairs);
    }
    
    /**
     * Returns the modified bytecode of the class.
     * 
     * @return the modified bytecode
     */
    public byte[] generateAndGetBytes()
    {
        int asmClassWriterFlags = 0;
        
        if (methodBodyModified)
            asmClassWriterFlags = ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES;
        
        ClassWriter cw = new ClassWriter(asmClassWriterFlags);
        classNode.accept(cw);
       
        return cw.toByteArray();
    }
    
    public ClassNode getClassNode()
    {
        return classNode;
    }
    
    /**
     * These getters return the node's own lists, not copies. They may be null when the class
     * declares no methods or interfaces.
     */
    public List<MethodNode> getMethods()
    {
        return classNode.methods;
    }
    
    public String getSuperName()
    {
        return classNode.superName;
    }
    
    public List<String> getInterfaces()
    {
        return classNode.interfaces;
    }
}
