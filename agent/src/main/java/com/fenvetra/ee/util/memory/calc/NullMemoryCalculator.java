/*
 * Supplies a memory calculator whose calculateSize always returns zero and walks no object graph;
 * the constructor only passes the instrumentation and logger on to AMemoryCalculator.
 */
package com.fenvetra.ee.util.memory.calc;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.memory.AMemoryCalculator;

import java.lang.instrument.Instrumentation;

/**
 * Memory calculator that always reports a size of zero.
 */
public class NullMemoryCalculator extends AMemoryCalculator
{

    public NullMemoryCalculator(Instrumentation instrumentation, ILogger logger)
    {
        super(instrumentation, logger);
    }

    @Override
    protected long calculateSize()
    {
        return 0;
    }

}
