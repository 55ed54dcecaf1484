/*
 * Checked exception for limiter refusals, constructible only within this package.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class TransformationLimitExceededException extends Exception
{
    TransformationLimitExceededException(String s)
    {
        super(s);
    }
}
