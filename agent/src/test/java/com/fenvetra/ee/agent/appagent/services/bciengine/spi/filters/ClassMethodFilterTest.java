package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.ALLMethodFilter;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A filter with only some parts set can be kept in and found in a hash set.
 */
class ClassMethodFilterTest {

    private static ClassMethodFilter methodOnly() {
        ClassMethodFilter filter = new ClassMethodFilter();
        filter.setMethodFilter(new ALLMethodFilter());
        return filter;
    }

    @Test
    void aPartlySetFilterIsFoundInAHashSet() {
        Set<ClassMethodFilter> filters = new HashSet<ClassMethodFilter>();
        filters.add(methodOnly());

        assertTrue(filters.contains(methodOnly()));
    }
}
