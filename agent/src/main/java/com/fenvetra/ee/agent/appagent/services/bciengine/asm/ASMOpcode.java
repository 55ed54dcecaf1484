/*
 * JVM opcode numbers for three invoke forms, getstatic and aload.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

public interface ASMOpcode
{
    int INVOKEVIRTUAL = 182;
    int INVOKESTATIC = 184;
    int INVOKEINTERFACE = 185;

    int GETSTATIC = 178;

    int ALOAD = 25;
}
