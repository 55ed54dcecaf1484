/*
 * Exposes five JVM opcode values as public final int fields on one shared instance, each filled at
 * construction from a private static method that returns a literal matching the named ASM
 * constant.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class ASMOpcodes {
    public final int invokeInterface = asmInvokeInterface();
    public final int getStatic = asmGetStatic();
    public final int aLoad = asmALoad();
    public final int invokeStatic = asmInvokeStatic();
    public final int invokeVirtual = asmInvokeVirtual();

    /**
     * Built during class initialization; its field helpers return literals and read no static
     * state, so declaring it after the fields does not affect the values.
     */
    private static final ASMOpcodes INSTANCE = new ASMOpcodes();

    public static ASMOpcodes getInstance() {
        return INSTANCE;
    }

    private static int asmInvokeInterface() {
        return 185; // org.objectweb.asm.Opcodes.INVOKEINTERFACE
    }

    private static int asmGetStatic() {
        return 178; // org.objectweb.asm.Opcodes.GETSTATIC
    }

    private static int asmALoad() {
        return 25; // org.objectweb.asm.Opcodes.ALOAD
    }

    private static int asmInvokeStatic() {
        return 184; // org.objectweb.asm.Opcodes.INVOKESTATIC
    }

    private static int asmInvokeVirtual() {
        return 182; // org.objectweb.asm.Opcodes.INVOKEVIRTUAL
    }

}
