/*
 * Dagger factory whose single INSTANCE constant, returned by create, builds a new
 * Http4sRequestReflector on each get call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import dagger.internal.Factory;

public enum Http4sRequestReflector_Factory implements Factory<Http4sRequestReflector> {

	INSTANCE;

    @Override
    public Http4sRequestReflector get() {
        return new Http4sRequestReflector();
    }

    public static Factory<Http4sRequestReflector> create() {
        return INSTANCE;
    }
}
