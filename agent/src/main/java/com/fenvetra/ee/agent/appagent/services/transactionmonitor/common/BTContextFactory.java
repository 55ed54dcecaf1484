/*
 * Each call to createNewBTContext returns a new BTContext typed as IBTContext; no instance is kept
 * or reused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BTContextFactory {

    @Inject
    public BTContextFactory() {
    }

    public IBTContext createNewBTContext() {
        return new BTContext();
    }
}
