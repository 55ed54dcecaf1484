/*
 * Declares equals and hashCode as the contract by which error keys are compared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

public interface ErrorKey
{
    public boolean equals(Object obj);

    public int hashCode();
}
