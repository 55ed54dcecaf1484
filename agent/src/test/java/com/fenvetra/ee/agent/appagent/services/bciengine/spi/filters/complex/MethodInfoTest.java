package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The method signatures the logger rules match on (error(String, Object), error(Marker, String,
 * Object, Object)) are given as name followed by parameter types.
 */
class MethodInfoTest {

    @Test
    void loggerErrorSignatureListsEveryStringAfterTheNameAsParameter() {
        MethodInfo info = new MethodInfo("error", "org.slf4j.Marker", "java.lang.String", "java.lang.Object", "java.lang.Object");

        assertEquals("error", info.getMethodName());
        assertEquals("void", info.getReturnType());
        assertEquals(Arrays.asList("org.slf4j.Marker", "java.lang.String", "java.lang.Object", "java.lang.Object"),
                info.getParamsTypes());
    }

    @Test
    void twoStringsStillMeanNameAndReturnType() {
        MethodInfo info = new MethodInfo("getName", "java.lang.String");

        assertEquals("java.lang.String", info.getReturnType());
        assertEquals(0, info.getParamsTypes().size());
    }
}
