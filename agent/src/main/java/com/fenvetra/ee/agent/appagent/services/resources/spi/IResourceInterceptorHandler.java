package com.fenvetra.ee.agent.appagent.services.resources.spi;

/**
 * This represents the Resource Interceptor Instance handler
 * that is returned from the Resource Interceptor
 */
public interface IResourceInterceptorHandler {
}
