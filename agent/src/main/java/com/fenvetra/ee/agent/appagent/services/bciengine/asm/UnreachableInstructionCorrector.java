/*
 * Strips ATHROW and NOP instructions that control flow cannot reach from selected methods of a
 * class. It re-serializes the class only if something was removed. correctClass parses the bytes
 * into a tree, and correctMethods picks the methods whose name and descriptor appear in the
 * supplied set. correctMethod scans each of them in two passes: a forward walk that gathers
 * reachable labels, then a sweep that drops the instructions none of whose preceding labels turned
 * out to be reachable.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.ClassReader;
import com.fenvetra.asm.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm.org.objectweb.asm.Label;
import com.fenvetra.asm.org.objectweb.asm.tree.AbstractInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm.org.objectweb.asm.tree.InsnList;
import com.fenvetra.asm.org.objectweb.asm.tree.InsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.JumpInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LabelNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LookupSwitchInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.asm.org.objectweb.asm.tree.TableSwitchInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.TryCatchBlockNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

class UnreachableInstructionCorrector {
    private final byte[] originalClassBytes;
    private final Set<MethodContainingUnreachableInstructions> setOfUnreachableInsnsMethods;
    private final ClassLoader classLoader;
    /**
     * Never placed in any method; at the start of each scan it sits in both currentLabels and
     * reachableLabels, so code falling through from the method entry counts as reachable until the
     * first instruction after which fall-through ends.
     */
    private static final Label DUMMY_LABEL = new Label();

    UnreachableInstructionCorrector(byte[] originalClassBytes, Set<MethodContainingUnreachableInstructions> setOfUnreachableInsnsMethods, ClassLoader classLoader) {
        this.originalClassBytes = originalClassBytes;
        this.setOfUnreachableInsnsMethods = setOfUnreachableInsnsMethods;
        this.classLoader = classLoader;
    }

    byte[] correctClass() {
        byte[] returnClassBytes = originalClassBytes;
        // The tree is built at API level 0x90000, and reader flags 0 read everything, including
        // debug info, so the rewritten class keeps all of it apart from the removed instructions.
        ClassNode classNode = new ClassNode(0x90000);
        ClassReader classReader = new ClassReader(originalClassBytes);
        classReader.accept(classNode, 0);
        if (this.correctMethods(classNode)) {
            // Flags 3 are COMPUTE_MAXS plus COMPUTE_FRAMES. Removing instructions invalidates the
            // old stack map frames, so they are rebuilt, with common super classes resolved through
            // the class's own loader. If no method changed, the original bytes are returned untouched.
            ClassWriter classWriter = new BCIEngineClassWriter(null, 3, classLoader, classNode.name, originalClassBytes, true);
            classNode.accept(classWriter);
            returnClassBytes = classWriter.toByteArray();
        }
        return returnClassBytes;
    }

    private boolean correctMethods(ClassNode classNode) {
        boolean bReturn = false;
        if (classNode.methods != null) {
            for (MethodNode methodNode : classNode.methods) {
                // Each method is looked up through a fresh key built from its name and descriptor.
                MethodContainingUnreachableInstructions testMethodContainingUnreachableInstructions = new MethodContainingUnreachableInstructions(methodNode.name, methodNode.desc);
                // correctMethod runs only for listed methods; once any of them reports a change,
                // bReturn stays true for the rest of the loop.
                if (!this.setOfUnreachableInsnsMethods.contains(testMethodContainingUnreachableInstructions) || !this.correctMethod(methodNode)) continue;
                bReturn = true;
            }
        }
        return bReturn;
    }

    // Removes ATHROW/NOP instructions that no reachable label leads to.
    private boolean correctMethod(MethodNode methodNode) {
        boolean bReturn = false;
        InsnList instructions = methodNode.instructions;
        if (instructions != null) {
            // currentLabels holds every label passed since the last instruction that ends
            // fall-through; an empty list means no label lies between that instruction and here,
            // so nothing can enter this point.
            List<Label> currentLabels = new ArrayList<Label>();
            currentLabels.add(DUMMY_LABEL);
            HashSet<Label> reachableLabels = new HashSet<Label>();
            reachableLabels.add(DUMMY_LABEL);
            HashMap<InsnNode, List<Label>> mapOflabelsPreceedingATHROWs = new HashMap<InsnNode, List<Label>>();
            ListIterator<AbstractInsnNode> insnIter = instructions.iterator();
            // Exception handlers are entered without any jump instruction, so their labels count
            // as reachable before the walk starts.
            if (methodNode.tryCatchBlocks != null) {
                for (TryCatchBlockNode nextTryCatch : methodNode.tryCatchBlocks) {
                    reachableLabels.add(nextTryCatch.handler.getLabel());
                }
            }
            while (insnIter.hasNext()) {
                AbstractInsnNode nextInsn = insnIter.next();
                switch (nextInsn.getType()) {
                    // Type 8 is a label node.
                    case 8: {
                        LabelNode labelNode = (LabelNode) nextInsn;
                        currentLabels.add(labelNode.getLabel());
                        break;
                    }
                    // Type 7 is a jump; its target becomes reachable, and when the jump opcode
                    // ends fall-through the label list is reset.
                    case 7: {
                        JumpInsnNode jumpInsnNode = (JumpInsnNode) nextInsn;
                        reachableLabels.add(jumpInsnNode.label.getLabel());
                        if (!MethodTransformer.isNextInstructionUnreachable(jumpInsnNode.getOpcode())) break;
                        currentLabels.clear();
                        break;
                    }
                    // Types 11 and 12 are table and lookup switches; every case target and the
                    // default become reachable, while currentLabels is left as it is.
                    case 11: {
                        TableSwitchInsnNode tableSwitchInsnNode = (TableSwitchInsnNode) nextInsn;
                        if (tableSwitchInsnNode.labels != null) {
                            this.addLabelListToSet(tableSwitchInsnNode.labels, reachableLabels);
                        }
                        if (tableSwitchInsnNode.dflt == null) break;
                        reachableLabels.add(tableSwitchInsnNode.dflt.getLabel());
                        break;
                    }
                    case 12: {
                        LookupSwitchInsnNode lookupSwitchInsnNode = (LookupSwitchInsnNode) nextInsn;
                        if (lookupSwitchInsnNode.labels != null) {
                            this.addLabelListToSet(lookupSwitchInsnNode.labels, reachableLabels);
                        }
                        if (lookupSwitchInsnNode.dflt == null) break;
                        reachableLabels.add(lookupSwitchInsnNode.dflt.getLabel());
                        break;
                    }
                    // Type 0 is a plain instruction; opcodes 191 and 0 are ATHROW and NOP.
                    case 0: {
                        InsnNode insnNode = (InsnNode) nextInsn;
                        if (insnNode.getOpcode() == 191 || insnNode.getOpcode() == 0) {
                            // With no label since fall-through ended, the instruction is dropped
                            // at once through the iterator, e.g. an ATHROW right after a GOTO,
                            // when the GOTO opcode is reported as ending fall-through.
                            if (currentLabels.size() == 0) {
                                insnIter.remove();
                                bReturn = true;
                            } else {
                                // Otherwise the decision waits until the walk ends, because a
                                // backward jump found later may still target one of these labels;
                                // the list is copied since currentLabels keeps changing.
                                mapOflabelsPreceedingATHROWs.put(insnNode, new ArrayList<Label>(currentLabels));
                            }
                        }
                        // The same fall-through check applies to every plain instruction,
                        // including an ATHROW or NOP that was just kept.
                        if (!MethodTransformer.isNextInstructionUnreachable(insnNode.getOpcode())) break;
                        currentLabels.clear();
                    }
                }
            }
            // Second pass: an instruction stays if any label before it is reachable, e.g. L1:
            // ATHROW is kept when some later jump targets L1, and removed when no jump, switch or
            // handler names any of its labels.
            for (Map.Entry<InsnNode, List<Label>> nextThrowEntry : mapOflabelsPreceedingATHROWs.entrySet()) {
                InsnNode athrowNode = nextThrowEntry.getKey();
                List<Label> listOfLabels = nextThrowEntry.getValue();
                boolean reachableLabelFound = false;
                for (Label nextLabelPreceedingATHROW : listOfLabels) {
                    if (!reachableLabels.contains(nextLabelPreceedingATHROW)) continue;
                    reachableLabelFound = true;
                    break;
                }
                if (reachableLabelFound) continue;
                instructions.remove(athrowNode);
                bReturn = true;
            }
        }
        return bReturn;
    }

    private void addLabelListToSet(Collection<LabelNode> labelList, Set<Label> setOfLabels) {
        for (LabelNode labelNode : labelList) {
            setOfLabels.add(labelNode.getLabel());
        }
    }
}
