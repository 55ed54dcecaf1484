/*
 * A Dagger Factory held in a single enum constant. create returns that constant, and each get call
 * constructs a new EJBNamingSchemeParser.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming;

import dagger.internal.Factory;

public enum EJBNamingSchemeParser_Factory implements Factory<EJBNamingSchemeParser> {
    INSTANCE;

    @Override
    public EJBNamingSchemeParser get() {
        return new EJBNamingSchemeParser();
    }

    public static Factory<EJBNamingSchemeParser> create() {
        return INSTANCE;
    }
}
