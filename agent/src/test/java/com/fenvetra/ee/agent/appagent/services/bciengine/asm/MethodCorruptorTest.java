package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;

import org.junit.jupiter.api.Test;

class MethodCorruptorTest
{
    @Test
    void extraDupIsInsertedBeforeFirstCall()
    {
        MethodNode next = new MethodNode(Opcodes.ASM9);
        MethodCorruptor corruptor = new MethodCorruptor("m", MethodCorruptor.CorruptionType.INSERT_EXTRA_DUP, next, null);

        // the five-argument form is the one ClassReader calls
        corruptor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "toString", "()Ljava/lang/String;", false);

        assertEquals(2, next.instructions.size());
        assertEquals(Opcodes.DUP, next.instructions.getFirst().getOpcode());
    }
}
