/*
 * Contract for anything that takes an event source and reports success.
 */
package com.fenvetra.ee.agent.appagent.stream;

public interface EventGenerator<T> {

   public boolean consume(final T eventSource);
}
