/*
 * Records a method into an ASM tree node as it is visited, answers questions about it from the
 * stored instruction list, and at visitEnd replays the whole method to the downstream visitor
 * given at construction. The constructor registers the analyzer with its listener, so the listener
 * can query it while the method is still being built. Three answers are computed lazily and cached
 * with paired flags: whether the method is small enough to count as trivial, a CRC32 of its
 * descriptor, and a CRC32 of a text rendering of the whole method. Each answer is fixed on its
 * first call, so a call made before the instruction list is complete caches a result built from a
 * partial list.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.Label;
import com.fenvetra.asm.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.tree.AbstractInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.FieldInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.IincInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.IntInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.JumpInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LabelNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LdcInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LookupSwitchInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MultiANewArrayInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.TableSwitchInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.TryCatchBlockNode;
import com.fenvetra.asm.org.objectweb.asm.tree.TypeInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.VarInsnNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.IMethodAnalyzer;
import com.fenvetra.ee.agent.appagent.services.bciengine.IMethodInfoListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

/**
 * Class adapter for Method node which will support retrieval
 * all instructions and other relevant information
 */
public class MethodAnalyzer extends MethodNode implements IMethodAnalyzer
{

    /**
     * Maximum threshold around number of bytecode instructions in a method. If
     * method exceeds this limit, it won't be considered trivial.
     */
    private static final int MAX_TRIVIAL_METHOD_INSTRUCTIONS = 10;

    /**
     * Downstream visitor; it receives nothing until visitEnd replays the buffered method.
     */
    private final MethodVisitor mv;
    /*
     * Lazy initialized values
     */
    private long methodRepresentationId;
    /**
     * Checksum of the descriptor only, so different methods with the same parameter and return
     * types share this id.
     */
    private long methodSignatureId;
    private boolean isMethodTrivial;
    
    /**
     * The got flags tell "not computed yet" apart from a computed value of 0 or false, which the
     * value fields alone cannot do.
     */
    private boolean gotMethodRepresentationId;
    private boolean gotMethodSignatureId;
    private boolean gotIsMethodTrivial;

    /**
     * Construct this IMethodAnalyzer to continue processed the method node; once built it is passed on to the given visitor.
     * @param mv Visitor that receives the method node at visitEnd.
     * @param listener Not null.
     * @param access
     * @param name Not null.
     * @param desc Not null.
     * @param signature Nullable.
     * @param exceptions Not null.
     */
    public MethodAnalyzer(MethodVisitor mv,IMethodInfoListener listener,
    		int access, String name, String desc, String signature, String[] exceptions)
    {
    	//ASM api version
        super(Opcodes.ASM9, access, name, desc, signature, exceptions);
        this.mv = mv; 
        // Registering here hands out this analyzer before any instruction has been visited, so its
        // answers depend on when they are first asked for.
        listener.setMethodAnalyzer(this);
    }
    
    public void visitEnd()
    {
    	// Replays the complete stored method, including instructions and try-catch blocks, into
    	// the downstream visitor; without this call the method would never reach the rest of the
    	// chain.
    	accept(mv);
    }

