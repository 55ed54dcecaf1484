package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.IInlineStateVar;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;

/**
 * Hooks a method transformer drives in turn: init, entry and exit instrumentation, local variable
 * setup and try-catch definition.
 */
public interface IInlineInterceptorTransformer extends IInlineTransformer {
    /**
     * This method initializes the transform.
     *
     * @param className the internal name of the class being transformed
     * @param methodName the name of the method being transformed
     * @param methodDescriptor the descriptor of the method being transformed
     * @param access access flags of the method being transformed
     * @param methodTransformer an instance of the MethodTransformer that
     * can be used to inject new byte code instructions into the method that is
     * being transformed
     * @param tranformationInfo an instance of the TransformationInfo class that contains
     * information associated with the instrumented method being transformed
     */
    public void init(String className, String methodName, String methodDescriptor, int access,
                     MethodTransformer methodTransformer, TransformationInfo tranformationInfo);

    /**
     * Called once at method entry; implementations inject the template's entry code.
     */
    public void doMethodEnterInstrumentation();

    /**
     * Called once per exit instruction, with the return or ATHROW opcode of that exit.
     */
    public void doMethodExitInstrumentation(int opcode);

    public void defineTryCatchBlocks();

    /**
     * Generates a try catch block which is set to finally.
     */
    public void defineFinallyTryCatchBlocks();

    public IInlineStateVar[] getLocalVarsToInitialize();

    public void localVariablesDefined(int[] localVarsInitialized);

    public int getInterceptorId();

    public boolean isParamArrayRequired();

    public void setParmArrayIndex(int parmArrayVariable);

    public boolean isThrownExceptionRequired();

    public void setThrownExceptionIndex(int throwableObjectVariable);

    public boolean isReturnedObjectRequired();

    public void setReturnedObjectIndex(int returnObjectVariable);

    public int getReturnInstructionOpCode();

    /**
     * The first call creates the local; later calls return the same index whatever type they pass.
     */
    public int getSaveReturnValueVarNumber(Type type);

    public int getSaveThrowableVarNumber();

    /**
     * Returns -1 unless the typed variant was called before.
     */
    public int getSaveReturnValueVarNumber();

    public boolean isThrowableObjectAvailable();

    public boolean isReturnObjectIsAvailable();

    public int getReturnedObjectVar();

    public int getThrownObjectVar();

    public boolean isMethodModificationRequired();

    public MethodTransformer getMethodTransformer();

    public AInlineTrackedMethodInterceptor getInlineTrackedMethodInterceptor();

    public Type[] getMethodArgumentTypes();
    
    /**
     * This determines based on the class/method name and method access whether
     * or not try-catch should be injected. Special events might want this off.
     */
    public boolean shouldInjectTryCatch();
}
