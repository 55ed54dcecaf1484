/*
 * Logs every method-visitor callback, with its arguments, while a method is being transformed, and
 * passes each call on to AdviceAdapter with the same arguments, so the bytecode produced is the
 * same as with a plain AdviceAdapter. Logging is on only when the constructor gets deepDebug; each
 * such instance takes a distinct positive number from a static counter and puts it in front of
 * every line it writes. This lets interleaved output from several methods be told apart. Output is
 * bracketed by a START banner at construction and an END banner after each onMethodExit, and
 * opcodes are printed by name through one shared OpcodeToString.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.AnnotationVisitor;
import com.fenvetra.asm.org.objectweb.asm.Attribute;
import com.fenvetra.asm.org.objectweb.asm.Label;
import com.fenvetra.asm.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.asm.org.objectweb.asm.commons.AdviceAdapter;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Allows developers to print existing methods' instructions during the
 * transformation. This holds for the application that the agent is attached to.
 * This class is intended for debugging only
 */
public class MethodInstructionsLoggingAdapter extends AdviceAdapter {

    /**
     * Shared by all instances; every opcode-bearing callback and onMethodExit use it to turn the
     * numeric opcode into readable text.
     */
    private static final OpcodeToString OPCODE_TO_STRING = new OpcodeToString();

    /**
     * simpleClassName is used only in the START banner; name and desc also go to AdviceAdapter,
     * which needs them to locate the method's entry and exit points.
     */
    protected MethodInstructionsLoggingAdapter(MethodVisitor mv, int access, String simpleClassName, String name, String desc, boolean deepDebug) {
        super(Opcodes.ASM9, mv, access, name, desc);
        if (deepDebug) {
            // The counter starts at 0, so the first debugging instance gets 1. incrementAndGet is
            // atomic, so methods transformed at the same time on different threads still get
            // distinct tags.
            debugCount = DEBUG_COUNT.incrementAndGet();
            debugLog("========= START " + simpleClassName + " " + name + "=========");
        } else {
            // Zero is the "off" value that every callback's debugCount > 0 check tests.
            debugCount = 0;
        }
    }

    /**
     * A single counter for the whole JVM, never reset, so tags keep rising across every class
     * transformed.
     */
    private static final AtomicInteger DEBUG_COUNT = new AtomicInteger(0);
    /**
     * Serves as both the logging switch and the log tag: 0 means silent, and any positive value is
     * printed in each line.
     */
    private final int debugCount;

