/*
 * Generates, at run time, the bytecode of a class that implements the MongoDB driver's
 * CommandListener interface and defines it in a class loader the caller chooses.
 * defineCommandListener drives the work: generateBytecode writes the class with ASM, and each
 * callback's signature comes from the descriptor helper applied to an event type descriptor from
 * MongoDBConstants. The resulting bytes go to ClassLoader.defineClass through reflection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.asm.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.IASMType;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class MongoDBCommandListenerClassCreator implements Opcodes, MongoDBConstants {
    /**
     * The CommandListener interface has to be visible from classLoader, because defining the class
     * resolves its interfaces there.
     */
    protected Class<?> defineCommandListener(ClassLoader classLoader, String className) throws ReflectionException {
        byte[] bytecode = this.generateBytecode(className);

        Class<?>[] types = new Class<?>[4];
        types[0] = String.class;
        types[1] = byte[].class;
        types[2] = int.class;
        types[3] = int.class;

        Object[] values = new Object[4];
        values[0] = className;
        values[1] = bytecode;
        // Offset 0 and length bytecode.length hand the whole generated array to
        // defineClass(String, byte[], int, int).
        values[2] = 0;
        values[3] = bytecode.length;
        // defineClass is protected on ClassLoader, so it is reached reflectively through the
        // ClassLoader type, with classLoader as the receiver.
        Class<?> clazz = (Class<?>) ReflectionUtility.invokeDeclaredMethodOnSpecifiedClass(ClassLoader.class, classLoader, "defineClass", types, values);
        
        return clazz;
    }

    // Builds a public CommandListener implementation whose callbacks do nothing.
    private byte[] generateBytecode(String className) {
        // COMPUTE_MAXS with COMPUTE_FRAMES lets ASM work out stack sizes and stack map frames
        // itself.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        MethodVisitor mv;

        String superName = "java/lang/Object";
        String[] interfaces = { "com/mongodb/event/CommandListener" };
        int access = ACC_PUBLIC;
        // Bytecode uses slash-form class names, so a.b.Listener becomes a/b/Listener.
        cw.visit(V1_7, access + ACC_SUPER, className.replace(".", "/"), null, superName, interfaces);

        mv = cw.visitMethod(access, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false);
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();

        // Each callback takes one event argument and returns void, so its whole body is a single
        // RETURN.
        String methodDescriptor = this.getVoidReturnSingleArgMethodDescriptor(COMMAND_STARTED_EVENT_TYPE_DESCRIPTOR);
        mv = cw.visitMethod(access, "commandStarted", methodDescriptor, null, null);
        mv.visitCode();
        mv.visitInsn(RETURN);
        mv.visitEnd();

        methodDescriptor = this.getVoidReturnSingleArgMethodDescriptor(COMMAND_SUCCEEDED_EVENT_TYPE_DESCRIPTOR);
        mv = cw.visitMethod(access, "commandSucceeded", methodDescriptor, null, null);
        mv.visitCode();
        mv.visitInsn(RETURN);
        mv.visitEnd();

        methodDescriptor = this.getVoidReturnSingleArgMethodDescriptor(COMMAND_FAILED_EVENT_TYPE_DESCRIPTOR);
        mv = cw.visitMethod(access, "commandFailed", methodDescriptor, null, null);
        mv.visitCode();
        mv.visitInsn(RETURN);
        mv.visitEnd();

        cw.visitEnd();

        return cw.toByteArray();
    }

    private String getVoidReturnSingleArgMethodDescriptor(String singleArgTypeDescriptor) {
        ASMTypes types = ASMTypes.getInstance();

        IASMType returnType = types.voidType;
        IASMType[] paramTypes = new IASMType[1];
        paramTypes[0] = types.getType(singleArgTypeDescriptor);
        return types.getMethodDescriptor(returnType, paramTypes);
    }
}
