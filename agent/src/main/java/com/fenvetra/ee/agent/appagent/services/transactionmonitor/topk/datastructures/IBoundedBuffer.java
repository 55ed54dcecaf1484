/*
 * A two-operation buffer contract of offer and poll, implemented by BoundedCLQ.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures;

public interface IBoundedBuffer<E> {
    void offer(E e);
    E poll();
}
