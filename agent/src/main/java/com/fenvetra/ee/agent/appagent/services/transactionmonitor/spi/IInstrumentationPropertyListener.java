/*
 * Callback that receives a property name together with its new set of string values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

import java.util.Set;

public interface IInstrumentationPropertyListener {
    void instrumentationPropertyChanged(String propertyName, Set<String> values);
}
