/*
 * Wraps a ServiceEndpointDefinition so it can be used wherever a CustomMatchPointDefinition is
 * expected. Each override reads straight from the wrapped definition. The name comes from its
 * definition name and the enabled state from its match-point rule. Equality and hashing are
 * delegated too, so two adapters over equal definitions are interchangeable as set or map keys.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;

/**
 * Exposes a {@link ServiceEndpointDefinition} as a {@link CustomMatchPointDefinition}.
 */
public class ServiceEndpointDefinitionAdapter extends CustomMatchPointDefinition {



    /**
     * Must be non-null: every override dereferences it on first use.
     */
    private ServiceEndpointDefinition delegate;

    /**
     * @param delegate the {@link ServiceEndpointDefinition} that supplies the match point rule, entry point type and name.
     */
    public ServiceEndpointDefinitionAdapter(ServiceEndpointDefinition delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public IMatchPointRule getMatchPointRule() {
        return delegate.getMatchPointRule();
    }

    @Override
    public String getEntryPointTypeString() {
        return delegate.getEntryPointTypeString();
    }

    @Override
    public String getName() {
        return delegate.getDefinitionName();
    }

    @Override
    public boolean isEnabled() {
        // Requires getMatchPointRule() to be non-null, and takes enabled from the rule rather than
        // from the definition itself.
        return delegate.getMatchPointRule().isEnabled();
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Only another adapter can compare equal; a plain CustomMatchPointDefinition carrying the
        // same data does not.
        if (other instanceof ServiceEndpointDefinitionAdapter) {
            ServiceEndpointDefinitionAdapter otherAdapter = (ServiceEndpointDefinitionAdapter)other;
            return delegate.equals(otherAdapter.delegate);
        }
        else
            return false;

    }

    public ServiceEndpointDefinition getDefinition() {
        return delegate;
    }
}
