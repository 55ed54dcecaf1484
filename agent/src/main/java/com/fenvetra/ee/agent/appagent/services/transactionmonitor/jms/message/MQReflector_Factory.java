/*
 * Dagger factory held in a single enum constant. Each get call builds a new MQReflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import dagger.internal.Factory;

public enum MQReflector_Factory implements Factory<MQReflector> {
    INSTANCE;

    @Override
    public MQReflector get() {
        return new MQReflector();
    }

    public static Factory<MQReflector> create() {
        return INSTANCE;
    }
}
