/*
 * Supplies IbmBpmUtils to Dagger through one enum constant; every get() builds a new instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm;

import dagger.internal.Factory;

public enum IbmBpmUtils_Factory implements Factory<IbmBpmUtils> {

    INSTANCE;

    @Override
    public IbmBpmUtils get() {
        return new IbmBpmUtils();
    }

    public static Factory<IbmBpmUtils> create() {
        return INSTANCE;
    }
}
