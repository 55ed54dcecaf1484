/*
 * Keeps an RMI correlation header per thread in one shared instance, so code can store a header
 * and later read it back on the same thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

public class RMICorelationHolder
{
    private ThreadLocal<String> rmiCorelationHeader = new ThreadLocal<String>();
    private static RMICorelationHolder rmiCorelationHolder = new RMICorelationHolder();

    private RMICorelationHolder()
    {
    }

    public static RMICorelationHolder getRMICorelationHolder() {
        return rmiCorelationHolder;
    }

    public void setHeader(String header) {
        this.rmiCorelationHeader.set(header);
    }

    public String getHeader() {
        return this.rmiCorelationHeader.get();
    }

    /**
     * Sets null rather than removing the entry, so getHeader then returns null.
     */
    public void clear() {
        this.rmiCorelationHeader.set(null);
    }
}