    @Override
    public boolean isMethodTrivial() {
        // The size test counts every node in the list, including labels, line numbers and frames,
        // so ten nodes can be fewer than ten real bytecodes. A synchronized method or a longer
        // list skips the scan and the result stays false.
        if (!gotIsMethodTrivial) {
        
            //
            // For now, we're only concerned with non-synchronized methods which are short,
            // implying they probably won't do very much
            // and aren't likely to be interesting to map.
            //

            if (((this.access & Opcodes.ACC_SYNCHRONIZED) == 0) && (instructions.size() <= MAX_TRIVIAL_METHOD_INSTRUCTIONS)) {
                isMethodTrivial = true; // assume trivial, set to false as soon as we encounter
                                        // one of the disqualifying bytecode instrs

                Iterator<AbstractInsnNode> iter = instructions.iterator();
                // Labels seen so far; a jump to one of them goes backwards and so forms a loop,
                // while a jump to a label not yet seen is forward and keeps the method trivial.
                // Example: a getter made of a label, ALOAD 0, GETFIELD and ARETURN has four nodes
                // and none of the disqualifying kinds, so it is trivial.
                Set<Label> allLabels = new HashSet<Label>();

                while (iter.hasNext()) {
                    AbstractInsnNode nextInsn = iter.next();
                    if (nextInsn instanceof LabelNode) {
                        allLabels.add(((LabelNode) nextInsn).getLabel());
                    } else if (nextInsn instanceof JumpInsnNode) {
                        Label lbl = ((JumpInsnNode) nextInsn).label.getLabel();
                        // it's a loop. Method is non-trivial
                        if (allLabels.contains(lbl)) {
                            isMethodTrivial = false;
                            break;
                        }
                    } else if (nextInsn instanceof MethodInsnNode) {
                        // method calls are non-trivial
                        isMethodTrivial = false;
                        break;
                    } else if (nextInsn.getOpcode() == Opcodes.MONITORENTER) {
                        isMethodTrivial = false;
                        break;
                    }
                }
            }
            // Set even when the size or synchronized test failed, so the false result is cached as
            // well.
            gotIsMethodTrivial = true;
        }

        return isMethodTrivial;
    }

    @Override
    public long getMethodSignatureId() {
        if (!gotMethodSignatureId) {
            try {
                methodSignatureId = getCRC32Value(desc);
            } catch (Throwable t) {
                // On any failure the id becomes 0 and, because the flag is set in finally, it is
                // never recomputed.
                BCTLoggerUtil.printStackTrace(t);
                methodSignatureId = 0; // default
            } finally {
                gotMethodSignatureId = true;
            }
        }

        return methodSignatureId;
    }

    @Override
    public long getMethodRepresentation() {
        if (!gotMethodRepresentationId) {
            try {
                Iterator<AbstractInsnNode> iter = instructions.iterator();
                StringBuilder sb;
                Map<LabelNode, Integer> labelMap;
                int insnNum;

                // Indices count every node, labels included: a list of label L0, ALOAD 0, label
                // L1, IRETURN maps L0 to 0 and L1 to 2. Jumps, switches and try-catch ranges are
                // later written as these indices, so the rendering depends on positions rather
                // than on label objects.
                labelMap = new HashMap<LabelNode, Integer>();
                insnNum = 0;
                while (iter.hasNext()) {
                    AbstractInsnNode nextNode = iter.next();
                    // map each label to its position in the instruction list
                    if (nextNode instanceof LabelNode) {
                        labelMap.put((LabelNode) nextNode, insnNum);
                    }
                    insnNum++;
                }

                sb = new StringBuilder();
                // The header has the form name,desc,access; for example run,()V,1; for a public
                // no-argument void method run. It is followed by the exception section and the
                // try-catch section, each closed by a semicolon.
                sb.append(name).append(",").append(desc).append(",").append(Integer.toString(access)).append(";");
                appendExceptionListToString(exceptions, sb);
                appendTryCatchToString(tryCatchBlocks, sb, labelMap);
                // A fresh iterator is needed because the first pass used up the previous one.
                iter = instructions.iterator();

                // Then create a repr for every instruction (but not labels)
                while (iter.hasNext()) {
                    AbstractInsnNode nextNode = iter.next();

                    appendInsnRepresentationToString(nextNode, sb, labelMap);
                }

                // Two methods with identical renderings get the same id.
                methodRepresentationId = getCRC32Value(sb.toString());
            } catch (Throwable t) {
                // The id is assigned only after the whole rendering succeeds, so on failure it
                // keeps its initial 0, and the flag set in finally blocks any retry.
                BCTLoggerUtil.printStackTrace(t);
            } finally {
                gotMethodRepresentationId = true;
            }
        }

        return methodRepresentationId;
    }
    
