/*
 * Contract for parsing a custom rule's XML-backed configuration context into a transformation rule
 * context.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors;

import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;

public interface ICustomInterceptorConfigParser {
    public ATransformationRuleContext parse(CustomRuleConfigurationContext configurationContext);
}
