/*
 * Builds a cache key string for a custom exit call. It starts with the exit point definition's
 * name, unless the call identifies by definition name or the name is missing, and adds " - " when
 * properties follow. Property values, not keys, are then joined by dots in the map's iteration
 * order. For example, name Orders with values a and b gives "Orders - a.b".
 */
package com.fenvetra.ee.agent.util.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICustomCurrentExitCall;

import java.util.Iterator;
import java.util.Map;

public class GenerateCustomBackendResolverCacheableName {
  public static String generateCacheableName(Map<String, String> props, ICustomCurrentExitCall currentExitCall) {
    StringBuilder sb = new StringBuilder();
    if ((currentExitCall != null) &&
        (!currentExitCall.isUsingDefinitionNameForIdentifyingProperties()) &&
        (currentExitCall.getExitPointDefinition() != null) &&
        (currentExitCall.getExitPointDefinition().getName() != null)) {
      sb.append(currentExitCall.getExitPointDefinition().getName());
      if ((props != null) && (props.size() > 0)) {
        sb.append(" - ");
      }
    }

    int count = 0;
    if (props != null) {
      Iterator<String> keyIterator = props.keySet().iterator();
      while (keyIterator.hasNext()) {
        String key = keyIterator.next();
        sb.append(props.get(key));
        count++;
        // Checking count against the size puts dots only between values: three values give two
        // dots and none after the last.
        if (count < props.size()) {
          sb.append(".");
        }
      }
    }
    return sb.toString();
  }
}