    /**
     * Writes the string's bytes, taken in the platform default charset, through a
     * CheckedOutputStream that feeds them to the CRC32; the byte sink only absorbs the data. The
     * result is the unsigned 32-bit checksum held in a long, from 0 to 4294967295.
     */
    private static final long getCRC32Value( String string ) throws IOException
    {
        CRC32 crc32 = new CRC32();
        CheckedOutputStream cos = new CheckedOutputStream( new BufferedOutputStream(new ByteArrayOutputStream()), crc32 );
        byte[] bytes = string.getBytes();
        cos.write( bytes, 0, bytes.length );
        cos.close();
        return crc32.getValue();
    }

    /**
     * Joins the declared exception names with commas and closes the section with a semicolon, so
     * an empty list yields just ";".
     */
    private static void appendExceptionListToString(List<String> exceptionList, StringBuilder sb) {
        Iterator<String> iter = exceptionList.iterator();
        while (iter.hasNext()) {
            String nextException = iter.next();
            sb.append(nextException);
            if (iter.hasNext()) {
                sb.append(",");
            }
        }
        sb.append(";");
    }

    /**
     * Each block is written as its caught type, or the text null for a catch-all, then the indices
     * of its start, end and handler labels, with blocks separated by commas. Example: a catch of
     * java/io/IOException from index 0 to 4 with its handler at 5 renders as
     * java/io/IOException,0,4,5; and a label absent from labelMap makes toString throw, which
     * getMethodRepresentation catches.
     */
    private static void appendTryCatchToString(List<TryCatchBlockNode> tryCatchList, StringBuilder sb,
            Map<LabelNode, Integer> labelMap) {
        Iterator<TryCatchBlockNode> iter = tryCatchList.iterator();
        while (iter.hasNext()) {
            TryCatchBlockNode nextTryCatch = iter.next();
            sb.append((null != nextTryCatch.type) ? nextTryCatch.type : "null").append(",");
            Integer startInsnNum = labelMap.get(nextTryCatch.start);
            Integer endInsnNum = labelMap.get(nextTryCatch.end);
            Integer handlerInsnNum = labelMap.get(nextTryCatch.handler);
            sb.append(startInsnNum.toString()).append(",").append(endInsnNum.toString()).append(",").append(
                    handlerInsnNum.toString());
            if (iter.hasNext()) {
                sb.append(",");
            }
        }
        sb.append(";");
    }

