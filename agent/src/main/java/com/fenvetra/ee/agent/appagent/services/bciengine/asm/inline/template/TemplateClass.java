/*
 * Turns a template class, given as an ASM class node, into one template method per method type and
 * a set of "global local" variables taken from its static getter methods, then produces the entry
 * and exit instruction lists that get inlined into an instrumented method. Instances built from a
 * class node are cached, and per-use work runs on a clone that shares the class node but owns
 * copies of the global locals and template methods. On the clone, call getLocalVarsToInitialize
 * before localVariablesDefined, because the sequence numbers it assigns index the slot array. Call
 * getMethodEntryInstructions before getTempLocVar or returnLocVarToPool, because it creates the
 * temp slot pool and stores the transformer they use.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.template;

import com.fenvetra.asm.org.objectweb.asm.Label;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.asm.org.objectweb.asm.tree.AnnotationNode;
import com.fenvetra.asm.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.IInlineStateVar;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.ASMInstruction;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.ASMTryCatchBlock;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline.InstructionList;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.SymbolTable;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class TemplateClass {

    /**
     * These names are compared with class names decoded from annotation descriptors, so they must
     * be the binary names the nested enum and the annotation have at runtime.
     */
    private final static String METHOD_TYPE_NAME = TemplateMethod.MethodType.class.getName();
    private final static String TEMPLATE_NAME = TemplateMethodDef.class.getName();
    /**
     * One shared empty table is passed to every InstructionList built here.
     */
    private final static SymbolTable EMPTY_SYMBOL_TABLE = new SymbolTable();
    final static String ORIGINAL_ARGUMENTS_VAR_NAME = "originalArgs";
    final static String THIS_VAR_NAME = "this";
    final static String RETURN_VALUE_VAR_NAME = "returnValue";
    final static String THROWN_OBJECT_VAR_NAME = "thrownObject";
    /**
     * Used as a regex with String.matches, which must match the whole name, so "arg0" to "arg9"
     * match but "arg10" does not.
     */
    final static String ORIGINAL_SPECIFIC_ARGUMENT_VAR_NAME_PATTERN = "arg[0-9]";
    final static String RETURN_VALUE_PRIMITIVE_NAME = "returnValuePrimitive";

    /**
     * Every entry is applied as a regex; the plain names match only themselves, and only the arg
     * pattern matches several names.
     */
    private final static String[] VAR_NAMES_TO_IGNORE = new String[] {
        ORIGINAL_ARGUMENTS_VAR_NAME,
        THIS_VAR_NAME,
        RETURN_VALUE_VAR_NAME,
        THROWN_OBJECT_VAR_NAME,
        ORIGINAL_SPECIFIC_ARGUMENT_VAR_NAME_PATTERN,
        RETURN_VALUE_PRIMITIVE_NAME
    };

    private ClassNode cn;
    private final String className;
    /**
     * Indexed by MethodType ordinal; a null slot means the class defines no template of that type.
     */
    private TemplateMethod[] templateMethods;
    private Map<String, GlobalLocalVariable> mapOfGlobalLocals;
    private int hashValue;
    /**
     * Source of the template methods that copyMethodsFrom clones; it stays null in instances built
     * from a class node or a bare name.
     */
    private TemplateClass copiedFromTemplateClass;
    private List<ASMTryCatchBlock> listOfNormalTryCatches;
    private List<ASMTryCatchBlock> listOfFinallyTryCatches;
    /**
     * Free local slot numbers handed back by returnLocVarToPool and reused by getTempLocVar;
     * recreated on each getMethodEntryInstructions call.
     */
    private Set<Integer> tempLocVarPool;
    private IInlineInterceptorTransformerFromTemplate interceptorTransformer;


    //This is used to create the 'search' instance that is used in the cache get() call.
    //We just create it wiht the className since that is all that is needed for the hashCode() and equals() methods, but we don't really want to go all
    //out and load all the template methods, etc.
    TemplateClass(String className) {
        this.className = className;

        setHashCode();
    }

    //This constructor builds a TemplateClass from the class node: it collects the template methods and the global locals
    // defined in the class, which are only used as templates.
    TemplateClass(ClassNode cn) {
        this.cn = cn;
        // Class node names use '/' separators, so "a/b/C" becomes "a.b.C"; this lets name-only
        // search keys with dotted names equal the cached instance.
        this.className = this.cn.name.replace('/', '.');

        setHashCode();

        createTemplateMethods();
        createGlobalLocals();
    }

    private void setHashCode() {
        hashValue = className.hashCode();
    }

    //Copy constructor: the class node is shared, the global locals are cloned, and the template methods
    // are copied later when the instructions are requested.
    private TemplateClass(TemplateClass copyFrom) {
        copiedFromTemplateClass = copyFrom;

        this.cn = copyFrom.cn;
        this.className = copyFrom.className;
        this.hashValue = copyFrom.hashValue;

        copyFieldsFrom(copyFrom);
    }

    public int hashCode() {
        return hashValue;
    }

    public boolean equals(Object o) {
        boolean bReturn = (this == o);

        if (!bReturn) {
            if (o instanceof TemplateClass) {
                TemplateClass other = (TemplateClass) o;
                // The hash comparison is a cheap early reject, since the hash comes from className
                // alone; equality therefore depends only on the class name.
                bReturn = ((this.hashValue == other.hashValue) && (this.className.equals(other.className)));
            }
        }

        return bReturn;
    }

    private void createTemplateMethods() {
        // Sized to the number of method types; once every slot is filled, the scan stops without
        // looking at later methods.
        templateMethods = new TemplateMethod[TemplateMethod.MethodType.values().length];
        Iterator<MethodNode> methodIter = cn.methods.iterator();
        MethodNode mn = null;
        int numTypesFound = 0;

        //Run through all of the methods defined in this class, looking for the template methods.  The first one of each type found
        //is used as a template.  All other versions of the template methods of those same types will be ignored.
        while (methodIter.hasNext()) {
            mn = methodIter.next();

            // Methods without visible annotations can't be templates and are skipped.
            if ((mn.visibleAnnotations != null) && (mn.visibleAnnotations.size() > 0)) {
                for (TemplateMethod.MethodType nextType: TemplateMethod.MethodType.values()) {
                    if (isMethodType(mn, nextType)) {
                        if (templateMethods[nextType.ordinal()] == null) {
                            templateMethods[nextType.ordinal()] = new TemplateMethod(mn, nextType, this);
                            numTypesFound++;
                            if (numTypesFound >= templateMethods.length) {
                                break;
                            }
                        }
                    }
                }

                if (numTypesFound >= templateMethods.length) {
                    break;
                }
            }
        }
    }

    private boolean isMethodType(MethodNode mn, TemplateMethod.MethodType testType) {
        boolean bReturn = false;
        List<AnnotationNode> listOfAnnotations = mn.visibleAnnotations;

        if (listOfAnnotations != null) {
            //Check each of the annotations defined on the method to determine if this is a TemplateMethod and what type
            //is is.  If the method has the TemplateMethodDef annotation on it, it is a candidate.
            // Then loop through the value pairs within the TemplateMethodDef annotation looking for the MethodType
            // to determine if it is the type being checked for.  If the MethodType info is not there, or does not match
            //the desired type, we continue searching the annotations on the method.
            for (AnnotationNode nextAnnotation: listOfAnnotations) {
                Type annotationType = Type.getType(nextAnnotation.desc);

                if (annotationType.getClassName().equals(TEMPLATE_NAME)) {
                    // In an ASM annotation node, names and values alternate in one list, and an
                    // array attribute appears as a List; only the first List found is examined
                    // before the loop breaks.
                    List<? extends Object> listOfValuePairs = nextAnnotation.values;
                    Iterator<? extends Object> iter = listOfValuePairs.iterator();

                    while (iter.hasNext()) {
                        if (iter.hasNext()) {
                            Object value = iter.next();

                            if (value instanceof List) {
                                List<String[]> typeValues = (List<String[]>) value;

                                for (String[] nextValuePair: typeValues) {
                                    if ((nextValuePair.length >= 2) && (!StringOperations.isEmpty(nextValuePair[0])) && (!StringOperations.isEmpty(nextValuePair[1]))) {
                                        Type valueType = Type.getType(nextValuePair[0]);
                                        if (valueType.getClassName().equals(METHOD_TYPE_NAME)) {
                                            // An enum constant in an annotation is stored as a
                                            // two-element array holding the enum descriptor and
                                            // then the constant name, so the name is compared with
                                            // testType.name().
                                            bReturn = nextValuePair[1].equals(testType.name());

                                            if (bReturn) {
                                                break;
                                            }
                                        }
                                    }
                                }

                                break;
                            }
                        }
                    }

                    if (bReturn) {
                        break;
                    }
                }
            }
        }

        return bReturn;
    }

    private void createGlobalLocals() {
        mapOfGlobalLocals = new HashMap<String, GlobalLocalVariable>();
        MethodNode nextMethod = null;

        Iterator<MethodNode> methodsIter = cn.methods.iterator();
        while (methodsIter.hasNext()) {
            nextMethod = methodsIter.next();
            //check that the method is static AND that it starts with 'get'
            if (((nextMethod.access & Opcodes.ACC_STATIC) > 0) && (nextMethod.name.startsWith("get"))) {
                String varName = getVarNameFromGetterSetterMethod(nextMethod.name);
                boolean ignoreVarName = false;

                for (String nextVarToIgnore: VAR_NAMES_TO_IGNORE) {
                    // The names used for method arguments, the return value and the thrown object
                    // are skipped: "arg3" is skipped, but "arg12" becomes a global local.
                    ignoreVarName = varName.matches(nextVarToIgnore);
                    if (ignoreVarName) {
                        break;
                    }
                }


                if (!ignoreVarName) {
                    Type varType = Type.getReturnType(nextMethod.desc);
                    GlobalLocalVariable var = new GlobalLocalVariable(varName, varType);
                    // Methods that map to the same name overwrite each other, so the last one in
                    // method order wins.
                    mapOfGlobalLocals.put(varName, var);
                }
            }
        }
    }

    static String getVarNameFromGetterSetterMethod(String methodName) {
        // Drops the first three characters and lowercases the next one, so "getReturnValue"
        // becomes "returnValue".
        String returnString = methodName.substring(3, methodName.length());
        returnString = returnString.substring(0, 1).toLowerCase() + returnString.substring (1);
        return returnString;
    }

    public TemplateClass clone() {
        // The copy shares the class node and clones the global locals; its template methods stay
        // unset until entry or exit instructions are requested.
        return new TemplateClass(this);
    }

    private void copyFieldsFrom(TemplateClass copyFrom) {
        mapOfGlobalLocals = new HashMap<String, GlobalLocalVariable>();

        for (Map.Entry<String, GlobalLocalVariable> nextVarMapEntry: copyFrom.mapOfGlobalLocals.entrySet()) {
            String nextVarName = nextVarMapEntry.getKey();
            // Each clone gets its own variable objects, so the sequence and slot numbers set
            // during one inlining never reach the cached original.
            GlobalLocalVariable copyVar = nextVarMapEntry.getValue().clone();
            mapOfGlobalLocals.put(nextVarName, copyVar);
        }
    }

    private void copyMethodsFrom(TemplateClass copyFrom) {
        // Each call replaces any earlier copies with fresh clones and points each clone back at
        // this instance rather than the cached original.
        templateMethods = new TemplateMethod[TemplateMethod.MethodType.values().length];
        for (int i=0; i < templateMethods.length; i++) {
            if (copyFrom.templateMethods[i] != null) {
                templateMethods[i] = copyFrom.templateMethods[i].clone();
                templateMethods[i].setTemplateClass(this);
            }
        }
    }


    IInlineStateVar[] getLocalVarsToInitialize(final IInlineInterceptorTransformerFromTemplate transformer) {
        // The order follows HashMap iteration; storing idx as each variable's sequence is what
        // lets localVariablesDefined match slots back to variables.
        IInlineStateVar[] returnTypes = new IInlineStateVar[mapOfGlobalLocals.size()];
        int idx = 0;

        for (GlobalLocalVariable nextVar: mapOfGlobalLocals.values()) {
            nextVar.setSequence(idx);

            final Type type = nextVar.getType();
            final String varName = nextVar.getVarName();

            returnTypes[idx++] = new IInlineStateVar() {
                public Type getType() {
                    return type;
                }

                public boolean initializationRequired() {
                    // Answered by the transformer each time it is asked, not when the array is
                    // built.
                    return transformer.needToPreInitializeGlobalLocal(varName);
                }

            };
        }

        return returnTypes;
    }


    void localVariablesDefined(int[] locVarIndexes) {
        for (GlobalLocalVariable nextVar: mapOfGlobalLocals.values()) {
            // Expects the array to be indexed by the sequences from getLocalVarsToInitialize: a
            // variable with sequence 2 gets the slot at locVarIndexes[2].
            nextVar.setAssignedLocVarNumber(locVarIndexes[nextVar.getSequence()]);
        }
    }

    InstructionList getMethodEntryInstructions(IInlineInterceptorTransformerFromTemplate inlineInterceptorTransformer) {
        //create a HashSet to hold values that should be returned to the pool of available locVars
        tempLocVarPool = new HashSet<Integer>();
        // Kept so getTempLocVar can ask this transformer's method transformer for a new local when
        // the pool has none to reuse.
        interceptorTransformer = inlineInterceptorTransformer;

        InstructionList il = null;
        // Relies on copiedFromTemplateClass, so this must run on an instance made by clone().
        copyMethodsFrom(copiedFromTemplateClass);
        TemplateMethod templateMethod = templateMethods[TemplateMethod.MethodType.methodEntry.ordinal()];

        if (templateMethod != null) {
            ASMInstruction[] instructions = templateMethod.getInstructions(inlineInterceptorTransformer);
            if (instructions != null) {
                il = new InstructionList(instructions, EMPTY_SYMBOL_TABLE, inlineInterceptorTransformer);
            }
        }

        return il;
    }

    InstructionList getMethodExitInstructions(IInlineInterceptorTransformerFromTemplate inlineInterceptorTransformer, int opcode) {
        InstructionList il = null;
        copyMethodsFrom(copiedFromTemplateClass);
        // ATHROW selects the exception exit template; any other opcode, such as a return, selects
        // the normal exit template.
        int methodIndex = (opcode == Opcodes.ATHROW ? TemplateMethod.MethodType.exceptionMethodExit.ordinal() : TemplateMethod.MethodType.normalMethodExit.ordinal());
        TemplateMethod templateMethod = templateMethods[methodIndex];

        if (templateMethod != null) {
            ASMInstruction[] instructions = templateMethod.getInstructions(inlineInterceptorTransformer, opcode);
            if (instructions != null) {
                il = new InstructionList(instructions, EMPTY_SYMBOL_TABLE, inlineInterceptorTransformer);
            }
        }

        return il;
    }

    /**
     * Normal and finally blocks are kept in separate lists, each created on first use, so the
     * getters return null when none were defined.
     */
    void defineNormalTryCatch(Label start, Label end, Label handler, String type) {
        if (listOfNormalTryCatches == null) {
            listOfNormalTryCatches = new ArrayList<ASMTryCatchBlock> ();
        }

        listOfNormalTryCatches.add(new ASMTryCatchBlock (start, end, handler, type));
    }

    void defineFinallyTryCatch(Label start, Label end, Label handler, String type) {
        if (listOfFinallyTryCatches == null) {
            listOfFinallyTryCatches = new ArrayList<ASMTryCatchBlock> ();
        }

        listOfFinallyTryCatches.add(new ASMTryCatchBlock (start, end, handler, type));
    }

    ASMTryCatchBlock[] getTryCatchBlocks(IInlineInterceptorTransformerFromTemplate inlineInterceptorTransformer) {
        ASMTryCatchBlock[] returnArray = null;
        if (listOfNormalTryCatches != null) {
            // Returns null rather than an empty array when no normal try/catch block was defined.
            returnArray = listOfNormalTryCatches.toArray(new ASMTryCatchBlock[listOfNormalTryCatches.size()]);
        }

        return returnArray;
    }

    ASMTryCatchBlock[] getFinallyTryCatchBlocks(IInlineInterceptorTransformerFromTemplate inlineInterceptorTransformer) {
        ASMTryCatchBlock[] returnArray = null;
        if (listOfFinallyTryCatches != null) {
            // Returns null rather than an empty array when no finally block was defined.
            returnArray = listOfFinallyTryCatches.toArray(new ASMTryCatchBlock[listOfFinallyTryCatches.size()]);
        }

        return returnArray;
    }

    String getClassName() {
        return className;
    }

    GlobalLocalVariable getGlobalLocal(String name) {
        return mapOfGlobalLocals.get(name);
    }

    /**
     * Reuses a freed slot when possible; a two-slot type such as long or double needs slots n and
     * n+1 both free, so a pool of {4, 5} gives 4 and removes both, while {4, 7} gives nothing.
     * Breaking right after removing keeps the iterator from advancing over the changed set.
     * Otherwise a new local is allocated, so tempLocVarPool and interceptorTransformer must
     * already be set.
     */
    int getTempLocVar(Type type) {
        int iReturnValue = -1;

        for (Integer nextLocVar: tempLocVarPool) {
            if (type.getSize() != 2) {
                iReturnValue = nextLocVar;
                tempLocVarPool.remove(nextLocVar);

                break;
            }
            else {
                Integer secondLocVar = nextLocVar.intValue() + 1;
                if (tempLocVarPool.contains(secondLocVar)) {
                    iReturnValue = nextLocVar;
                    tempLocVarPool.remove(nextLocVar);
                    tempLocVarPool.remove(secondLocVar);

                    break;
                }
            }
        }

        if (iReturnValue == -1) {
            iReturnValue = interceptorTransformer.getMethodTransformer().newLocal(type);
        }

        return iReturnValue;
    }

    void returnLocVarToPool(int locVarNum, Type type) {
        // A two-slot type also frees the slot after it, so a long at 4 returns both 4 and 5 to the
        // pool.
        tempLocVarPool.add(locVarNum);
        if (type.getSize() == 2) {
            tempLocVarPool.add(locVarNum + 1);
        }
    }


    public boolean shouldInjectTryCatch() {
        // True as soon as any template method asks for an injected try/catch; false when no
        // template methods are set, as on a clone before its methods are copied.
        boolean bReturn = false;

        if (templateMethods != null) {
            for (TemplateMethod method: templateMethods) {
                if (method != null) {
                    bReturn = method.shouldInjectTryCatch();

                    if (bReturn) {
                        break;
                    }
                }
            }
        }

        return bReturn;
    }

}
