package com.fenvetra.ee.agent.appagent.boot.intf;

/**
 * Added to instrumented request objects so they carry their async exit correlation info.
 */
public interface IAsyncExitCorrelationTemplate
{
    /**
     * Typed Object so this boot interface needs no agent type.
     */
    Object getAsyncExitCorrelationInfo();

    void setAsyncExitCorrelationInfo(Object asyncExitCorrelationInfo);
}
