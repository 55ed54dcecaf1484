/*
 * Supplies ResourceMonitorService instances to Dagger by taking one rule applier from the stored
 * provider on each get() and passing it to a new service; create wraps a provider in this factory.
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ResourceMonitorService_Factory implements Factory<ResourceMonitorService> {
    private final Provider<ResourceMonitorServiceRuleApplier> resourceMonitorServiceRuleApplierProvider;

    public ResourceMonitorService_Factory(Provider<ResourceMonitorServiceRuleApplier> resourceMonitorServiceRuleApplierProvider) {
        // Checked only when assertions are enabled; without -ea a null provider fails at the first
        // get().
        assert resourceMonitorServiceRuleApplierProvider != null;
        this.resourceMonitorServiceRuleApplierProvider = resourceMonitorServiceRuleApplierProvider;
    }

    @Override
    public ResourceMonitorService get() {
        return new ResourceMonitorService(resourceMonitorServiceRuleApplierProvider.get());
    }

    public static Factory<ResourceMonitorService> create(Provider<ResourceMonitorServiceRuleApplier> resourceMonitorServiceRuleApplierProvider) {
        return new ResourceMonitorService_Factory(resourceMonitorServiceRuleApplierProvider);
    }
}
