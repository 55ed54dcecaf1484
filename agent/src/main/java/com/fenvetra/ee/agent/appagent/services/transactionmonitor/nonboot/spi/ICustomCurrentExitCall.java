package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;

/**
 * An exit call made through a custom exit point: it knows the definition that matched it, and
 * whether the definition's name, rather than its identifying properties, names the backend.
 */
public interface ICustomCurrentExitCall {

    CustomExitPointDefinition getExitPointDefinition();

    /**
     * When this is true, the name from getExitPointDefinition names the backend.
     */
    boolean isUsingDefinitionNameForIdentifyingProperties();
}
