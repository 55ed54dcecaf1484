/*
 * Passes a method through to the next visitor while introducing one deliberate bytecode flaw
 * chosen by CorruptionType: a DUP before the first method call, a shortened descriptor on calls
 * into the com.fenvetra.ee.agent.appagent package, or the first ANEWARRAY dropped. Flags record
 * whether the chosen flaw was applied, and visitEnd logs when it was not. parseCorruptionType
 * turns a configured name into a type.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.MethodVisitor;
import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;

/**
 * This is used to 'corrupt' an existing method.  Essentially this means it takes an existing method and
 * adds a flaw
 *
 */
class MethodCorruptor extends MethodVisitor
{
    enum CorruptionType
    {
        /**
         * Each constant's toString gives the name that parseCorruptionType matches, ignoring case.
         */
        INSERT_EXTRA_DUP
                {
                    public String toString()
                    {
                        return "insertExtraDup";
                    }
                },
        CORRUPT_CALL_TO_INTERCEPTOR
                {
                    public String toString()
                    {
                        return "corruptCallToInterceptor";
                    }
                },
        REMOVE_CREATE_PARM_ARRAY
                {
                    public String toString()
                    {
                        return "removeCreateParmArray";
                    }
                },
    }

    /**
     * Lookup table for parseCorruptionType, holding all three constants.
     */
    private static CorruptionType[] allTypes =
    {
        CorruptionType.INSERT_EXTRA_DUP,
        CorruptionType.CORRUPT_CALL_TO_INTERCEPTOR,
        CorruptionType.REMOVE_CREATE_PARM_ARRAY
    };

    private final CorruptionType type;
    private boolean createTypeArrayRemoved; // Used for remove_create_parm_array corruption type
    private boolean interceptorCallCorrupted; // Used for corrupt_call_to_interceptor corruption type
    private boolean extraDupInserted;
    private final String methodName;
    private final ClassCorruptor classCorruptor;

    MethodCorruptor(String methodName, CorruptionType type, MethodVisitor mv, ClassCorruptor classCorruptor)
    {
        super(Opcodes.ASM9,mv);
        this.type = type;
        this.methodName = methodName;
        this.classCorruptor = classCorruptor;

        // The log line needs the class name, so it is written only when a class corruptor is
        // given.
        if (classCorruptor != null)
        {
            BCTLoggerUtil.println("Method " + methodName + " in class " + classCorruptor.getClassName()
                + "is being deliberately corrupted.  Type: " + type.toString());
        }
    }

    /**
     * Called to visit each method call instruction in a method.
     */
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface)
    {
        // The DUP is emitted just before the first call instruction of any kind, duplicating
        // whatever is on top of the stack there; later calls pass unchanged.
        if (type == CorruptionType.INSERT_EXTRA_DUP)
        {
            // For the first occurrence of any method call insert a DUP
            if (!extraDupInserted)
            {
                super.visitInsn(Opcodes.DUP);
                extraDupInserted = true;
            }
        }
        else
        {
            // Remove last argument from call to a interceptor call
            boolean modify = (type == CorruptionType.CORRUPT_CALL_TO_INTERCEPTOR &&
                (opcode == Opcodes.INVOKESTATIC || opcode == Opcodes.INVOKEVIRTUAL) && owner.replace('/', '.')
                .startsWith("com.fenvetra.ee.agent.appagent"));
            // Every matching INVOKESTATIC or INVOKEVIRTUAL is rewritten, not only the first, and
            // slashes in the owner's internal name become dots before the package test.
            if (modify)
            {
                desc = removeLastArgFromMethodDesc(desc);
                interceptorCallCorrupted = true;
            }
        }
        super.visitMethodInsn(opcode, owner, name, desc, isInterface);
    }

    /**
     * Rebuilds the descriptor from its argument and return types without the last argument:
     * (ILjava/lang/String;)V becomes (I)V, (I)V becomes ()V with the copy skipped, and ()V is
     * returned unchanged.
     */
    private static String removeLastArgFromMethodDesc(String originalDesc)
    {
        String returnDesc = originalDesc;

        Type[] argTypes = Type.getArgumentTypes(originalDesc);
        Type returnType = Type.getReturnType(originalDesc);

        if (argTypes.length >= 1)
        {
            Type[] newArgTypes = new Type[argTypes.length - 1];

            if (newArgTypes.length > 0)
            {
                System.arraycopy(argTypes, 0, newArgTypes, 0, argTypes.length - 1);
            }

            returnDesc = Type.getMethodDescriptor(returnType, newArgTypes);
        }

        return returnDesc;

    }

    public void visitTypeInsn(int opcode, String type)
    {
        // Only the first ANEWARRAY is suppressed, whatever its element type; later ones and all
        // other type instructions are forwarded.
        boolean supress = (this.type == CorruptionType.REMOVE_CREATE_PARM_ARRAY &&
            opcode == Opcodes.ANEWARRAY && !createTypeArrayRemoved);

        if (!supress)
        {
            super.visitTypeInsn(opcode, type);
        }
        else
        {
            createTypeArrayRemoved = true;
        }
    }

    public void visitEnd()
    {
        //
        // Report when the requested corruption could not be applied
        //

        if ((type == CorruptionType.REMOVE_CREATE_PARM_ARRAY && !createTypeArrayRemoved)
            || (type == CorruptionType.CORRUPT_CALL_TO_INTERCEPTOR && !interceptorCallCorrupted)
            || (type == CorruptionType.INSERT_EXTRA_DUP && !extraDupInserted))
        {
            // Reached when no instruction in the whole method matched the chosen flaw.
            BCTLoggerUtil.println("Corruption type " + type.toString() + " for Method " + methodName
                + " in class " + classCorruptor.getClassName() + " could not be corrupted.  Required instruction not found");
        }
    }

    /**
     * Returns the first type whose name equals the argument ignoring case, so "INSERTEXTRADUP"
     * gives INSERT_EXTRA_DUP; an unknown or null argument gives null, since equalsIgnoreCase
     * returns false for null.
     */
    static CorruptionType parseCorruptionType(String stringCorruptionType)
    {
        CorruptionType returnObject = null;

        for (CorruptionType nextType : allTypes)
        {
            if (nextType.toString().equalsIgnoreCase(stringCorruptionType))
            {
                returnObject = nextType;
                break;
            }
        }

        return returnObject;

    }
}
