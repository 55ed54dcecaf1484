/*
 * Combines a list of InstructionsHandler objects so that they act as one handler over ASM method
 * visitors. Queries on whether a method is required or code was injected succeed if any handler
 * agrees. A method call is offered to the handlers in order until one accepts it. Each batch of
 * instructions goes to every handler, trimmed to the instructions whose methods that handler
 * requires. The needMore flag, false from the start when no list is given, records whether any
 * handler asked for more after the last batch.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.custom.instrumentation;

import com.fenvetra.asm.org.objectweb.asm.MethodVisitor;
import com.fenvetra.ee.agent.appagent.services.bciengine.IMethodCodeTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.Instruction;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.InstructionsHandler;

import java.util.ArrayList;
import java.util.List;

public class InstructionsHandlersWrapper
        extends InstructionsHandler<MethodVisitor> {
    private List<InstructionsHandler> mCustomInstructionCallbacks;
    private boolean needMore = true;

    public InstructionsHandlersWrapper(List<InstructionsHandler> callbacks) {
        this.mCustomInstructionCallbacks = callbacks;
        this.needMore = callbacks != null;
    }

    /**
     * Answers false without asking the handlers once needMore is false, which also covers the case
     * of a null list.
     */
    public boolean require(String methodName) {
        if (!needMore) {
            return false;
        }
        for (int i = 0; i < mCustomInstructionCallbacks.size(); i++) {
            InstructionsHandler instructionsCallback = mCustomInstructionCallbacks.get(i);
            if (instructionsCallback.require(methodName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isInjected() {
        if (mCustomInstructionCallbacks == null) {
            return false;
        }
        for (int i = 0; i < mCustomInstructionCallbacks.size(); i++) {
            InstructionsHandler instructionsCallback = mCustomInstructionCallbacks.get(i);
            if (instructionsCallback.isInjected()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean visitMethodInsn(int opcode, String owner, String name, String desc, IMethodCodeTransformer callbackToInject, List<Instruction> insns) {
        if (mCustomInstructionCallbacks == null) {
            return false;
        }
        for (int i = 0; i < mCustomInstructionCallbacks.size(); i++) {
            InstructionsHandler instructionsCallback = mCustomInstructionCallbacks.get(i);
            if (instructionsCallback.visitMethodInsn(opcode, owner, name, desc, callbackToInject, insns)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean visitInstructions(List<Instruction> insns, MethodVisitor methodVisitor, String mClassName, String mName, int lineNumber) {
        // Every handler is called for this batch; the result is true if any handler wants more.
        boolean needMore = false;
        for (int i = 0; i < mCustomInstructionCallbacks.size(); i++) {
            InstructionsHandler instructionsCallback = mCustomInstructionCallbacks.get(i);
            // The handler call sits on the left of || so short-circuit evaluation never skips it.
            needMore = instructionsCallback.visitInstructions(filter(insns, instructionsCallback), methodVisitor, mClassName, mName, lineNumber) || needMore;
        }
        // Stored so that require answers false for every method after a batch in which no handler
        // wanted more.
        this.needMore = needMore;
        return this.needMore;
    }

    /**
     * Builds the trimmed list lazily: when the handler requires every instruction's method, the
     * input list itself is returned, so a handler may receive the caller's own list.
     */
    private List<Instruction> filter(List<Instruction> insns, InstructionsHandler instructionsCallback) {
        List<Instruction> filtered = null;
        Instruction instruction;
        for (int i = 0; i < insns.size(); i++) {
            instruction = insns.get(i);
            if (!instructionsCallback.require(instruction.getMethod())) {
                // At the first rejected index i, the accepted prefix 0..i-1 is copied and only
                // later accepted instructions are appended, e.g. [a, b, c] with b rejected gives
                // [a] at i = 1 and [a, c] at the end.
                if (filtered == null) {
                    filtered = new ArrayList<>();
                    filtered.addAll(insns.subList(0, i));
                }
                continue;
            }
            if (filtered != null) {
                filtered.add(instruction);
            }
        }
        return filtered != null ? filtered : insns;
    }
}
