/*
 * Per-call string-keyed stash that SDK plugin code fills and reads back. Storing under an existing
 * name replaces the value, a missing name fetches null, and clear empties it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.contexts.ISDKUserContext;

import java.util.HashMap;
import java.util.Map;

public class SDKUserContext implements ISDKUserContext {

    private final Map<String, Object> stash = new HashMap<String, Object>();

    public Map<String, Object> getStash() {
        return stash;
    }

    public void stashObject(String name, Object value) {
        stash.put(name, value);
    }

    public Object fetchObject(String name) {
        return stash.get(name);
    }

    public void clear() {
        stash.clear();
    }
}
