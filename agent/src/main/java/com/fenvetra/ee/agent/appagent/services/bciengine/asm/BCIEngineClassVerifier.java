/*
 * Re-verifies the methods that bytecode injection changed. It runs an ASM Analyzer with a
 * SimpleVerifier whose type-hierarchy queries are answered from ClassMetaDataManager metadata
 * rather than loaded Class objects. verifyClass parses the class bytes once, then analyzes each
 * non-empty method that ModifiedMethods reports as modified. When injected code is tested, it
 * first records which instruction nodes were injected. BCIEngineVerifierFrame.execute calls
 * determineIfInjected before each instruction, so isInInjectedCode names the instruction being
 * executed when an AnalyzerException surfaces. Failures in original code are then logged and
 * suppressed, while failures in injected code, or any failure when not testing, are rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.ClassReader;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.asm.org.objectweb.asm.tree.AbstractInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm.org.objectweb.asm.tree.InsnList;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.asm.org.objectweb.asm.tree.analysis.Analyzer;
import com.fenvetra.asm.org.objectweb.asm.tree.analysis.AnalyzerException;
import com.fenvetra.asm.org.objectweb.asm.tree.analysis.BasicValue;
import com.fenvetra.asm.org.objectweb.asm.tree.analysis.SimpleVerifier;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaData;
import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  Class that verifies the classes which have been processed by the agent
 */
class BCIEngineClassVerifier extends SimpleVerifier
{
    private final byte[] classBytes;
    private final ClassLoader classLoader;
    /**
     * Set by verifyClass and read only to build the warning message when verification of a method
     * fails.
     */
    private IClassMetaData classMetaData;
    /**
     * Shared singleton used by every hierarchy lookup below, always queried with this verifier's
     * classLoader.
     */
    private static ClassMetaDataManager metaDataManager = ClassMetaDataManager.getInstance();
    /**
     * Descriptor of ASM's NULL_TYPE, the object type named null that the analyzer gives to the
     * null reference, so merge can spot it by descriptor.
     */
    private static final String NULL_DESC = "Lnull;";
    /**
     * Caps the superclass walk in merge; the pre-decrement loop runs at most 49 times before merge
     * falls back to REFERENCE_VALUE.
     */
    private static final int MAX_SUPERCLASS_ITERATIONS =  50;
    private ClassNode classNode;
    /**
     * Maps each injected instruction node to its zero-based index among real instructions.
     * AbstractInsnNode keeps Object identity equality, so only the exact node matches.
     */
    private Map<AbstractInsnNode, Integer> injectedInstructions;
    /**
     * Reflects the instruction most recently passed to determineIfInjected and is read when
     * analysis throws.
     */
    private boolean isInInjectedCode;   

    BCIEngineClassVerifier(byte[] classBytes, ClassLoader classLoader)
    {
        // No current class, superclass or interfaces are given, so facts about the class under
        // analysis come from the same metadata lookups as any other type.
        super(589824, null, null, null, false);
        this.classBytes = classBytes;
        this.classLoader = classLoader;
    }
    
    private ClassNode getClassNode()
    {
        // Parses lazily and caches the tree. Reader flag 0 keeps frames and line numbers, which is
        // why getInjectedInstructions must skip those pseudo-instructions when counting.
        if (classNode == null)
        {
            ClassReader reader = new ClassReader(classBytes);
            classNode = new ClassNode();
            reader.accept(classNode, 0);
        }
        return classNode;
    }
    