    /**
     * For example, with debugCount 3, a call to visitCode prints "DEBUG-3[visitCode]".
     */
    private void debugLog(String aString) {
        BCTLoggerUtil.println("DEBUG-" + this.debugCount + "[" + aString + "]");
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void visitIincInsn(int var, int increment) {
        // Each override first logs and then delegates, so the log shows each event before any code
        // that AdviceAdapter emits for it.
        if (this.debugCount > 0) {
            debugLog("visitIincInsn :var = [" + var + "], increment = [" + increment + "]");
        }
        super.visitIincInsn(var, increment);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        if (this.debugCount > 0) {
            // These are the values the class reader passes in, before any recomputation by a
            // ClassWriter further down the chain.
            debugLog("visitMaxs :maxStack = [" + maxStack + "], maxLocals = [" + maxLocals + "]");
        }
        super.visitMaxs(maxStack, maxLocals);
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        if (this.debugCount > 0) {
            debugLog("visitLocalVariable :name = [" + name + "], desc = [" + desc + "], signature = [" + signature + "], start = [" + start + "], end = [" + end + "], index = [" + index + "]");
        }
        super.visitLocalVariable(name, desc, signature, start, end, index);
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        if (this.debugCount > 0) {
            // Arrays.toString prints "null" for a null array, so frames that carry no local or
            // stack entries are still logged.
            debugLog("visitFrame :type = [" + type + "], nLocal = [" + nLocal + "], local = [" + Arrays.toString(local) + "], nStack = [" + nStack + "], stack = [" + Arrays.toString(stack) + "]");
        }
        super.visitFrame(type, nLocal, local, nStack, stack);
    }

    @Override
    public int newLocal(Type type) {
        if (this.debugCount > 0) {
            debugLog("newLocal :type = [" + type + "]");
        }
        // Only the requested type is logged, not the index that is returned. In
        // LocalVariablesSorter, newLocal allocates through newLocalMapping, so a newLocalMapping
        // line normally follows.
        return super.newLocal(type);
    }

    @Override
    protected int newLocalMapping(Type type) {
        if (this.debugCount > 0) {
            debugLog("newLocalMapping :type = [" + type + "]");
        }
        // This is also reached when existing variable slots are remapped, not only from newLocal,
        // so it can appear without a matching newLocal line.
        return super.newLocalMapping(type);
    }

    @Override
    public AnnotationVisitor visitAnnotationDefault() {
        if (this.debugCount > 0) {
            debugLog("visitAnnotationDefault");
        }
        // The returned visitor comes straight from the superclass; the values of annotation
        // elements are not logged.
        return super.visitAnnotationDefault();
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        if (this.debugCount > 0) {
            debugLog("visitAnnotation :desc = [" + desc + "], visible = [" + visible + "]");
        }
        return super.visitAnnotation(desc, visible);
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
        if (this.debugCount > 0) {
            debugLog("visitParameterAnnotation :parameter = [" + parameter + "], desc = [" + desc + "], visible = [" + visible + "]");
        }
        return super.visitParameterAnnotation(parameter, desc, visible);
    }

    @Override
    public void visitAttribute(Attribute attr) {
        if (this.debugCount > 0) {
            // The attribute is printed with its own toString.
            debugLog("visitAttribute :attr = [" + attr + "]");
        }
        super.visitAttribute(attr);
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        if (this.debugCount > 0) {
            debugLog("visitTryCatchBlock :start = [" + start + "], end = [" + end + "], handler = [" + handler + "], type = [" + type + "]");
        }
        super.visitTryCatchBlock(start, end, handler, type);
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void visitLineNumber(int line, Label start) {
        if (this.debugCount > 0) {
            debugLog("visitLineNumber :line = [" + line + "], start = [" + start + "]");
        }
        super.visitLineNumber(line, start);
    }

    @Override
    public void visitEnd() {
        if (this.debugCount > 0) {
            // Marks the last callback for the method, after visitMaxs.
            debugLog("visitEnd");
        }
        super.visitEnd();
    }

    @Override
    public void visitCode() {
        if (this.debugCount > 0) {
            // The log line is written before super.visitCode, so for methods that are not
            // constructors "visitCode" comes before the "onMethodEnter" that AdviceAdapter fires
            // from there.
            debugLog("visitCode");
        }
        super.visitCode();
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void visitLabel(Label label) {
        if (this.debugCount > 0) {
            debugLog("visitLabel :label = [" + label + "]");
        }
        super.visitLabel(label);
    }

    @Override
    public void visitInsn(int opcode) {
        if (this.debugCount > 0) {
            // Covers zero-operand instructions, which include the return and athrow instructions
            // that trigger onMethodExit.
            debugLog("visitInsn :opcode = [" + OPCODE_TO_STRING.resolveOpcode(opcode) + "]");
        }
        super.visitInsn(opcode);
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
        if (this.debugCount > 0) {
            debugLog("visitVarInsn :opcode = [" + OPCODE_TO_STRING.resolveOpcode(opcode) + "], var = [" + var + "]");
        }
        super.visitVarInsn(opcode, var);
    }

    @Override
    public void visitFieldInsn(int opcode, final String owner, final String name, final String desc) {
        if (this.debugCount > 0) {
            debugLog("visitFieldInsn :opcode = [" + OPCODE_TO_STRING.resolveOpcode(opcode) + "], owner = [" + owner + "], name = [" + name + "], desc = [" + desc + "]");
        }
        super.visitFieldInsn(opcode, owner, name, desc);
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void visitIntInsn(int opcode, int operand) {
        if (this.debugCount > 0) {
            debugLog("visitIntInsn :opcode = [" + OPCODE_TO_STRING.resolveOpcode(opcode) + "], operand = [" + operand + "]");
        }
        super.visitIntInsn(opcode, operand);
    }

    @Override
    public void visitLdcInsn(Object cst) {
        if (this.debugCount > 0) {
            // The constant is printed with toString, so a String, number, Type or Handle each
            // shows in its own form.
            debugLog("visitLdcInsn :cst = [" + cst + "]");
        }
        super.visitLdcInsn(cst);
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void visitMultiANewArrayInsn(String desc, int dims) {
        if (this.debugCount > 0) {
            debugLog("visitMultiANewArrayInsn :desc = [" + desc + "], dims = [" + dims + "]");
        }
        super.visitMultiANewArrayInsn(desc, dims);
    }

    @Override
    public void visitTypeInsn(int opcode, final String type) {
        if (this.debugCount > 0) {
            debugLog("visitTypeInsn :opcode = [" + OPCODE_TO_STRING.resolveOpcode(opcode) + "], type = [" + type + "]");
        }
        super.visitTypeInsn(opcode, type);
    }

    /**
     * This is the five-argument form with the interface flag, which the class reader calls; the
     * deprecated four-argument form is forwarded here by the base class.
     */
    @Override
    public void visitMethodInsn(int opcode, final String owner, final String name, final String desc, final boolean isInterface) {
        if (this.debugCount > 0) {
            debugLog("visitMethodInsn :opcode = [" + OPCODE_TO_STRING.resolveOpcode(opcode) + "], owner = [" + owner + "], name = [" + name + "], desc = [" + desc + "]");
        }
        // The isInterface flag is passed on but is not part of the log line.
        super.visitMethodInsn(opcode, owner, name, desc, isInterface);
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void visitJumpInsn(int opcode, Label label) {
        if (this.debugCount > 0) {
            debugLog("visitJumpInsn :opcode = [" + OPCODE_TO_STRING.resolveOpcode(opcode) + "], label = [" + label + "]");
        }
        super.visitJumpInsn(opcode, label);
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        if (this.debugCount > 0) {
            // keys and labels are parallel arrays, so the n-th key jumps to the n-th label.
            debugLog("visitLookupSwitchInsn :dflt = [" + dflt + "], keys = [" + Arrays.toString(keys) + "], labels = [" + Arrays.toString(labels) + "]");
        }
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    @Override
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
        if (this.debugCount > 0) {
            // The labels cover the case values min to max in order; for example, min 1 and max 3
            // give three labels.
            debugLog("visitTableSwitchInsn :min = [" + min + "], max = [" + max + "], dflt = [" + dflt + "], labels = [" + Arrays.toString(labels) + "]");
        }
         super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    @Override
    protected void onMethodEnter() {
        if (this.debugCount > 0) {
            // AdviceAdapter calls this at the start of the body, or after the super or this call
            // in a constructor; the base implementation adds no code.
            debugLog("onMethodEnter");
        }
        super.onMethodEnter();
    }

    @Override
    protected void onMethodExit(int opcode) {
        if (this.debugCount > 0) {
            // AdviceAdapter calls this just before each return or athrow instruction, passing that
            // instruction's opcode.
            debugLog("onMethodExit :opcode = [" + OPCODE_TO_STRING.resolveOpcode(opcode) + "]");
        }
        super.onMethodExit(opcode);
        if (this.debugCount > 0) {
            // Printed once for each exit point, so a method with several returns shows several END
            // banners and code may be logged after one.
            debugLog("=========== END ===============");
        }
    }
}
