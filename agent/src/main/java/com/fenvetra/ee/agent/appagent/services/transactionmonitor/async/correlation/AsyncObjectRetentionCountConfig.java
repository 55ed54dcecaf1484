/*
 * Holds an extractor configuration whose operation text may be a fixed count: the constructor
 * parses that text once, and callers check isStaticNumber before relying on getStaticNumber.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomObjectExtractor;
import com.fenvetra.ee.util.string.StringOperations;

public class AsyncObjectRetentionCountConfig extends CustomObjectExtractor
{
    private final int staticNumber;


    public AsyncObjectRetentionCountConfig(int type, String operation)
    {
        super(type, operation);
        // Parsed once here so later calls just read the field; -1 is passed as the fallback, so an
        // operation of "5" gives 5, while non-numeric text is expected to leave -1.
        staticNumber = StringOperations.safeParseInteger(this.operation, -1);
    }


    public boolean isStaticNumber()
    {
        // Zero and negatives count as no static number, so an operation of "0" or "-3" is treated
        // like non-numeric text.
        return staticNumber > 0;
    }


    public int getStaticNumber()
    {
        return staticNumber;
    }

    @Override
    public boolean equals(Object o)
    {
        // The cast below runs only after the superclass comparison succeeds; the static number
        // then adds one further condition.
        if (!super.equals(o))
        {
            return false;
        }

        AsyncObjectRetentionCountConfig that = (AsyncObjectRetentionCountConfig) o;
        return staticNumber == that.staticNumber;
    }

    @Override
    public int hashCode()
    {
        // Mixes the static number with the superclass hash, matching the fields equals compares,
        // so equal configs hash alike.
        int result = staticNumber;
        result = 31 * result + super.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "AsyncObjectRetentionCountConfig{" +
                "staticNumber=" + staticNumber +
                ", type=" + this.operationType +
                ", operation='" + operation + '\'' +
                '}';
    }
}
