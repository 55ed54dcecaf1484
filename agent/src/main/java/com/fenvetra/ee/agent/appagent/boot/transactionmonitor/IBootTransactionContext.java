package com.fenvetra.ee.agent.appagent.boot.transactionmonitor;

/**
 * The part of the current transaction context that boot-loaded socket templates reach: they
 * bracket socket reads and writes and report bytes and time.
 */
public interface IBootTransactionContext
{
    /**
     * @return the call type the read is recorded under
     */
    int startOfSocketRead();

    /**
     * Closes the read opened by startOfSocketRead.
     */
    int endOfSocketRead();

    int startOfSocketWrite();

    int endOfSocketWrite();

    /**
     * Reports one read's time and byte count.
     */
    void socketBytesRead(long readTime, long bytesRead);

    void socketBytesWritten(long writeTime, long bytesWritten);
}