    private static void appendInsnRepresentationToString(AbstractInsnNode insn, StringBuilder sb,
            Map<LabelNode, Integer> labelMap) {
        // Each instruction renders as its opcode followed by comma-separated operands and a
        // semicolon, so ALOAD 0 becomes 25,0;. Labels and frames are skipped explicitly and node
        // types without a case, such as line numbers, append nothing; labels still count in the
        // indices that jumps use.
        int type = insn.getType();

        switch (type) {
            case AbstractInsnNode.LABEL:
                break;
            case AbstractInsnNode.INSN:
                sb.append(Integer.toString(insn.getOpcode())).append(";");
                break;
            case AbstractInsnNode.INT_INSN:
                IntInsnNode intNode = (IntInsnNode) insn;
                sb.append(Integer.toString(intNode.getOpcode())).append(',').append(Integer.toString(intNode.operand)).append( // operand
                        ";");
                break;
            case AbstractInsnNode.VAR_INSN:
                VarInsnNode varInsn = (VarInsnNode) insn;
                sb.append(Integer.toString(varInsn.getOpcode())).append(",").append(Integer.toString(varInsn.var))
                        .append(";");
                break;
            case AbstractInsnNode.TYPE_INSN:
                TypeInsnNode typeInsn = (TypeInsnNode) insn;
                sb.append(Integer.toString(typeInsn.getOpcode())).append(",").append(typeInsn.desc).append(";");
                break;
            case AbstractInsnNode.FIELD_INSN:
                FieldInsnNode fieldInsn = (FieldInsnNode) insn;
                sb.append(Integer.toString(fieldInsn.getOpcode())).append(',').append(fieldInsn.owner).append(',').append(
                        fieldInsn.name).append(',').append(fieldInsn.desc).append(";");
                break;
            case AbstractInsnNode.METHOD_INSN:
                MethodInsnNode methodInsn = (MethodInsnNode) insn;
                sb.append(Integer.toString(methodInsn.getOpcode())).append(',').append(methodInsn.owner).append(",")
                        .append(methodInsn.name).append(",").append(methodInsn.desc).append(";");
                break;
            case AbstractInsnNode.FRAME:
                break;
            case AbstractInsnNode.JUMP_INSN:
                JumpInsnNode jumpNode = (JumpInsnNode) insn;
                // A jump is written as its target label's index, so a GOTO (opcode 167) to the
                // label at index 3 renders as 167,3;.
                Integer jumpTarget = labelMap.get(jumpNode.label);
                sb.append(Integer.toString(jumpNode.getOpcode())).append(',').append(jumpTarget.toString()).append(";");

                break;
            case AbstractInsnNode.LDC_INSN:
                LdcInsnNode ldcInsn = (LdcInsnNode) insn;
                sb.append(Integer.toString(ldcInsn.getOpcode())).append(',');
                // Wrap strings in quotes to show that they are in fact a string constant
                if (ldcInsn.cst instanceof String) {
                    sb.append("\"").append(ldcInsn.cst.toString()).append("\"");
                } else {
                    // Non-string constants such as numbers or types use their toString form, so
                    // the string "5" and the int 5 differ only by the quotes.
                    sb.append(ldcInsn.cst.toString());
                }
                sb.append(";");

                break;

            case AbstractInsnNode.IINC_INSN:
                IincInsnNode incNode = (IincInsnNode) insn;
                sb.append(Integer.toString(incNode.getOpcode())).append(',').append(incNode.var).append(',').append(
                        incNode.incr).append(";");
                break;
            case AbstractInsnNode.TABLESWITCH_INSN:
                TableSwitchInsnNode switchInsn = (TableSwitchInsnNode) insn;
                sb.append(switchInsn.getOpcode()).append(",").append(Integer.toString(switchInsn.min)).append(",")
                        .append(Integer.toString(switchInsn.max)).append(",");
                // The default target is written as its index, or null, then each case target's
                // index in order; min and max fix which keys those targets belong to.
                if (switchInsn.dflt != null) {
                    Integer insnNum = labelMap.get(switchInsn.dflt);
                    sb.append(insnNum.toString());
                } else {
                    sb.append("null");
                }
                if (switchInsn.labels != null && switchInsn.labels.size() > 0) {
                    Iterator<LabelNode> iter = switchInsn.labels.iterator();
                    while (iter.hasNext()) {
                        LabelNode label = iter.next();
                        Integer insnNum = labelMap.get(label);

                        sb.append(",").append(insnNum.toString());
                    }
                }
                sb.append(";");
                break;
            case AbstractInsnNode.LOOKUPSWITCH_INSN:
                LookupSwitchInsnNode lookupInsn = (LookupSwitchInsnNode) insn;
                sb.append(Integer.toString(lookupInsn.getOpcode())).append(',');
                // Keys and labels are parallel lists walked together into key,index pairs: keys 1
                // and 7 jumping to labels at 4 and 9 give 171,1,4,7,9; for a LOOKUPSWITCH.
                Iterator<Integer> keyIter = lookupInsn.keys.iterator();
                Iterator<LabelNode> labelIter = lookupInsn.labels.iterator();
                while (keyIter.hasNext()) {
                    Integer key = keyIter.next();
                    LabelNode labelNode = labelIter.next();
                    Integer labelInsnNum = labelMap.get(labelNode);

                    sb.append(key.toString()).append(",").append(labelInsnNum.toString());
                    if (keyIter.hasNext()) {
                        sb.append(",");
                    }
                }
                sb.append(";");
                break;
            case AbstractInsnNode.MULTIANEWARRAY_INSN:
                MultiANewArrayInsnNode multiNewArrayInsn = (MultiANewArrayInsnNode) insn;
                // Written as opcode, number of dimensions and array type descriptor.
                sb.append(multiNewArrayInsn.getOpcode()).append(",").append(Integer.toString(multiNewArrayInsn.dims))
                        .append(",").append(multiNewArrayInsn.desc).append(";");
        }
    }
}
