/*
 * Runs a fixed sequence of reflection steps as one operation. Each Step receives the class loader,
 * the previous step's result (the caller's args for the first step) and that step's own
 * parameters. The last result is returned cast to the caller's type. Builder appends one Step per
 * call in call order, and build copies the list into the array the reflector runs.
 */
package com.fenvetra.ee.agent.appagent.kernel.reflection.reflector;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflectionBuilder;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.OperationParams;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.step.AccessField;
import com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.step.ConstructObject;
import com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.step.InvokeInstanceMethod;
import com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.step.InvokeStaticMethod;
import com.fenvetra.ee.agent.appagent.kernel.reflection.reflector.step.LoadClassStep;

import java.util.ArrayList;
import java.util.List;

public class JavaReflector implements IReflector {

    /**
     * Order matters: the output of step i becomes the input of step i+1, and an empty array makes
     * execute return args unchanged.
     */
    private final Step[] steps;

    public JavaReflector(Step[] steps) {
        this.steps = steps;
    }

    /**
     * Adapts a varargs list of per-step arrays to OperationParams: params[i] goes to step i, and
     * steps beyond the supplied arrays get null. For example, with three steps and two arrays the
     * third step runs with null arguments.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E> E execute(ClassLoader cl, Object args, final Object[]... params) throws ReflectorException {
        return this.execute(cl, args, new OperationParams() {

            @Override
            public Object[] get(int stepIndex) {
                return params.length > stepIndex ? params[stepIndex] : null;
            }

            @Override
            public Object set(int stepIndex, Object result) {
                // Nothing is stored; the result is only echoed back.
                return result;
            }
        });
    }

    /**
     * Casts without checking, so a wrong E surfaces as a ClassCastException at the caller's
     * assignment.
     */
    @SuppressWarnings("unchecked")
    public <E> E execute(ClassLoader cl, Object args, OperationParams operationParams) throws ReflectorException {
        for (int i = 0; i < this.steps.length; i++) {
            Step step = this.steps[i];
            // args is reused as the chain's running value, so the caller's original input is
            // replaced after the first step.
            args = step.run(cl, args, operationParams.get(i));
            // Lets the OperationParams implementation observe each intermediate result; its return
            // value is ignored.
            operationParams.set(i, args);
        }
        return (E) args;
    }

    public static class Builder implements IReflectionBuilder {

        /**
         * Shared across build calls: each build copies the current list, so steps added later do
         * not change reflectors already built, though both share the same Step objects.
         */
        List<Step> steps = new ArrayList<Step>();

        @Override
        public Builder loadClass(String className) {
            steps.add(new LoadClassStep(className));
            return this;
        }

        @Override
        public Builder createObject(String className, String... argTypes) {
            steps.add(new ConstructObject(className, argTypes));
            return this;
        }

        @Override
        public Builder invokeStaticMethod(String methodName, boolean searchSuperClass, String... argTypes) {
            steps.add(new InvokeStaticMethod(methodName, searchSuperClass, argTypes));
            return this;
        }

        @Override
        public Builder invokeInstanceMethod(String methodName, boolean searchSuperClass, String... argTypes) {
            steps.add(new InvokeInstanceMethod(methodName, searchSuperClass, argTypes));
            return this;
        }

        @Override
        public Builder accessFieldValue(String fieldName, boolean searchSuperClass) {
            steps.add(new AccessField(fieldName, searchSuperClass));
            return this;
        }

        @Override
        public JavaReflector build() {
            return new JavaReflector(steps.toArray(new Step[steps.size()]));
        }


    }
}
