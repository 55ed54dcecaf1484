/*
 * Checks that a guid segment at the end of a correlation header stops at its closing star.
 */
package com.fenvetra.ee.util.string;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StringOperationsTest
{
    @Test
    void guidAsTheLastSegmentEndsAtItsClosingStar()
    {
        assertEquals("ab12", StringOperations.getGUIDFromCorrelationHeader("*BTName=x*guid=ab12*"));
    }
}
