/*
 * Dagger factory written as a single enum constant. Each get call returns a new
 * BTDataLifecycleManager, and create hands out the one shared INSTANCE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import dagger.internal.Factory;

public enum BTDataLifecycleManager_Factory implements Factory<BTDataLifecycleManager> {

    INSTANCE;

    @Override
    public BTDataLifecycleManager get() {
        return new BTDataLifecycleManager();
    }

    public static Factory<BTDataLifecycleManager> create() {
        return INSTANCE;
    }
}
