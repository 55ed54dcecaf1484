package com.appdynamics.instrumentation.sdk.contexts;

/**
 * A plugin's scratch space for one call on one thread: what a plugin stashes at method begin
 * (or while marshalling) it can fetch again later in the same call.
 */
public interface ISDKUserContext {

    void stashObject(String name, Object value);

    /**
     * Returns what stashObject stored under this name earlier in the same call.
     */
    Object fetchObject(String name);
}
