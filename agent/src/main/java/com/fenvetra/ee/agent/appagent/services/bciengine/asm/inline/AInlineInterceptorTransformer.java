/*
 * Holds per-method instrumentation state for inline interceptor transformers. init records the
 * method being transformed, and it must run before any entry or exit instrumentation, which use
 * the method transformer and transformation info it stores. For the entry and for each exit, a
 * subclass supplies an instruction list, which is resolved in full and then sent to the method
 * transformer. An unresolved symbol sets error and skips that injection. The engine sets the local
 * slots for the parameter array, the thrown object and the returned object, while the slots for
 * saving the return value and the throwable are allocated lazily, once per method.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm.inline;

import com.fenvetra.asm.org.objectweb.asm.Opcodes;
import com.fenvetra.asm.org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.services.bciengine.AInlineTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.IInlineStateVar;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.MethodTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.IInlineTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.inline.UnresolvedSymbolicReference;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;

/**
 * Provides implementations of methods in the IInlineInterceptorTransformer interface that
 * can be shared by different analytics engine components.
 * <p/>
 */
public abstract class AInlineInterceptorTransformer implements IInlineInterceptorTransformer, IInlineTransformer {
    /**
     * Stored in dotted form by init.
     */
    protected String className;
    protected String methodName;
    protected String methodDescriptor;
    protected int access;

    protected MethodTransformer mt;
    protected TransformationInfo ti;
    protected AInlineTrackedMethodInterceptor interceptor;

    // this is set to true if an error occurs during instrumentation
    protected boolean error;
    protected boolean returnObjectIsAvailable;
    protected boolean throwableObjectAvailable;
    protected int paramsVar;
    /**
     * -1 means no local holds the thrown object; exit instrumentation checks for a value of 0 or
     * more.
     */
    protected int thrownObjectVar = -1;
    protected int returnedObjectVar = -1;
    protected int returnInstructionOpCode;
    /**
     * -1 until first requested; after that the same slot is reused for every exit.
     */
    protected int saveReturnValueVarNumber = -1;
    protected int saveThrowableVarNumber = -1;

    // NOTE: this field is initialized when the init() method is
    // invoked after the constructor has been invoked
    protected Type[] argumentTypes;

    /**
     * Only the interceptor is stored here; all other state waits for init.
     */
    protected AInlineInterceptorTransformer(AInlineTrackedMethodInterceptor inlineTrackedMethodInterceptor) {
        interceptor = inlineTrackedMethodInterceptor;
    }

    @Override
    public void init(String className, String methodName, String methodDescriptor, int access,
            MethodTransformer methodTransformer, TransformationInfo tranformationInfo) {
        // Turns an internal name such as java/lang/String into java.lang.String.
        this.className = className.replace('/', '.');
        this.methodName = methodName;
        this.methodDescriptor = methodDescriptor;
        this.access = access;
        this.mt = methodTransformer;
        this.ti = tranformationInfo;
        // For example, the descriptor (ILjava/lang/String;)V yields the types int and String.
        this.argumentTypes = Type.getArgumentTypes(methodDescriptor);
    }

    @Override
    public int getInterceptorId() {
        // ti is set only by init, so this must not be called earlier.
        return ti.getFastInterceptorId();
    }

    protected abstract InstructionList getMethodEntryInstructions();

    protected abstract InstructionList getMethodExitInstructions(int opcode);

    @Override
    public abstract IInlineStateVar[] getLocalVarsToInitialize();

    @Override
    public abstract void localVariablesDefined(int[] localVarsInitialized);

    @Override
    public void doMethodEnterInstrumentation() {
        try {
            // A null list means this transformer injects nothing at entry.
            InstructionList list = getMethodEntryInstructions();
            if (list != null) {
                // Resolving replaces Symbol arguments in place. It must come before sending,
                // because visit casts the arguments to Label, String or Number.
                list.resolveSymbols();
                list.sendToMethodTransformer(mt);
            }
        } catch (UnresolvedSymbolicReference e) {
            // All symbols are resolved before anything is sent, so a failure injects none of this
            // list.
            error = true;
            BCTLoggerUtil.printStackTrace(e);
        }
    }