    void verifyClass(ModifiedMethods modifiedMethods, boolean testInjectedCode) throws AnalyzerException 
    {
        // Called only to fill classNode, which the rest of this method reads directly.
        getClassNode();

        if(classNode.methods != null)
        {
            classMetaData = metaDataManager.getClassMetaData(classNode, classLoader);
            Iterator<MethodNode> methodIter = classNode.methods.iterator();
    
            // One analyzer is reused for every method and is handed this verifier, so merge and
            // the hierarchy overrides below serve each analysis.
            Analyzer a = new BCIEngineAnalyzer(this);
            while(methodIter.hasNext())
            {
                MethodNode method = methodIter.next();
                
                // Methods with no instructions and methods not reported as modified are skipped.
                if(method.instructions.size() > 0 && modifiedMethods.isMethodModified(method.name, method.desc))
                {
                    try
                    {
                        // Runs before analyze so the injected-node map holds this method's nodes
                        // when frames call determineIfInjected.
                        if (testInjectedCode)
                            getInjectedInstructions(method, modifiedMethods);
                        
                        try
                        {
                            a.analyze(classNode.name, method);
                        }
                        catch(AnalyzerException e)
                        {
                            /* When testing injected code, errors are ignored unless
                             * they occurred in injected code
                             */
                            if(isInInjectedCode || !testInjectedCode)
                            {
                                throw e;
                            }
                            else
                            {
                                // After suppression, control falls through to the success message
                                // below even though analysis stopped early.
                                BCTLoggerUtil.println("AnalyzerException: " + e.toString() + " has been supressed because it did not occur in injected code");
                            }
                        }
                        BCTLoggerUtil.println("Method " + method.name + " with signature " + method.desc + " in class " + classNode.name + " has been successfully verified");
                    }
                    catch(AnalyzerException t)
                    {
                        // Also reached by exceptions rethrown from the inner catch. The rethrow
                        // ends verifyClass, so any remaining methods are not analyzed.
                        BCTLoggerUtil.warn("Error " + t.toString() +  " caught while verifying method " + method.name + "  signature " + method.desc + "  in class " + classMetaData.getName());
                        throw t;
                    }
                }
            }
        }
    }
    
    private Map<AbstractInsnNode, Integer> getInjectedInstructions(MethodNode method, ModifiedMethods modifiedMethods)
    {
        injectedInstructions = new HashMap<>();
        InsnList insnList = method.instructions;
        // Starts at -1 so the first counted instruction gets index 0. Example: LABEL, LINE, ALOAD,
        // INVOKESPECIAL gives ALOAD index 0 and INVOKESPECIAL index 1.
        int instNum = -1;
        Iterator<AbstractInsnNode> insnIter = insnList.iterator();
        
        while(insnIter.hasNext())
        {
            AbstractInsnNode nextInsn = insnIter.next();
            if (nextInsn.getType() != AbstractInsnNode.FRAME && nextInsn.getType() != AbstractInsnNode.LABEL && nextInsn.getType() != AbstractInsnNode.LINE)
            {
                // Entries for stack frames, labels, and line numbers don't count.
                instNum++;
                // This index is what is passed to ModifiedMethods.isInsnInjected, so the lookup
                // depends on this counting scheme.
                if (modifiedMethods.isInsnInjected(method.name, method.desc, instNum))
                    injectedInstructions.put(nextInsn, instNum);
            }
        }
        
        return injectedInstructions;
    }
    
    @Override
    protected boolean isInterface(Type t) 
    {
        
        boolean bReturn = false;
        
        // A type with no metadata is reported as not an interface.
        ClassMetaData cmd = metaDataManager.getClassMetaData(t, classLoader);
        
        if (cmd != null)
            bReturn = cmd.isInterface();
        
        return bReturn;
    }
    
    @Override
    protected Type getSuperClass(Type t) 
    {
        Type bReturn = null;
        // Returns null when metadata is missing or the type has no superclass; merge treats null
        // as the end of its walk.
        ClassMetaData cmd = metaDataManager.getClassMetaData(t, classLoader);
        if(cmd != null)
        {
            ClassMetaData superClass = (ClassMetaData) cmd.getSuperClass();
            bReturn = superClass != null ? superClass.getType() : null;
        }
        return bReturn;
    }

    @Override
    protected boolean isAssignableFrom(Type t, Type u) 
    {

        if(t.getSort() == Type.ARRAY || t.getSort() == Type.OBJECT)
        {
            if(u.getSort() == Type.ARRAY || u.getSort() == Type.OBJECT)
            {
                boolean bReturn = false;     
                
                if (t.equals(u))
                    bReturn = true;
                else if (u.equals(NULL_TYPE))
                    bReturn = true;
                else
                {
                    ClassMetaData metaDataT = metaDataManager.getClassMetaData(t, classLoader);
                    ClassMetaData metaDataU = metaDataManager.getClassMetaData(u, classLoader);
                    
                    if (metaDataT != null && metaDataU != null)
                    {
                        // A type flagged isCanBeAssignedToAnything on either side makes the check
                        // pass without consulting the hierarchy.
                        bReturn = metaDataT.isCanBeAssignedToAnything() || metaDataU.isCanBeAssignedToAnything() || metaDataT.isAssignableFrom(metaDataU);
                        
                    }
                    else
                    {
                        // Missing metadata yields false, and the log names only the first missing
                        // side.
                        BCTLoggerUtil.println("Unable to test assignment from " + u.toString() + " to " + t.toString() + " because we could not get meta data for " + (metaDataT == null ? t.toString() : u.toString()));
                    }
                }
                return bReturn;
            }
            else
            {
                return false;
            }
            
        }
        else
        {
            // A primitive target with a reference source is false; two non-reference types go to
            // SimpleVerifier.
            if(u.getSort() == Type.ARRAY || u.getSort() == Type.OBJECT)
                return false;
            else
                return super.isAssignableFrom(t, u);    
        }
        

    }

