package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ALLBasicClassFilter;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A class filter with only some filters set can be kept in and found in a hash set.
 */
class ClassFilterTest {

    private static ClassFilter basicOnly() {
        ClassFilter filter = new ClassFilter();
        filter.setBasicClassFilter(new ALLBasicClassFilter());
        return filter;
    }

    @Test
    void aPartlySetFilterIsFoundInAHashSet() {
        Set<ClassFilter> filters = new HashSet<ClassFilter>();
        filters.add(basicOnly());

        assertTrue(filters.contains(basicOnly()));
    }
}
