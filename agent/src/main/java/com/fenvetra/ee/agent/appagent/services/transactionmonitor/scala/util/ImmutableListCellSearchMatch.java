/*
 * A test on a whole list cell, not its value; cellSearch returns the first cell that passes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

public interface ImmutableListCellSearchMatch {
    public boolean match(IADLogger logger, Object cell);
}
