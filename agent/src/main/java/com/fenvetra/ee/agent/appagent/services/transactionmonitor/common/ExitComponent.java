package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.javalang.ADLong;

/**
 * An exit component inside this application (scope LOCAL): a registered backend, and once the
 * backend has been resolved to a tier, that tier's component id.
 */
public class ExitComponent extends AExitComponent {

    /**
     * A backend not (yet) resolved to a component; the component id is set later, if at all.
     */
    public ExitComponent(ADLong backendId) {
        super(backendId, ExitComponentScope.LOCAL);
    }

    /**
     * A backend resolved to the component (tier) with the given id.
     */
    public ExitComponent(ADLong componentId, ADLong backendId) {
        super(backendId, ExitComponentScope.LOCAL);
        // A null componentId leaves the component id unset, just as the one-argument constructor
        // does.
        if (componentId != null) {
            // Stored as the decimal text of the long, so 42 becomes "42".
            setComponentId(String.valueOf(componentId.get()));
        }
    }

    @Override
    public boolean isComponentIsAForeignAppId() {
        // Always false, because this class only ever uses scope LOCAL.
        return false;
    }
}
