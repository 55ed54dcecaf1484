package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.asm.org.objectweb.asm.tree.AbstractInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.InsnList;
import com.fenvetra.asm.org.objectweb.asm.tree.InsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodInsnNode;
import com.fenvetra.asm.org.objectweb.asm.tree.MethodNode;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationTracker;
import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodInvocationTrapRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Inserts a call to a configured static method ahead of each matching call to the trapped method,
 * so the byte array argument is replaced by whatever that method returns.
 */
public class MethodInvocationTrapTransformer extends AbstractCustomTransformer {

    /**
     * Logger for this class
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.AnonymousClassDefTransformer");

    /**
     * The descriptor of the intercepted method.
     * We can only handle methods that have this descriptor
     */
    private static final String INTERCEPTED_METHOD_DESCRIPTOR = "(Ljava/lang/Class;[B[Ljava/lang/Object;)Ljava/lang/Class;";

    /**
     * The signature of the intercepting method
     */
    private static final String INTERCEPTING_METHOD_DESCRIPTOR = "(Ljava/lang/Class;[B[Ljava/lang/Object;)[B";


    /**
     * The only constructor we support
     * @param ruleEngine
     */
    MethodInvocationTrapTransformer(TransformationRuleEngine ruleEngine) {
        super(ruleEngine);
    }

    /**
     * Checks if this class's methods should be modified/
     * If so, then applies proper transformations to the specified byte code
     * @param modifiedMethods track the modified methods
     * @param matchedRules Byte code rules that matched this class
     * @param runtimeClassInfo Class Loading Information
     * @param basicClassInfo Class Basic Information
     * @param oldByteCode The input byte code
     * @return The new byte code if any transformation was performed
     */
    byte[] transform(ModifiedMethods modifiedMethods, AClassTransformationRule[] matchedRules, RuntimeClassInfo runtimeClassInfo, BasicClassInfo basicClassInfo, byte[] oldByteCode) {
        return transformClass(modifiedMethods, matchedRules, runtimeClassInfo, basicClassInfo, oldByteCode);
    }

    /**
     * See {@link #transform(ModifiedMethods, AClassTransformationRule[], RuntimeClassInfo, BasicClassInfo, byte[])}
     */
    private byte[] transformClass(ModifiedMethods modifiedMethods, AClassTransformationRule[] matchedRules, RuntimeClassInfo runtimeClassInfo, BasicClassInfo basicClassInfo, byte[] oldByteCode) {
        byte[] returnClassBytes = null;
        // Sized for every matched rule, although only MethodInvocationTrapRule entries are kept.
        List<MethodInvocationTrapRule> listOfRules = new ArrayList<MethodInvocationTrapRule>(matchedRules.length);
        for (AClassTransformationRule nextRule : matchedRules) {
            if (nextRule instanceof MethodInvocationTrapRule) {
                listOfRules.add((MethodInvocationTrapRule)nextRule);
            }
        }
        if ( listOfRules.size() > 0) {
            final String className = basicClassInfo.getClassName();
            ClassBytecode classBytecode = new ClassBytecode(oldByteCode);
            // Rules can be dropped here after checking them against the parsed class, so the list
            // can become empty even though it was non-empty above.
            listOfRules = checkByteCodeRules(classBytecode, listOfRules, runtimeClassInfo, basicClassInfo);
            // Apply only the first rule
            if (listOfRules.size() > 0) {
                // When several rules survive, only the first applies and the others are ignored
                // for this class.
                final MethodInvocationTrapRule theRule = listOfRules.get(0);
                logger.debugParams("Matched {} for class {}", theRule.getClass().getSimpleName(), className);
                returnClassBytes = transformAccordingToRule(modifiedMethods, classBytecode, className, theRule);
            }
        }
        return returnClassBytes;
    }

    /**
     * See {@link #transform(ModifiedMethods, AClassTransformationRule[], RuntimeClassInfo, BasicClassInfo, byte[])}
     * @param modifiedMethods track the modified methods
     * @param classBytecode the byte code model
     * @param className the class name
     * @param theRule the selected rule
     * @return the transformed byte code if success, null otherwise
     */
    private byte[] transformAccordingToRule(ModifiedMethods modifiedMethods, ClassBytecode classBytecode, String className, MethodInvocationTrapRule theRule) {
        boolean instrumented = false;
        byte[] result = null;
        for (MethodNode methodNode : classBytecode.getMethods()) {
            if (isMethodMatch(theRule, methodNode, className)) {
                logger.debugParams("Method {}{} matched", methodNode.name, methodNode.desc);
                final boolean success = transformMethodAccordingToRule(methodNode, theRule);
                if (success) {
                    logger.debug("Matched method transformed successfully");
                    instrumented = true;
                    // Marking the class modified once per method is harmless; it is marked again
                    // below before the bytes are generated.
                    classBytecode.markMethodModified();
                    modifiedMethods.indicateMethodModified(methodNode.name, methodNode.desc);
                } else {
                    logger.info("Failed to transform " + methodNode.name + methodNode.desc);
                }
            }
        }
        // With no method changed, null is returned, meaning the original bytes are left in place.
        if (instrumented) {
            InstrumentationTracker.trackInstrumentationForClass(className, theRule);
            classBytecode.markMethodModified();
            result = classBytecode.generateAndGetBytes();
        }
        return result;
    }

