/*
 * Dagger factory that builds a SnapshotMetricHolder from an IMetricHandler provider; each get()
 * constructs a new holder and asks the provider for a handler again.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SnapshotMetricHolder_Factory implements Factory<SnapshotMetricHolder> {

	private final Provider<IMetricHandler> metricHandlerProvider;

	public SnapshotMetricHolder_Factory(Provider<IMetricHandler> metricHandlerProvider) {
		// The assert only fires when assertions are enabled; otherwise a null provider fails
		// later, in get().
		assert metricHandlerProvider != null;
		this.metricHandlerProvider = metricHandlerProvider;
	}

	@Override
	public SnapshotMetricHolder get() {
		return new SnapshotMetricHolder(
				metricHandlerProvider.get());
	}

	public static Factory<SnapshotMetricHolder> create(Provider<IMetricHandler> metricHandlerProvider) {
		return new SnapshotMetricHolder_Factory(metricHandlerProvider);
	}
}
