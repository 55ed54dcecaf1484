/*
 * Value holding a method name and a parameter-only descriptor, used as the key that the signature
 * filters compare methods by. One constructor builds the descriptor from a return type and
 * parameter type names through ASMTypes; the other takes a ready descriptor. Both cut the
 * descriptor after ')', so two methods that differ only in return type are equal.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters;

import com.fenvetra.ee.agent.appagent.services.bciengine.ASMTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.IASMType;
import com.fenvetra.ee.util.string.StringOperations;

public class MethodSignature {

    /**
     * Never null after construction; equals and hashCode rely on this.
     */
    private String methodName;
    /**
     * Holds only the parameter part, such as "(I)" for "(I)V".
     */
    private String methodDesc;

    public MethodSignature(String methodName, String methodReturnType, String[] methodParamTypes) {

        if (methodName == null || methodReturnType == null || methodParamTypes == null) {
            String message = String.format("Non-NULL arguments required. [methodName,methodReturnType,methodParamTypes]=[%s,%s,%s]", methodName, methodReturnType, StringOperations.toStrArray(methodParamTypes));

            throw new IllegalArgumentException(message);
        }

        this.methodName = methodName;

        IASMType returnType = ASMTypes.getInstance().getType(methodReturnType);
        IASMType[] paramTypes = new IASMType[methodParamTypes.length];

        for (int i = 0; i < methodParamTypes.length; i++) {
            paramTypes[i] = ASMTypes.getInstance().getType(methodParamTypes[i]);
        }

        // The return type is needed to build a full descriptor, but trimming then drops it again.
        methodDesc = getMethodDescriptorWithoutReturnType(ASMTypes.getInstance().getMethodDescriptor(returnType, paramTypes));
    }

    public MethodSignature(String methodName, String methodDesc) {
        if (methodName == null || methodDesc == null) {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }

        this.methodName = methodName;
        this.methodDesc = getMethodDescriptorWithoutReturnType(methodDesc);
    }

    private String getMethodDescriptorWithoutReturnType(String methodDescriptor) {
        // For "(Ljava/lang/String;I)V" this keeps "(Ljava/lang/String;I)". Without a ')' the
        // result is the empty string.
        return methodDescriptor.substring(0, methodDescriptor.indexOf(')') + 1);
    }

    public boolean equals(Object o) {
        if (o != null && o instanceof MethodSignature) {
            MethodSignature m = (MethodSignature) o;
            return m.methodName.equals(this.methodName) && m.methodDesc.equals(this.methodDesc);
        }
        return false;
    }

    public int hashCode() {
        int result = 17;
        result = 37 * result + methodName.hashCode();
        // Folds in both fields with the 17/37 scheme, consistent with equals on name and
        // descriptor.
        result = 37 * result + methodDesc.hashCode();
        return result;
    }

    public String toString() {
        return "Method Name -" + methodName + " Method Desc -" + methodDesc;
    }
}