    @Override
    public void doMethodExitInstrumentation(int opcode) {
        try {
            // Stored before the list is built, so the subclass can read the opcode and the flags
            // below while building it.
            returnInstructionOpCode = opcode;

            // Recomputed at every exit so that one exit's result does not carry over to the next.
            // For example, ARETURN with returnedObjectVar 5 gives true, while IRETURN, or
            // returnedObjectVar -1, gives false.
            if ((returnInstructionOpCode == Opcodes.ARETURN)
                    && (returnedObjectVar >= 0)) {
                returnObjectIsAvailable = true;
            } else {
                returnObjectIsAvailable = false;
            }

            // Same rule for throws: true only for ATHROW when a thrown-object local has been set.
            if ((returnInstructionOpCode == Opcodes.ATHROW)
                    && (thrownObjectVar >= 0)) {
                throwableObjectAvailable = true;
            } else {
                throwableObjectAvailable = false;
            }

            InstructionList list = getMethodExitInstructions(opcode);
            if (list != null) {
                list.resolveSymbols();
                list.sendToMethodTransformer(mt);
            }
        } catch (UnresolvedSymbolicReference e) {
            error = true;
            BCTLoggerUtil.printStackTrace(e);
        }
    }

    @Override
    public void setParmArrayIndex(int parmArrayVar) {
        this.paramsVar = parmArrayVar;
    }

    @Override
    public void setThrownExceptionIndex(int throwableVar) {
        this.thrownObjectVar = throwableVar;
    }

    @Override
    public void setReturnedObjectIndex(int returnedObjectVar) {
        this.returnedObjectVar = returnedObjectVar;
    }

    @Override
    public int getReturnInstructionOpCode() {
        return returnInstructionOpCode;
    }

    @Override
    public int getSaveReturnValueVarNumber(Type type) {
        // The first call allocates a local of the given type. Later calls return that slot and
        // ignore their type argument.
        if (saveReturnValueVarNumber == -1) {
            saveReturnValueVarNumber = mt.newLocal(type);
        }
        return saveReturnValueVarNumber;
    }

    @Override
    public int getSaveThrowableVarNumber() {
        if (saveThrowableVarNumber == -1) {
            // Allocated once and then shared by every exit of the method.
            saveThrowableVarNumber = mt.newLocal(Type
                    .getType(Throwable.class));
        }
        return saveThrowableVarNumber;
    }

    @Override
    public int getThrownObjectVar() {
        return this.thrownObjectVar;
    }

    /**
     * This should NOT be called unless the return value has already been saved
     * using the getSaveReturnValueVarNumber(Type type) method above.
     */
    @Override
    public int getSaveReturnValueVarNumber() {
        // Returns -1 if no slot has been allocated yet.
        return this.saveReturnValueVarNumber;
    }

    /**
     * This returns true if the exit being instrumented is a throw and the
     * thrown object has been associated with a JVM variable.
     */
    @Override
    public boolean isThrowableObjectAvailable() {
        return throwableObjectAvailable;
    }

    /**
     * This returns true if a return statement in the method being instrumented
     * returns an object and the returned object has been associated
     * with some JVM variable during the method instrumentation.
     */
    @Override
    public boolean isReturnObjectIsAvailable() {
        return returnObjectIsAvailable;
    }

    @Override
    public int getReturnedObjectVar() {
        return returnedObjectVar;
    }

    @Override
    public MethodTransformer getMethodTransformer() {
        return mt;
    }

    @Override
    public AInlineTrackedMethodInterceptor getInlineTrackedMethodInterceptor() {
        return interceptor;
    }

    public int getMethodAccessFlags() {
        return this.access;
    }

    public int getParmArrayIndex() {
        // Reads the slot from the method transformer, not the paramsVar value stored by
        // setParmArrayIndex.
        return this.mt.getParmsArrayLocVar();
    }

    @Override
    public Type[] getMethodArgumentTypes() {
        // Null until init has run.
        return argumentTypes;
    }

    @Override
    public abstract boolean shouldInjectTryCatch();
}
