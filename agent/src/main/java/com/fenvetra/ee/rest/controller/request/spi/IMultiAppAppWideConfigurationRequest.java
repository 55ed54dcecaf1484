package com.fenvetra.ee.rest.controller.request.spi;

/**
 * Application-wide configuration for agents that serve several applications. The Java agent does
 * not use it.
 */
public interface IMultiAppAppWideConfigurationRequest extends IAgentRequest {
}
