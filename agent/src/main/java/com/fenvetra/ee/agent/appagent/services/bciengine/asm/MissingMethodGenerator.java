package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.asm.org.objectweb.asm.tree.ClassNode;
import com.fenvetra.asm.org.objectweb.asm.tree.InsnList;
import com.fenvetra.asm.org.objectweb.asm.tree.InsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.LdcInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.asm.org.objectweb.asm.tree.TypeInsnNode;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IMissingMethodGenerator;
import com.fenvetra.ee.agent.util.io.Console;

import java.lang.reflect.Method;
import java.security.ProtectionDomain;

/**
 * A concrete method generator for generating the missing methods
 */
public class MissingMethodGenerator extends AMethodGenerator implements IMissingMethodGenerator {

    /**
     * Internal name of the exception thrown by the generated methods
     */
    private static final String UNSUPPORTED_OPERATION_EXCEPTION_INTERNAL_NAME = Type.getInternalName(UnsupportedOperationException.class);

    /**
     * The interface to implement the missing method on
     */
    private Class<?> interfaceToImplement;

    /**
     * The root of the generated class
     */
    private ClassNode targetClassNode;

    /**
     * The protection domain definition.
     * The class to define and its package must belong to a protection domain
     */
    private static final ProtectionDomain PROTECTION_DOMAIN = getProtectionDomainForThisClass();

    /**
     * Constructor.
     *
     * @param className         The name of the class to be created with the missing methods
     * @param interfaceToImplement The interface that the generated class should implement
     *
     */
    public MissingMethodGenerator(String className, Class<?> interfaceToImplement) {
        super(className);
        this.interfaceToImplement = interfaceToImplement;
    }

    /**
     * Generates stubs for the missing methods, each throwing an {@link UnsupportedOperationException}
     * if called, and defines the resulting class in the agent class loader.
     *
     * @param agentClassLoader The class loader to use for defining the generated class
     */
    @Override
    public void generateMissingMethodsAndDefine(ClassLoader agentClassLoader) {
        // The loader must implement IAgentClassLoader; any other ClassLoader fails this cast with
        // ClassCastException.
        final byte[] classBytes = this.generateClass(agentClassLoader);
        ((IAgentClassLoader)agentClassLoader).defineGeneratedClass(this.nameOfClassBeingCreated, classBytes, PROTECTION_DOMAIN);
    }

    @Override
    public byte[] generateClass(final ClassLoader agentClassLoader) {
        this.targetClassNode = createClassNode(nameOfClassBeingCreated, agentClassLoader);
        createMissingMethods();
        int cwFlags = ClassWriter.COMPUTE_MAXS;
        // Version 50 and above class files carry stack map frames, so frames are computed only
        // then; older versions need maxima only.
        if (targetClassNode.version >= Opcodes.V1_6) {
            cwFlags |= ClassWriter.COMPUTE_FRAMES;
        }

        // COMPUTE_FRAMES can make ClassWriter load classes to find common supertypes; the stubs
        // need no merges, but existing methods in the node might.
        final ClassWriter cw = new ClassWriter(cwFlags);
        targetClassNode.accept(cw);
        return cw.toByteArray();
    }

    /**
     * Creates the missing method stubs
     */
    private void createMissingMethods() {
        // Find the missing methods that the target interface is expecting which our class does not provide
        final Method[] allMethodsInInterface = this.interfaceToImplement.getDeclaredMethods();
        for (Method nextMethod : allMethodsInInterface) {
            final Type returnType = Type.getReturnType(nextMethod);
            final Type [] argTypes = Type.getArgumentTypes(nextMethod);
            // Compare only the visibility bits (public, private, protected)
            if (findMethod(this.targetClassNode.methods, nextMethod.getName(), argTypes, nextMethod.getModifiers() & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED), returnType) == null) {
                // Expected method was not found, create it
                MethodNode newMethod = createMissingMethod(nextMethod.getName(), nextMethod.getModifiers() & ~Opcodes.ACC_ABSTRACT, argTypes, returnType);
                if (newMethod != null) {
                    this.targetClassNode.methods.add(newMethod);
                }
            }
        }
    }

    /**
     * Creates the boiler plate implementation for a missing method
     *
     * @param methodName    The name of the missing method to implement
     * @param access        The access bitmask, see {@link Opcodes#ACC_PRIVATE} and others
     * @param argTypes      The arguments that the method takes
     * @param returnType    The return type
     * @return              The implementing method
     */
    private MethodNode createMissingMethod(final String methodName, int access, Type[] argTypes, Type returnType) {
        final String methodDesc = Type.getMethodDescriptor(returnType, argTypes);
        // Declares UnsupportedOperationException in the throws clause; being unchecked, this is
        // informational only.
        final MethodNode returnMethod = new MethodNode(access, methodName, methodDesc, null,
                new String[] {UNSUPPORTED_OPERATION_EXCEPTION_INTERNAL_NAME});
        final InsnList insns = returnMethod.instructions;
        insns.add(new TypeInsnNode(Opcodes.NEW, UNSUPPORTED_OPERATION_EXCEPTION_INTERNAL_NAME));
        insns.add(new InsnNode(Opcodes.DUP));
        // The message holds just the method name, so overloads of the same name throw identical
        // text.
        insns.add(new LdcInsnNode(String.format("Unimplemented method: %s", methodName)));
        insns.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, UNSUPPORTED_OPERATION_EXCEPTION_INTERNAL_NAME, "<init>", Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(String.class))));
        insns.add(new InsnNode(Opcodes.ATHROW));
        // Printed for every stub created, once per missing method at generation time.
        Console.out().println(String.format("New method %s with signature %s has been defined in class %s", methodName, methodDesc, nameOfClassBeingCreated));
        return returnMethod;
    }

    /**
     * Retrieves the protection domain for the class being created.
     * The generated class is given the protection domain of this class
     *
     * @return  The protection domain for this class
     */
    private static ProtectionDomain getProtectionDomainForThisClass() {
        // Computed once in a static field, so every generated class shares this class's protection
        // domain and hence its permissions.
        return MissingMethodGenerator.class.getProtectionDomain();
    }
}
