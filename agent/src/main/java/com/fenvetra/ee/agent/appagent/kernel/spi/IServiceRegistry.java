package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Interface to enable lookup of Services, and locate them by name. Called by services to locate each other at runtime.
 */
public interface IServiceRegistry {

    /**
     * Finds a running service by its name or by its class.
     */
    Service getService(String serviceName);

    Service getService(Class aClass);
}
