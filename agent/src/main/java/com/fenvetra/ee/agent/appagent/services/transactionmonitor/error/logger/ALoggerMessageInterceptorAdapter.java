package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

/**
 * Logger message interceptor base that is not meant to be registered with the Rule Engine;
 * its registration and message methods throw if called.
 */
public abstract class ALoggerMessageInterceptorAdapter extends ALoggerMessageInterceptor {
    /**
     * Registration and message methods throw, so subclasses are used only through their own
     * onLoggerMethodBeginTracked overload with a message supplied.
     */
    public int getInterceptorId(){
        throw new IllegalStateException("DummyLoggerMessageInterceptor is not meant to be registered with Rule Engine !");
    }

    @Override
    public String getName(){
        throw new IllegalStateException("DummyLoggerMessageInterceptor is not meant to be registered with Rule Engine !");
    }

    public String getDescription() {
        throw new IllegalStateException("DummyLoggerMessageInterceptor is not meant to be registered with Rule Engine !");
    }

    @Override
    protected String getMessage(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
        // Throws because callers always pass the message in, so it never has to be read from the
        // parameters.
        throw new IllegalStateException("Should not be invoked");
    }

    @Override
    protected String getLoggerName(Object invokedObject, Object[] paramValues) {
        throw new IllegalStateException("Should not be invoked");
    }
}
