/*
 * Single-instance Dagger factory whose get builds a new OkHttpClientRules, and so a fresh rule
 * set, on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import dagger.internal.Factory;

public enum OkHttpClientRules_Factory implements Factory<OkHttpClientRules> {

    INSTANCE;

    @Override
    public OkHttpClientRules get() {
        return new OkHttpClientRules();
    }

    public static Factory<OkHttpClientRules> create() {
        return INSTANCE;
    }
}
