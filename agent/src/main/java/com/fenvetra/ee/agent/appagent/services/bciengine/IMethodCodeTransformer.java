/*
 * Method-level visitor contract that receives variable, constant and method-call instructions,
 * logs interceptor text and reports whether it matched.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public interface IMethodCodeTransformer
{
    void logCodeInterceptor(String instruction);

    boolean isMatched();

    void visitVarInsn(int opcode, int var);

    void visitLdcInsn(Object cst);

    void visitMethodInsn(int opcode, String owner, String name, String desc);
}
