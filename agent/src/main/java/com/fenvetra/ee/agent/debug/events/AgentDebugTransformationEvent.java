package com.fenvetra.ee.agent.debug.events;

/**
 * A class was instrumented (or skipped): class, method and the interceptor applied.
 */
public class AgentDebugTransformationEvent extends AgentDebugEventBase {

    private static final long serialVersionUID = 1L;

    private final String className;
    private final String methodName;
    private final String interceptor;

    public AgentDebugTransformationEvent(String eventType, String className, String methodName, String interceptor) {
        // The class name doubles as the event object, so toString shows the class. Method and
        // interceptor are available only through their getters.
        super(eventType, className);
        this.className = className;
        this.methodName = methodName;
        this.interceptor = interceptor;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getInterceptor() {
        return interceptor;
    }
}
