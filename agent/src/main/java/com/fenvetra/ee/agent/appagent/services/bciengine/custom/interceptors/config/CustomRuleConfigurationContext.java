/*
 * Carries a custom rule's raw configuration XML element as a transformation rule context and
 * derives its hash and equality from that element.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.util.collections.EqualsUtil;

public class CustomRuleConfigurationContext
extends ATransformationRuleContext {
    private final Element configurationElement;

    public CustomRuleConfigurationContext(Element configuration) {
        this.configurationElement = configuration;
    }

    public Element getConfigurationElement() {
        return this.configurationElement;
    }

    @Override
    protected int _hashCode() {
        // A missing element hashes to the constant 23, so a context without configuration still
        // yields a fixed value.
        return this.configurationElement == null ? 23 : this.configurationElement.hashCode();
    }

    @Override
    protected boolean _equals(ATransformationRuleContext other) {
        // The cast assumes that other is also a CustomRuleConfigurationContext.
        return EqualsUtil.safeCompareObjects(this.configurationElement, ((CustomRuleConfigurationContext)other).configurationElement);
    }
}
