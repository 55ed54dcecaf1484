/*
 * Dagger factory that builds a new NetVizSocketEventUtility on each get call; create returns the
 * single enum constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import dagger.internal.Factory;

public enum NetVizSocketEventUtility_Factory implements Factory<NetVizSocketEventUtility> {
     INSTANCE
    ;

    @Override
    public NetVizSocketEventUtility get() {
      return new NetVizSocketEventUtility();
    }

    public static Factory<NetVizSocketEventUtility> create() {
        return INSTANCE;
    }
}