    @Override
    protected Class getClass(Type t) 
    {
        // Hierarchy questions are answered from metadata by the overrides above, so classes are
        // not loaded. Any SimpleVerifier path that still asks for a Class ends here with an
        // exception.
        throw new RuntimeException("Unable to return Class object");
    }
    
    
    @Override
    public BasicValue merge(BasicValue v, BasicValue w) 
    {
        // Equal values merge to themselves. Two different references merge to the most specific
        // supertype the metadata can find.
        if (!v.equals(w)) 
        {
            Type t = v.getType();
            Type u = w.getType();
            if (t != null && (t.getSort() == Type.OBJECT || t.getSort() == Type.ARRAY)) 
            {
                if (u != null && (u.getSort() == Type.OBJECT || u.getSort() == Type.ARRAY)) 
                {
                    // A null reference merges to the other side; for example, null and String give
                    // String.
                    if (NULL_DESC.equals(t.getDescriptor())) 
                    {
                        return w;
                    }
                    if (NULL_DESC.equals(u.getDescriptor())) 
                    {
                        return v;
                    }
                    // If one side accepts the other, the wider side wins: with t = Object and u =
                    // String, v is returned.
                    if (isAssignableFrom(t, u)) 
                    {
                        return v;
                    }
                    if (isAssignableFrom(u, t)) 
                    {
                        return w;
                    }
                    // walk up t's hierarchy looking for a type that u can be assigned to
                    int iterationsLeft = MAX_SUPERCLASS_ITERATIONS;
                    // Example: for ArrayList and LinkedList, neither accepts the other. The first
                    // step moves t to AbstractList, which accepts LinkedList, so AbstractList is
                    // returned, given metadata for these types.
                    while (--iterationsLeft > 0) 
                    {
                        if (t != null)
                        {
                            // For an interface t, the interfaces its metadata lists are tried
                            // before its superclass.
                            if(isInterface(t))
                            {
                                
                                Type[] interfaces = getImplementedInterfaces(t);
                                for(Type type: interfaces)
                                {
                                    if(isAssignableFrom(type, u))
                                        return newValue(type);
                                }
                            }
                            
                            t = getSuperClass(t);
                            if (t != null && isAssignableFrom(t, u)) 
                                return newValue(t);
                        }
                        else
                        {
                            break;
                        }    
                            
                    }
                    // Reached when the walk meets a type with no superclass or metadata, or hits
                    // the cap; the result is a reference of unknown class.
                    return BasicValue.REFERENCE_VALUE;
                }
            }
            // A reference paired with a non-reference, or two different non-reference values,
            // cannot be merged, so the slot becomes unusable.
            return BasicValue.UNINITIALIZED_VALUE;
        }
        return v;
    }
    
    private Type[] getImplementedInterfaces(Type t)
    {
        Type[] returnArray = null;
        ClassMetaData cmd = metaDataManager.getClassMetaData(t, classLoader);
        // Null when metadata is missing; otherwise holds one Type per interface from metadata, in
        // the same order.
        if (cmd != null)
        {
            ClassMetaData[] interfaces = cmd.getInterfaces();
            
            returnArray = new Type[interfaces.length];
            for(int i = 0; i < interfaces.length; i++)
            {
                returnArray[i] = interfaces[i].getType();
            }
            
        }
        return returnArray;
        
    }

    void determineIfInjected(AbstractInsnNode insn)
    {
        
        // Before any map is built, the flag stays false.
        isInInjectedCode = injectedInstructions != null ? injectedInstructions.get(insn) != null : false;
    }

}
