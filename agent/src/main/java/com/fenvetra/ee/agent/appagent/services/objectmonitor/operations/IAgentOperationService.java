/*
 * Contract the operations manager drives: filter picks candidate operations, addOperations returns
 * the ones it consumed, cancelOperations takes ids, and getOperationStatusUpdates reports statuses
 * keyed by operation id. hotEnable and hotDisable switch the service on and off.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

import java.util.Collection;
import java.util.Map;

public interface IAgentOperationService {
	public Collection<AppAgentOperation> filter(Collection<AppAgentOperation> list);
	public void hotEnable();
	public void hotDisable();

	public Collection<AppAgentOperation> addOperations(Collection<AppAgentOperation> newOperations);
	public void cancelOperations(Collection<Long> cancelOperationForAddIds);
	public Map<Long, AppAgentOperationStatus> getOperationStatusUpdates();
}
