/*
 * A test on a list element's value; when returnOnFirstMatch is true, collect stops after the first
 * match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

public interface ImmutableListValueSearchMatch<T> {
    public boolean match(IADLogger logger, T value);
    public boolean returnOnFirstMatch();
}
