/*
 * Both the method and fast delegator interfaces extend these members;
 * MethodInterceptorDelegatorBoot passes its privileged-action flag and logger to each delegator
 * its factory creates, when those are set.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Switches and logging shared by the interceptor delegators.
 */
public interface IBaseMethodInterceptorDelegator
{
    boolean isDisabled();

    void disable();

    void enable();

    void setAgentDisabled(boolean value);

    void safeWarn(String msg, Throwable t);

    void safeError(Throwable t);

    void setUsePrivilegedAction(boolean usePrivilegedAction);

    void setLogger(IAgentBootLogger newLogger);
}
