package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * Two rules with the same filter and interceptor are one rule only when their contexts are equal.
 */
class ATransformationRuleContextTest {

    static class NameContext extends ATransformationRuleContext {
        final String name;

        NameContext(String name) {
            this.name = name;
        }

        @Override
        protected boolean _equals(ATransformationRuleContext other) {
            return name.equals(((NameContext) other).name);
        }

        @Override
        protected int _hashCode() {
            return name.hashCode();
        }
    }

    static class OtherNameContext extends NameContext {
        OtherNameContext(String name) {
            super(name);
        }
    }

    @Test
    void contextsOfOneClassCompareByTheirData() {
        assertEquals(new NameContext("a"), new NameContext("a"));
        assertEquals(new NameContext("a").hashCode(), new NameContext("a").hashCode());
        assertNotEquals(new NameContext("a"), new NameContext("b"));
    }

    @Test
    void contextsOfDifferentClassesAreNeverEqualAndNullIsNotAContext() {
        // _equals of NameContext would say true; the class check must come first
        assertNotEquals(new NameContext("a"), new OtherNameContext("a"));
        assertNotEquals(new OtherNameContext("a"), new NameContext("a"));
        assertNotEquals(new NameContext("a"), null);
    }
}
