/*
 * Checks that parsing a sensitive-data applies-to list ignores spaces after commas and maps each
 * entry to its type.
 */
package com.fenvetra.ee.agent.util.scrub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class SensitiveDataConfigParserTest
{
    @Test
    void appliesToListWithSpacesAfterCommas()
    {
        assertEquals(EnumSet.of(SensitiveDataConfig.Type.JMX_MBEANS, SensitiveDataConfig.Type.HTTP_HEADERS),
            SensitiveDataConfigParser.parseAppliesTo("jmx-mbeans, http-headers"));
    }
}
