/*
 * The string constants match the names of bytecode visitor callbacks for variable, method, field,
 * constant-load and type instructions. Of those, only method-call instructions get a callback
 * method here. It receives the opcode, owner, name and descriptor together with the code
 * transformer and the instruction list, and returns a boolean.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.Instruction;

import java.util.List;

/**
 * Defines the callback handler used to notify
 * when specific instructions get encountered
 * in class bytecode.
 *
 */
public interface InstructionsHandlerCallback {

    public static final String VISIT_VAR_INSN = "visitVarInsn";

    public static final String VISIT_METHOD_INSN = "visitMethodInsn";

    public static final String VISIT_FIELD_INSN = "visitFieldInsn";

    public static final String VISIT_LDC_INSN = "visitLdcInsn";

    public static final String VISIT_TYPE_INSN = "visitTypeInsn";

    public boolean require(String classAndMethodName);

    public boolean isInjected();

    public boolean visitMethodInsn(int opcode, final String owner, final String name, final String desc,
                                   final IMethodCodeTransformer mv, final List<Instruction> instructions);
}