    /**
     * See {@link #transform(ModifiedMethods, AClassTransformationRule[], RuntimeClassInfo, BasicClassInfo, byte[])}
     * @param methodNode the method to modify
     * @param theRule the selected rule
     * @return whether or not the transformation was successful
     */
    private boolean transformMethodAccordingToRule(MethodNode methodNode, MethodInvocationTrapRule theRule) {
        boolean result = false;
        final MethodInvocationTrapRule.Context context = (MethodInvocationTrapRule.Context) theRule.getTransformationRuleContext();
        // Make sure we can handle the methods signatures
        if (!INTERCEPTED_METHOD_DESCRIPTOR.equals(context.internalSignature)) {
            logger.warn("Unable to handle signature " + context.internalSignature);
            return false;
        }
        // Inject a call to the intercepting method before each invocation of the trapped method
        for (ListIterator<AbstractInsnNode> iterator = methodNode.instructions.iterator(); iterator.hasNext(); ) {
            final AbstractInsnNode instruction = iterator.next();
            if (instruction instanceof MethodInsnNode) {
                final MethodInsnNode methodInsn = (MethodInsnNode)instruction;
                // Matches on name and descriptor only, not owner, so a same-named call on any
                // class is trapped; INVOKEINTERFACE calls are not matched.
                if (isMethodInvocation(methodInsn.getOpcode()) && context.internalMethodName.equals(methodInsn.name) && INTERCEPTED_METHOD_DESCRIPTOR.equals(methodInsn.desc)) {
                    final InsnList interceptingCall = createInterceptingCall(context);
                    methodNode.instructions.insertBefore(instruction, interceptingCall);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Testifies whether or not the specified opcode represent a method invocation
     * @param opcode the opcode to test
     * @return <code>true</code> if the opcode represents a method invocation
     */
    private static boolean isMethodInvocation(final int opcode) {
        // INVOKEINTERFACE and INVOKEDYNAMIC are deliberately left out of the set.
        return Opcodes.INVOKESTATIC == opcode ||
                Opcodes.INVOKESPECIAL == opcode ||
                Opcodes.INVOKEVIRTUAL == opcode;
    }

    /**
     * Creates the code that calls the intercepting method.
     * The intercepting method takes the same 3 arguments as the trapped call and
     * returns the byte code that replaces the original byte code argument
     * @param context Information about the rule we are currently applying
     * @return the code to add
     */
    private InsnList createInterceptingCall(final MethodInvocationTrapRule.Context context) {
        // Each value is a single-slot reference, so DUP2 and POP2 treat two adjacent operands as
        // one unit; the sequence leaves cls, newBytes, args, the original order with bytes
        // swapped.
        final InsnList list = new InsnList();
        // Stack on entry: cls, bytes, args
        list.add(new InsnNode(Opcodes.DUP2_X1)); // bytes, args, cls, bytes, args
        list.add(new InsnNode(Opcodes.POP2)); // bytes, args, cls
        list.add(new InsnNode(Opcodes.DUP2_X1)); // args, cls, bytes, args, cls
        list.add(new InsnNode(Opcodes.DUP_X2)); // args, cls, cls, bytes, args, cls
        list.add(new InsnNode(Opcodes.POP)); // args, cls, cls, bytes, args
        // Consumes cls, bytes, args and returns the new byte code
        list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, Type.getInternalName(context.interceptingClass), context.interceptingMethodName,
                INTERCEPTING_METHOD_DESCRIPTOR)); // args, cls, newBytes
        // Puts newBytes back between cls and args so the trapped call still finds its three
        // arguments in place.
        list.add(new InsnNode(Opcodes.DUP2_X1)); // cls, newBytes, args, cls, newBytes
        list.add(new InsnNode(Opcodes.POP2)); // cls, newBytes, args
        return list;
    }
}
