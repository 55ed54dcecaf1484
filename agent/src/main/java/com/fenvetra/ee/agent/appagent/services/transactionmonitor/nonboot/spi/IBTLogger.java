/*
 * Declares callbacks for logging when a business transaction is identified, excluded or dropped,
 * each keyed by a name and type string, and for clearing a list of registered names.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import java.util.List;

public interface IBTLogger {

    public void logBtIdentified(String s, String type, boolean btIdentified);

    public void logBTExclude(String s, String type, boolean b);

    public void clearRegisteredNames(List<String> s);

    void logDroppedBT(String s, String type, boolean b, boolean c);
}
