/*
 * Dagger factory that builds a new NetvizSocketEntryRegistry on each get call; create returns the
 * single enum constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import dagger.internal.Factory;

public enum NetvizSocketEntryRegistry_Factory implements Factory<NetvizSocketEntryRegistry> {
     INSTANCE
    ;

    @Override
    public NetvizSocketEntryRegistry get() {
      return new NetvizSocketEntryRegistry();
    }

    public static Factory<NetvizSocketEntryRegistry> create() {
        return INSTANCE;
    }
}
