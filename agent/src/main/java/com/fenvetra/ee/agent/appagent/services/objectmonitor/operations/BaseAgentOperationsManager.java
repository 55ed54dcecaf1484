/*
 * Routes agent operations to up to three services supplied by a subclass: log capture, thread dump
 * and leak detection. Any of these may be null, and a null service is skipped. addOperations hands
 * one shared list to each service in turn, and whatever a service reports as processed is removed,
 * so later services see only what is left. Cancelling passes the same ids to every service, and
 * status polling merges each service's map into one.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.spi.IAgentOperationsManager;
import com.fenvetra.ee.controller.api.constants.AppAgentOperationStatus;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseAgentOperationsManager implements IAgentOperationsManager {

	@Override
	public abstract void hotEnable();

	@Override
	public abstract void hotDisable();

	@Override
	public void addOperations(Collection<AppAgentOperation> newOperations) {
		// Working copy, so removals never touch the caller's collection.
		List<AppAgentOperation> operations = new ArrayList<AppAgentOperation>();
		CollectionHelper.addAll(operations, newOperations);
		// Order matters: a service whose filter keeps everything, as the leak-detection service in
		// this document does, would take operations meant for any service queried after it.
		_addOperations(operations, getAgentLogCaptureService());
		_addOperations(operations, getAgentThreadDumpService());
		_addOperations(operations, getLeakDetectionService());
	}

	private void _addOperations(List<AppAgentOperation> newOperations, IAgentOperationService service) {
		if (service != null) {
			Collection<AppAgentOperation> list = service.filter(newOperations);
			Collection<AppAgentOperation> processedOperations = service.addOperations(list);

			if (processedOperations != null) {
				for (AppAgentOperation nextSuccessfulOp : processedOperations) {
					// remove uses equals and drops one matching entry per processed operation.
					newOperations.remove(nextSuccessfulOp);
				}
			}
		}
	}

	private void _cancelOperations(Collection<Long> cancelOperationForAddIds, IAgentOperationService service) {
		if (service != null) {
			service.cancelOperations(cancelOperationForAddIds);
		}
	}

	public void cancelOperations(Collection<Long> cancelOperationForAddIds) {
		_cancelOperations(cancelOperationForAddIds, getAgentLogCaptureService());
		_cancelOperations(cancelOperationForAddIds, getAgentThreadDumpService());
		_cancelOperations(cancelOperationForAddIds, getLeakDetectionService());
	}

	public Map<Long, AppAgentOperationStatus> getOperationsStatusUpdate() {
		Map<Long, AppAgentOperationStatus> status = new HashMap<Long, AppAgentOperationStatus>();
		getStatus(status, getAgentLogCaptureService());
		getStatus(status, getLeakDetectionService());
		// putAll in this order lets a later service's entry replace an earlier one for the same
		// id.
		getStatus(status, getAgentThreadDumpService());
		return status;
	}

	private void getStatus(Map<Long, AppAgentOperationStatus> status, IAgentOperationService service) {
		if (null != service) {
			Map<Long, AppAgentOperationStatus> statusMap = service.getOperationStatusUpdates();
			if (null != statusMap) {
				status.putAll(statusMap);
			}
		}
	}

	public abstract IAgentThreadDumpService getAgentThreadDumpService();

	public abstract IAgentLogCaptureService getAgentLogCaptureService();

	public abstract IMemoryLeakDetectionService getLeakDetectionService();

	/**
	 * Keeps operations whose name is in names, in list order and with duplicates; e.g. names {A}
	 * over [A, B, A] gives [A, A].
	 */
	public static Collection<AppAgentOperation> filter(Collection<AppAgentOperation> list, String[] names) {
		List<AppAgentOperation> newList = new ArrayList<AppAgentOperation>();
		final Set<String> namesList = CollectionHelper.asSet(names);
		for (AppAgentOperation op : list) {
			if (namesList.contains(op.getOperationName())) {
				newList.add(op);
			}
		}
		return newList;
	}

}
