package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.asm.org.objectweb.asm.tree.AbstractInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.FieldInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.InsnList;
import com.fenvetra.asm.org.objectweb.asm.tree.InsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.IntInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LabelNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LdcInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LineNumberNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LocalVariableNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.asm.org.objectweb.asm.tree.TypeInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.VarInsnNode;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.MidMethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;

/**
 * Transformer engine specifically used to perform the instrumentation at the
 * MidMethodInfo level. That is, the instructions are inserted at a particular
 * line, local variable, field access or method invocation.
 */
class MidMethodTransformer extends MethodNode implements
        SecondPassMethodTransformer {

    // Instrumentation configuration
    private MethodVisitor delegate;
    private ClassTransformer classTransformer;
    private boolean forceCompute;
    private boolean traceEnabledForMethod;

    // Mid method points to instrument, grouped by kind
    private List<MidMethodInfo> lineInfos = new LinkedList<MidMethodInfo>();
    private List<MidMethodInfo> localVarInfos = new LinkedList<MidMethodInfo>();
    private List<MidMethodInfo> methodInvokeInfos = new LinkedList<MidMethodInfo>();
    private List<MidMethodInfo> fieldInfos = new LinkedList<MidMethodInfo>();
    private boolean isStatic;
    private String className;
    private String classNameWithDotAsSeparator;
    private Type[] methodArgumentTypes;
    private Type returnType;
    private List<AnnotationInfo> annotations;

    private int paramArray = -1;
    private int startingLine = -1;
    private TransformationInfo[] transformationInfos;

    // Ways of managing state between the insn instrumentation events
    private HashSet<Integer> localVarsInRangeSet = new HashSet<Integer>();
    /**
     * Maps the index just before each injected block to the number of instructions in that block.
     * For example, 12 instructions injected before instruction 10 are stored as 9 -> 12.
     */
    private TreeMap<Integer, Integer> newInjectionVsOffsetAmount = new TreeMap<Integer, Integer>();
    private List<MidMethodInfo> delayedLineInfos = new LinkedList<MidMethodInfo>();

    /*
      * ASM types for objects, strings, method def
      */
    public final static Type OBJECT_TYPE = Type.getType(Object.class);
    public final static Type STRING_TYPE = Type.getType(String.class);
    public final static Type OBJECT_ARR_TYPE = Type.getType(Object[].class);

    /*
      * Method descriptor used to call the runtime method interceptor when a
      * mid method is encountered
      */
    private static final String MethodDesc_FastMethodInterceptorDelegatorSafeOnMethodMiddleNormal =
            Type.getMethodDescriptor(Type.VOID_TYPE,
                    new Type[]{Type.INT_TYPE, Type.INT_TYPE, Type.INT_TYPE,
                            OBJECT_TYPE, STRING_TYPE, STRING_TYPE, OBJECT_ARR_TYPE,
                            OBJECT_ARR_TYPE, Type.INT_TYPE});

    /*
     * Local variable lookups used for the construction of the instructions
     */
    private HashMap<Integer, List<LocalVariableNode>> indexvsLocalVarNode = new HashMap<Integer, List<LocalVariableNode>>();
    private HashMap<String, List<LocalVariableNode>> localVarNamevsNode = new HashMap<String, List<LocalVariableNode>>();
    private HashMap<LabelNode, List<Integer>> endLabels = new HashMap<LabelNode, List<Integer>>();

    private HashMap<MidMethodInfo, Integer> midMethodInfovsOccurences = new HashMap<MidMethodInfo, Integer>();
    private static final HashSet<Integer> LOAD_OPCODES = new HashSet<Integer>(
            Arrays.asList(new Integer[]{Opcodes.ILOAD, Opcodes.LLOAD,
                    Opcodes.DLOAD, Opcodes.FLOAD, Opcodes.ALOAD}));
    private static final HashSet<Integer> STORE_OPCODES = new HashSet<Integer>(
            Arrays.asList(new Integer[]{Opcodes.ISTORE, Opcodes.LSTORE,
                    Opcodes.DSTORE, Opcodes.FSTORE, Opcodes.ASTORE}));
    private static final HashSet<Integer> FIELD_STORE_OPCODES = new HashSet<Integer>(
            Arrays.asList(new Integer[]{Opcodes.PUTFIELD, Opcodes.PUTSTATIC}));
    private static final HashSet<Integer> FIELD_LOAD_OPCODES = new HashSet<Integer>(
            Arrays.asList(new Integer[]{Opcodes.GETFIELD, Opcodes.GETSTATIC}));
    private static final HashSet<Type> PRIMITIVE_TYPES = new HashSet<Type>(
            Arrays.asList(new Type[]{Type.BOOLEAN_TYPE, Type.BYTE_TYPE,
                    Type.SHORT_TYPE, Type.INT_TYPE, Type.LONG_TYPE,
                    Type.DOUBLE_TYPE, Type.FLOAT_TYPE, Type.CHAR_TYPE}));

    /**
     * Counts only real instructions, not labels, frames or line nodes, and includes injected ones.
     * While an instruction is being dispatched, it holds that instruction's index minus one,
     * because transform increments it after the dispatch.
     */
    private int currentInsnNum;
    private int firstInjectedInsn;
    private int currentLineNum;
    private int startInjectionCount;

    MidMethodTransformer(ClassTransformer classTransformer,
                         MethodVisitor methodVisitor,
                         int access,
                         String name,
                         String desc,
                         String[] exceptions,
                         String signature,
                         String className,
                         TransformationRuleEngine ruleEngine,
                         boolean forceCompute,
                         boolean traceEnabledForMethod) {
        super(Opcodes.ASM9, access, name, desc, signature, exceptions);
        this.forceCompute = forceCompute;
        this.traceEnabledForMethod = traceEnabledForMethod;

        isStatic = (access & Opcodes.ACC_STATIC) != 0;

        this.className = className;
        if (this.className != null) {
            classNameWithDotAsSeparator = this.className.replace('/', '.');
        }

        methodArgumentTypes = Type.getArgumentTypes(desc);
        returnType = Type.getReturnType(desc);
        annotations = new ArrayList<AnnotationInfo>();

        delegate = methodVisitor;
        this.classTransformer = classTransformer;
        currentLineNum = -1;
        firstInjectedInsn = -1;
        currentInsnNum = -1;
        // Mark the class transformer as modified
        classTransformer.setClassModified(true);
    }

    /*
      * This is the entry point of the instrumentation, and is performed once
      * the instruction list is finalized. The matching mid-points are grouped
      * by kind, then the instruction list is traversed once and each
      * instruction is matched against the list for its insn type.
      *
      * After this transformation modified instruction ranges are updated
      */
    public void visitEnd() {
        if (transformationInfos != null && transformationInfos.length > 0) {
            for (TransformationInfo transformationInfo : transformationInfos) {
                for (TransformationRule trule : transformationInfo
                        .getMatchingTransformationRules()) {
                    MidMethodInfo matchingMidMethodInfo = trule
                            .getMidMethodInfo();
                    if (matchingMidMethodInfo != null) {
                        // this is a sub class for line number mid point
                        if (matchingMidMethodInfo.getLineNumber() > -1) {
                            lineInfos.add(matchingMidMethodInfo);
                        } else if (matchingMidMethodInfo
                                .getLocalVarNameToMatch() != null) {
                            localVarInfos.add(matchingMidMethodInfo);
                        } else if (matchingMidMethodInfo
                                .getMethodInvokeToMatch() != null) {
                            methodInvokeInfos.add(matchingMidMethodInfo);
                        } else if (matchingMidMethodInfo.getFieldNameToMatch() != null) {
                            fieldInfos.add(matchingMidMethodInfo);
                        }
                    }
                }
            }
            // Grouping takes the first matching kind in this order: line, local variable, method
            // invocation, field. A rule with none of the four set is dropped here and never
            // injected.
            methodArgumentTypes = Type.getArgumentTypes(desc);

            if (localVariables == null) {
                BCTLoggerUtil.warn("Local variable information is not found! All local variable instrumentations"
                        + "will be ignored.");
            }
            // Builds three lookups from the debug table. A slot index can map to several
            // variables, because slots are reused across scopes. A name can map to several nodes,
            // because the same name can be declared in separate blocks.
            for (Iterator<LocalVariableNode> lvIt = localVariables
                    .iterator(); lvIt.hasNext(); ) {
                LocalVariableNode lvn = lvIt.next();

                if (!indexvsLocalVarNode.containsKey(lvn.index)) {
                    indexvsLocalVarNode
                            .put(lvn.index, new ArrayList<LocalVariableNode>());
                }

                if (!localVarNamevsNode.containsKey(lvn.name)) {
                    localVarNamevsNode
                            .put(lvn.name, new ArrayList<LocalVariableNode>());
                }

                indexvsLocalVarNode.get(lvn.index).add(lvn);
                localVarNamevsNode.get(lvn.name).add(lvn);

                if (!endLabels.containsKey(lvn.end)) {
                    endLabels.put(lvn.end, new LinkedList<Integer>());
                }

                // Records which slot indexes go out of scope at each end label, so processLabel
                // can drop them from the in-range set when the walk reaches that label.
                endLabels.get(lvn.end).add(Integer.valueOf(lvn.index));
            }
            // The lookups must be complete before the walk, because every check method reads them.
            transform();

            // Runs only after the walk, because the ranges come from the offsets recorded by
            // endInjection during the walk.
            updateModifiedMethods();
        }

        // Now that we are done with instrumentation for this method pass to the next visitor in the chain
        accept(delegate);
    }

    @Override
    public void setParamArrayIndex(int paramArrayIndex) {
        paramArray = paramArrayIndex;
    }

    @Override
    public void setTransformationInfo(TransformationInfo[] transformationInfos) {
        this.transformationInfos = transformationInfos;
    }

    /**
     * =========================
     * MID METHOD TRANSFORMATION
     * =========================
     */

    /*
     * Entry point to the transformation. This method returns nothing and directly
     * manipulates the given instruction list (i.e. modifies it).
     */
    private void transform() {
        // New nodes go in just before or just after the current node. They are not dispatched
        // again, because constructInsnListForInsert already adds their count to currentInsnNum.
        ListIterator li = instructions.iterator();
        LabelNode last = null;
        while (li.hasNext()) {
            AbstractInsnNode insn = (AbstractInsnNode) li.next();
            if (insn.getType() == AbstractInsnNode.LABEL
                    && insn instanceof LabelNode) {
                last = (LabelNode) insn;
                processLabel((LabelNode) insn);
            }
            // when we encounter a jump, inject any delayed line instrumentation
            // before it.  On a line number node the delayed instrumentation goes
            // before the last label, so the last label is remembered.
            else if (insn.getType() == AbstractInsnNode.JUMP_INSN) {
                // Code delayed from an "after line" point goes before a jump, so it still runs
                // before control leaves the line.
                checkAndTransformDelayedLine(insn);
            } else if (insn.getType() == AbstractInsnNode.LINE
                    && insn instanceof LineNumberNode) {
                // On a new line, the delayed code goes before the label that opens this line. That
                // places it at the end of the previous line, ahead of any jump target on the new
                // line. If no label has been seen yet, last is null and the pending points are
                // dropped.
                checkAndTransformDelayedLine(last);
                checkAndTransformLine((LineNumberNode) insn);
            } else if (insn.getType() == AbstractInsnNode.VAR_INSN
                    && insn instanceof VarInsnNode) {
                checkAndTransformLocalVar((VarInsnNode) insn);
            } else if (insn.getType() == AbstractInsnNode.METHOD_INSN
                    && insn instanceof MethodInsnNode) {
                checkAndTransformMethodInvoke((MethodInsnNode) insn);
            } else if (insn.getType() == AbstractInsnNode.FIELD_INSN
                    && insn instanceof FieldInsnNode) {
                checkAndTransformFieldInsn((FieldInsnNode) insn);
            }
            // Labels, frames and line nodes take no index, which keeps the count in line with the
            // instruction ranges reported to the class transformer.
            if ((insn.getType() != AbstractInsnNode.FRAME)
                    && (insn.getType() != AbstractInsnNode.LABEL)
                    && (insn.getType() != AbstractInsnNode.LINE)) {
                currentInsnNum++;
            }
        }
    }

    private void updateModifiedMethods() {
        // Existing ranges are adjusted for the new offsets before the new ranges are added.
        classTransformer.refreshRangeInjected(name, desc,
                newInjectionVsOffsetAmount);

        // Each stored block is reported as an inclusive range. The entry 9 -> 12 becomes
        // instructions 10 through 21.
        for (int newInjectIndex : newInjectionVsOffsetAmount.keySet()) {
            classTransformer.setInsnRangeInjected(name, desc,
                    newInjectIndex + 1, newInjectIndex
                            + newInjectionVsOffsetAmount.get(newInjectIndex));
        }
    }

    /*
     * Constructs the instruction list used a mid method point.
     *
     * @param minfo MidMethodInfo containing the information regarding where the instruction
     * will be inserted, and what local variables or values should be captured in the
     * method to be invoked.
     *
     * @return the InsnList which includes these instructions
     */
    private InsnList constructInsnListForInsert(MidMethodInfo minfo) {
        if (traceEnabledForMethod) {
            if (minfo.getLineNumber() != -1) {
                BCTLoggerUtil.println(String.format("          Applying MidMethodInfo at %s line %d collecting %s", minfo.isAbsLineNum() ? "absolute"
                        : "relative", minfo.getLineNumber(), Arrays.toString(minfo.getLocalVarNamesToCollect())));
            } else if (minfo.getLocalVarNameToMatch() != null) {
                BCTLoggerUtil.println(String.format("          Applying MidMethodInfo at local var %s %s %d times collecting %s",
                        minfo.getLocalVarNameToMatch(),
                        minfo.isRead() ? "read" : "write", minfo.getOccurrences(),
                        Arrays.toString(minfo.getLocalVarNamesToCollect())));
            } else if (minfo.getMethodInvokeToMatch() != null) {
                BCTLoggerUtil.println(String.format("          Applying MidMethodInfo at method invoke %s %d times collecting %s",
                        minfo.getMethodInvokeToMatch(), minfo.getOccurrences(),
                        Arrays.toString(minfo.getLocalVarNamesToCollect())));

            }
        }

        if (minfo.getMidMethodId() == -1) {
            BCTLoggerUtil.warn("           MidMethodInfo is -1! This instrumentation point is ignored");
            return new InsnList();
        }

        InsnList il = new InsnList();

        /* Add instructions for call
         *
         * calling sequence:
         *   FastMethodInterceptorDelegatorBoot.safeOnMethodMiddle(
         *   int fastInterceptorId, int transformationId, int midMethodId,
         *   Object invokedObject, String class, String method,
         *   Object[] params, Object[] localVars, int lineNo)
         */
        // push fast interceptor id
        il.add(translateIntInsn(minfo.getFastInterceptorId()));
        // push transformation id
        il.add(translateIntInsn(minfo.getTransformationId()));
        // push mid method id
        il.add(translateIntInsn(minfo.getMidMethodId()));
        // push object where the method is invoked. If the method is static use null
        if (!isStatic) {
            il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        } else {
            il.add(new InsnNode(Opcodes.ACONST_NULL));
        }

        // push class name
        il.add(new LdcInsnNode(classNameWithDotAsSeparator));
        // push method name
        il.add(new LdcInsnNode(name));

        // push parameter and local variable array
        il.add(captureParamsArray());
        il.add(captureLocalVarsArray(minfo));

        // This is the most recent line number seen in the walk, or -1 before the first line node.
        il.add(translateIntInsn(currentLineNum));

        // call this
        il.add(new MethodInsnNode(Opcodes.INVOKESTATIC, Type
                .getInternalName(FastMethodInterceptorDelegatorBoot.class),
                "safeOnMethodMiddle",
                MethodDesc_FastMethodInterceptorDelegatorSafeOnMethodMiddleNormal, false));

        // Advances the counter by the injected size so later indexes stay correct. The -1 id
        // returns early above, which leaves the counter unchanged, so endInjection records nothing
        // for it.
        currentInsnNum += il.size();
        return il;
    }

    private void processLabel(LabelNode label) {
        if (endLabels.containsKey(label)) {
            localVarsInRangeSet.removeAll(endLabels.get(label));
        }
    }

    private void checkAndTransformDelayedLine(AbstractInsnNode insn) {
        if (delayedLineInfos.size() > 0) {
            // variables ending at this label are still in range before it
            if (insn instanceof LabelNode && endLabels.containsKey(insn)) {
                localVarsInRangeSet.addAll(endLabels.get(insn));
            }
            // insert before the given node (if there is one)
            if (insn != null) {
                startInjection();
                InsnList insertInsns = new InsnList();
                for (MidMethodInfo minfo : delayedLineInfos) {
                    insertInsns.add(constructInsnListForInsert(minfo));
                }
                instructions.insertBefore(insn, insertInsns);
                endInjection();
            }
            delayedLineInfos.clear();
            if (insn instanceof LabelNode && endLabels.containsKey(insn)) {
                localVarsInRangeSet.removeAll(endLabels.get(insn));
            }
        }
    }

    /*
     * Searches the method list of transformation instructions for the given line.  If
     * a match is found, we then construct the insn list for that mid method point and insert
     * the list of instructions immediately after the given line number node
     *
     * @param insn the whose line will be checked against a list of line transformation rule list
     */
    private void checkAndTransformLine(LineNumberNode insn) {
        // relativize the line number if necessary
        int line = insn.line;
        // The first line node in the method fixes the base for relative line numbers.
        if (startingLine == -1) {
            startingLine = line;
        }

        currentLineNum = line;
        for (MidMethodInfo minfo : lineInfos) {
            if (!minfo.isAbsLineNum()) {
                // Relative numbering makes the method's first line 1. For example, with
                // startingLine 40, source line 42 becomes 3.
                line = line - (startingLine - 1);
            }
            if (line == minfo.getLineNumber()) {
                if (minfo.isBefore()) {
                    startInjection();
                    // insert puts the code right after the line node, so it runs before the first
                    // instruction of the line.
                    instructions.insert(insn, constructInsnListForInsert(minfo));
                    endInjection();
                } else {
                    // add it to the list, and instrument it at the next line
                    // number node or jump.  This way the 'next' line is what is
                    // treated as having been executed
                    delayedLineInfos.add(minfo);
                }
            }
            // The relative adjustment changes line, so it is reset for the next point.
            line = currentLineNum;
        }
    }

    /*
     * Searches the method list of transformation instructions for the given the opcode value.  If
     * a match is found, we then construct the insp list for that mid method point and insert
     * the list of instructions immediately before or after the given operation.
     *
     * @param insn the actual instruction node whose opcode information will be compared
     */
    private void checkAndTransformLocalVar(VarInsnNode insn) {
        if (STORE_OPCODES.contains(insn.getOpcode())) {
            // A store brings its slot into range from this point on, even if no debug entry names
            // it.
            localVarsInRangeSet.add(insn.var);
        }
        if (indexvsLocalVarNode.containsKey(insn.var)) {
            for (MidMethodInfo minfo : localVarInfos) {
                for (LocalVariableNode lvn : indexvsLocalVarNode
                        .get(insn.var)) {
                    // ignore store if it is a read mid point, ignore load if it is
                    // not a read mid point
                    if (minfo.getLocalVarNameToMatch().equals(lvn.name)
                            && !(minfo.isRead() && STORE_OPCODES.contains(insn
                            .getOpcode())
                            || !minfo.isRead() && LOAD_OPCODES.contains(insn
                            .getOpcode()))) {
                        // take the occurrences of it into account
                        if (!shouldInstrumentBasedOnOccurrences(minfo)) {
                            // Reaching here is a non-matching occurrence. It ends the scan of the
                            // other variable nodes in this slot for this point, so a single
                            // instruction is counted at most once per point.
                            break;
                        }

                        if (minfo.isBefore()) {
                            startInjection();
                            // in this case before actually means before the load not store
                            // to make it easier to get consistent values
                            if (STORE_OPCODES.contains(insn.getOpcode())) {
                                // For code inserted before a store, the slot is taken out of range
                                // during the capture, because at that point it still holds its old
                                // value or nothing at all. It is put back once the code is built.
                                localVarsInRangeSet.remove(insn.var);
                            }
                            instructions.insertBefore(insn,
                                    constructInsnListForInsert(minfo));
                            if (STORE_OPCODES.contains(insn.getOpcode())) {
                                localVarsInRangeSet.add(insn.var);
                            }
                            endInjection();
                            break;
                        } else {
                            // Code placed after the target makes the target itself part of the
                            // counted history, so the bump and decrement keep the recorded range
                            // starting just past it.
                            startInjectionAfter();
                            instructions.insert(insn,
                                    constructInsnListForInsert(minfo));
                            endInjectionAfter();
                            break;
                        }
                    }
                }
            }
        }
    }

    /*
     * Searches the method list of transformation instructions for the given the field instructions.  If
     * a match is found, we then construct the insp list for that mid method point and insert
     * the list of instructions immediately before or after the given field operation.
     *
     * @param insn the actual instruction node whose opcode information will be compared
     */
    private void checkAndTransformFieldInsn(FieldInsnNode insn) {
        for (MidMethodInfo minfo : fieldInfos) {
            // A read point matches GETFIELD or GETSTATIC, and a write point matches PUTFIELD or
            // PUTSTATIC. Only the field name is compared, not the owner class.
            if (minfo.getFieldNameToMatch().equals(insn.name)
                    && (minfo.isRead() && FIELD_LOAD_OPCODES.contains(insn
                    .getOpcode()) || !minfo.isRead()
                    && FIELD_STORE_OPCODES.contains(insn.getOpcode()))) {
                if (!shouldInstrumentBasedOnOccurrences(minfo)) {
                    continue;
                }
                if (minfo.isBefore()) {
                    startInjection();
                    instructions.insertBefore(insn,
                            constructInsnListForInsert(minfo));
                    endInjection();
                } else {
                    startInjectionAfter();
                    instructions.insert(insn,
                            constructInsnListForInsert(minfo));
                    endInjectionAfter();
                }
            }
        }
    }

    /*
     * Searches the method list of transformation instructions for the given method invoke instruction.  If
     * a match is found, we then construct the insp list for that mid method point and insert
     * the list of instructions immediately before or after the given method invocation.
     *
     * @param insn the actual instruction node whose method invoke information will be compared
     */
    private void checkAndTransformMethodInvoke(MethodInsnNode insn) {
        for (MidMethodInfo minfo : methodInvokeInfos) {
            // Only the invoked method's name is compared, not its owner or descriptor, so
            // overloads and methods of other classes with the same name all count as occurrences.
            if (minfo.getMethodInvokeToMatch().equals(insn.name)) {
                if (!shouldInstrumentBasedOnOccurrences(minfo)) {
                    continue;
                }
                if (minfo.isBefore()) {
                    startInjection();
                    instructions.insertBefore(insn,
                            constructInsnListForInsert(minfo));
                    endInjection();
                } else {
                    startInjectionAfter();
                    instructions.insert(insn,
                            constructInsnListForInsert(minfo));
                    endInjectionAfter();
                }
            }
        }
    }

    /**
     * Counts every match of a point and fires only on exactly the configured occurrence. For
     * example, with occurrences 2, only the second match is instrumented. The count keeps growing
     * afterwards, so each point fires at most once. A configured value of 0 or less never fires.
     */
    private boolean shouldInstrumentBasedOnOccurrences(MidMethodInfo minfo) {
        Integer occ = midMethodInfovsOccurences.get(minfo);
        occ = (occ == null) ? 0 : occ.intValue();
        midMethodInfovsOccurences.put(minfo, ++occ);
        return occ.intValue() == minfo.getOccurrences();
    }

    /*
     * This constructs the object array of local variables at the current instruction pointer.
     *
     * @param minfo MidMethodInfo which contains the local variable collection rules for this transformation point
     *
     * @return InsnList is returned, which includes a list of all the array object element assignments
     */
    private InsnList captureLocalVarsArray(MidMethodInfo minfo) {

        InsnList il = new InsnList();
        // Array positions follow the order of names to collect. A name with no debug entry takes
        // no position at all, so the positions shift for the names after it.
        List<String> localVarsToCollectList = Arrays.asList(minfo
                .getLocalVarNamesToCollect());
        int pos = 0;

        // localVarNamevsNode has every local variable, localVarsInRange has 
        // local variables within range

        for (Iterator<String> l = localVarsToCollectList.iterator(); l
                .hasNext(); ) {
            String varName = l.next();

            if (localVarNamevsNode.containsKey(varName)) {
                boolean foundVarWithinRange = false;

                for (Iterator<LocalVariableNode> lv = localVarNamevsNode
                        .get(varName).iterator(); lv.hasNext(); ) {
                    LocalVariableNode vnode = lv.next();
                    // The first in-range node with this name wins. Slot membership is checked by
                    // index only, and the desc of that node decides the load opcode.
                    if (localVarWithinRange(vnode)) {
                        Type vnodeType = Type.getType(vnode.desc);
                        // Each element repeats the same pattern: duplicate the array ref, push the
                        // index, push the value, then AASTORE, which leaves the array on the stack
                        // for the next element.
                        il.add(new InsnNode(Opcodes.DUP));
                        il.add(translateIntInsn(pos));
                        if (!PRIMITIVE_TYPES.contains(vnodeType)) {
                            il.add(new VarInsnNode(Opcodes.ALOAD, vnode.index));
                        } else {
                            if (vnodeType.equals(Type.INT_TYPE)
                                    || vnodeType.equals(Type.BOOLEAN_TYPE)
                                    || vnodeType.equals(Type.SHORT_TYPE)
                                    || vnodeType.equals(Type.BYTE_TYPE)
                                    || vnodeType.equals(Type.CHAR_TYPE)) {
                                il.add(new VarInsnNode(Opcodes.ILOAD,
                                        vnode.index));
                            } else if (vnodeType.equals(Type.LONG_TYPE)) {
                                il.add(new VarInsnNode(Opcodes.LLOAD,
                                        vnode.index));
                            } else if (vnodeType.equals(Type.FLOAT_TYPE)) {
                                il.add(new VarInsnNode(Opcodes.FLOAD,
                                        vnode.index));
                            } else if (vnodeType.equals(Type.DOUBLE_TYPE)) {
                                il.add(new VarInsnNode(Opcodes.DLOAD,
                                        vnode.index));
                            }
                            // Primitive values are boxed because the array is Object[]. The null
                            // check guards any type not covered by callValueOf.
                            AbstractInsnNode callValueOf = callValueOf(vnodeType);
                            if (callValueOf == null) {
                                throw new RuntimeException(
                                        "An unrecognized primitive encountered while calling valueOf");
                            }
                            il.add(callValueOf);
                        }
                        il.add(new InsnNode(Opcodes.AASTORE));
                        foundVarWithinRange = true;
                        break;
                    }
                }
                // A variable that is known by name but not live here still takes its position and
                // gets null, so positions stay stable across calls.
                if (!foundVarWithinRange) {
                    il.add(new InsnNode(Opcodes.DUP));
                    il.add(translateIntInsn(pos));
                    il.add(new InsnNode(Opcodes.ACONST_NULL));
                    il.add(new InsnNode(Opcodes.AASTORE));
                }
                pos++;
            }
        }
        // The array is created last in code but placed first. Each insert goes to the head of the
        // list, so the size push ends up before ANEWARRAY. For example, 2 captured names give:
        // push 2, ANEWARRAY, then the element stores. With nothing captured, null is passed
        // instead of an empty array.
        if (pos > 0) {
            il.insert(new TypeInsnNode(Opcodes.ANEWARRAY, Type
                    .getInternalName(Object.class)));
            il.insert(translateIntInsn(pos));
        } else {
            il.insert(new InsnNode(Opcodes.ACONST_NULL));
        }

        return il;
    }

    /*
     * The final step is to construct the object array of parameters at the current insn ptr.
     *
     * @return InsnList is returned, which includes a list of all the array object element assignments
     */
    private InsnList captureParamsArray() {

        InsnList il = new InsnList();

        // When a parameter array already sits in a local, that array is reused instead of building
        // a new one.
        if (paramArray > -1) {
            il.add(new VarInsnNode(Opcodes.ALOAD, paramArray));
            return il;
        }

        // If the paramArray is not set above, then construct the object array of parameters
        //
        il.add(translateIntInsn(methodArgumentTypes.length));

        il.add(new TypeInsnNode(Opcodes.ANEWARRAY, Type
                .getInternalName(Object.class)));
        // Slot 0 holds this in instance methods, so parameters start at slot 1 there.
        int varPos = isStatic ? 0 : 1;
        for (int i = 0; i < methodArgumentTypes.length; i++) {
            il.add(new InsnNode(Opcodes.DUP));
            il.add(translateIntInsn(i));

            if (methodArgumentTypes[i].equals(Type.INT_TYPE)) {
                il.add(new VarInsnNode(Opcodes.ILOAD, varPos));
                varPos++;
                AbstractInsnNode callValueOf = callValueOf(methodArgumentTypes[i]);
                il.add(callValueOf);
            } else if (methodArgumentTypes[i].equals(Type.LONG_TYPE)) {
                il.add(new VarInsnNode(Opcodes.LLOAD, varPos));
                // long and double take two local slots, so the next parameter starts two slots
                // further on.
                varPos += 2;
                AbstractInsnNode callValueOf = callValueOf(methodArgumentTypes[i]);
                il.add(callValueOf);
            } else if (methodArgumentTypes[i].equals(Type.FLOAT_TYPE)) {
                il.add(new VarInsnNode(Opcodes.FLOAD, varPos));
                varPos++;
                AbstractInsnNode callValueOf = callValueOf(methodArgumentTypes[i]);
                il.add(callValueOf);
            } else if (methodArgumentTypes[i].equals(Type.DOUBLE_TYPE)) {
                il.add(new VarInsnNode(Opcodes.DLOAD, varPos));
                varPos += 2;
                AbstractInsnNode callValueOf = callValueOf(methodArgumentTypes[i]);
                il.add(callValueOf);
            } else if (methodArgumentTypes[i].equals(Type.BOOLEAN_TYPE)) {
                il.add(new VarInsnNode(Opcodes.ILOAD, varPos));
                varPos++;
                AbstractInsnNode callValueOf = callValueOf(methodArgumentTypes[i]);
                il.add(callValueOf);
            } else if (methodArgumentTypes[i].equals(Type.BYTE_TYPE)) {
                il.add(new VarInsnNode(Opcodes.ILOAD, varPos));
                varPos++;
                AbstractInsnNode callValueOf = callValueOf(methodArgumentTypes[i]);
                il.add(callValueOf);
            } else if (methodArgumentTypes[i].equals(Type.CHAR_TYPE)) {
                il.add(new VarInsnNode(Opcodes.ILOAD, varPos));
                varPos++;
                AbstractInsnNode callValueOf = callValueOf(methodArgumentTypes[i]);
                il.add(callValueOf);
            } else if (methodArgumentTypes[i].equals(Type.SHORT_TYPE)) {
                il.add(new VarInsnNode(Opcodes.ILOAD, varPos));
                varPos++;
                AbstractInsnNode callValueOf = callValueOf(methodArgumentTypes[i]);
                il.add(callValueOf);
            } else {
                // All reference types, including arrays, are stored unboxed.
                il.add(new VarInsnNode(Opcodes.ALOAD, varPos));
                varPos++;
            }
            il.add(new InsnNode(Opcodes.AASTORE));
        }
        return il;
    }

    /*
     * Helper function used to generate ASM instructions for inlines integers
     */
    private AbstractInsnNode translateIntInsn(int i) {
        switch (i) {
            case -1:
                return new InsnNode(Opcodes.ICONST_M1);
            case 0:
                return new InsnNode(Opcodes.ICONST_0);
            case 1:
                return new InsnNode(Opcodes.ICONST_1);
            case 2:
                return new InsnNode(Opcodes.ICONST_2);
            case 3:
                return new InsnNode(Opcodes.ICONST_3);
            case 4:
                return new InsnNode(Opcodes.ICONST_4);
            case 5:
                return new InsnNode(Opcodes.ICONST_5);
        }

        // Small values use the shortest encoding: BIPUSH for byte range, SIPUSH for short range,
        // and LDC for anything larger.
        if (i >= Byte.MIN_VALUE && i < Byte.MAX_VALUE) {
            // 8-bit
            return new IntInsnNode(Opcodes.BIPUSH, i);
        }

        if (i >= Short.MIN_VALUE && i < Short.MAX_VALUE) {
            // 16-bit
            return new IntInsnNode(Opcodes.SIPUSH, i);
        }

        return new LdcInsnNode(i);
    }

    /**
     * Returns null for any type that is not primitive. Both callers guard against that or pass
     * only primitive types.
     */
    private AbstractInsnNode callValueOf(Type type) {
        if (type.equals(Type.BYTE_TYPE)) {
            return new MethodInsnNode(Opcodes.INVOKESTATIC, Type
                    .getInternalName(Byte.class), "valueOf", Type
                    .getMethodDescriptor(Type.getType(Byte.class),
                            new Type[]{Type.BYTE_TYPE}), false);
        } else if (type.equals(Type.SHORT_TYPE)) {
            return new MethodInsnNode(Opcodes.INVOKESTATIC, Type
                    .getInternalName(Short.class), "valueOf", Type
                    .getMethodDescriptor(Type.getType(Short.class),
                            new Type[]{Type.SHORT_TYPE}), false);
        } else if (type.equals(Type.CHAR_TYPE)) {
            return new MethodInsnNode(Opcodes.INVOKESTATIC, Type
                    .getInternalName(Character.class), "valueOf", Type
                    .getMethodDescriptor(Type.getType(Character.class),
                            new Type[]{Type.CHAR_TYPE}), false);
        } else if (type.equals(Type.BOOLEAN_TYPE)) {
            return new MethodInsnNode(Opcodes.INVOKESTATIC, Type
                    .getInternalName(Boolean.class), "valueOf", Type
                    .getMethodDescriptor(Type.getType(Boolean.class),
                            new Type[]{Type.BOOLEAN_TYPE}), false);
        } else if (type.equals(Type.INT_TYPE)) {
            return new MethodInsnNode(Opcodes.INVOKESTATIC, Type
                    .getInternalName(Integer.class), "valueOf", Type
                    .getMethodDescriptor(Type.getType(Integer.class),
                            new Type[]{Type.INT_TYPE}), false);
        } else if (type.equals(Type.LONG_TYPE)) {
            return new MethodInsnNode(Opcodes.INVOKESTATIC, Type
                    .getInternalName(Long.class), "valueOf", Type
                    .getMethodDescriptor(Type.getType(Long.class),
                            new Type[]{Type.LONG_TYPE}), false);
        } else if (type.equals(Type.FLOAT_TYPE)) {
            return new MethodInsnNode(Opcodes.INVOKESTATIC, Type
                    .getInternalName(Float.class), "valueOf", Type
                    .getMethodDescriptor(Type.getType(Float.class),
                            new Type[]{Type.FLOAT_TYPE}), false);
        } else if (type.equals(Type.DOUBLE_TYPE)) {
            return new MethodInsnNode(Opcodes.INVOKESTATIC, Type
                    .getInternalName(Double.class), "valueOf", Type
                    .getMethodDescriptor(Type.getType(Double.class),
                            new Type[]{Type.DOUBLE_TYPE}), false);
        }

        return null;
    }

    /**
     * Nested calls are counted so that only the outermost injection sets the start index. The
     * first injected instruction takes the index after the current counter.
     */
    private void startInjection() {
        if (startInjectionCount++ == 0) {
            firstInjectedInsn = currentInsnNum + 1;
        }
    }

    private void endInjection() {
        if (--startInjectionCount == 0) {
            // handle the field being out of sync 
            // we do not want to do this if the index is not valid
            if (firstInjectedInsn >= 0 && (firstInjectedInsn <= currentInsnNum)) {
                // Stored as the index before the block, mapped to the block length. For example,
                // if the start was 10 and the counter is now 21, this stores 9 -> 12.
                newInjectionVsOffsetAmount.put(firstInjectedInsn - 1,
                        currentInsnNum - firstInjectedInsn + 1);
            }
            firstInjectedInsn = -1;
        } else if (startInjectionCount < 0) {
            // unbalanced end, just reset the fields
            startInjectionCount = 0;
            firstInjectedInsn = -1;
        }
    }

    // handles the case where the first instruction of the injection is the
    // instruction we are injecting after
    private void startInjectionAfter() {
        // Counts the target instruction first, so the injected block starts after it.
        currentInsnNum++;
        startInjection();
    }

    // handles the case where the first instruction of the injection is the
    // instruction we are injecting after
    private void endInjectionAfter() {
        endInjection();
        // Undoes the bump above, because transform will still count the target instruction itself.
        currentInsnNum--;
    }

    // ensures a local variable is within range
    private boolean localVarWithinRange(LocalVariableNode vnode) {
        // A slot is in range from its last store seen in the walk until the end label of one of
        // its debug entries.
        return localVarsInRangeSet.contains(vnode.index);
    }

}
