/*
 * Single-instance Dagger factory whose get builds a new NettyUtils on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import dagger.internal.Factory;

public enum NettyUtils_Factory implements Factory<NettyUtils> {
    INSTANCE;

    @Override
    public NettyUtils get() {
        return new NettyUtils();
    }

    public static Factory<NettyUtils> create() {
        return INSTANCE;
    }
}
