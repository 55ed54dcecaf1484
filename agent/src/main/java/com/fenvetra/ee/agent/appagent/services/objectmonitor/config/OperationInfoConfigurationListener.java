/*
 * Relays agent operations between configuration polling and an IAgentOperationsManager. Outgoing
 * requests carry the timestamp of the last operation info received plus the manager's status
 * update, or only -1 on a full update. Incoming responses pass new operations and cancellation ids
 * to the manager and record the response's timestamp.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.config;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.spi.IAgentOperationsManager;
import com.fenvetra.ee.controller.api.dto.AppAgentOperation;
import com.fenvetra.ee.rest.controller.request.AppAgentOperationInfo;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

import java.util.Collection;

public class OperationInfoConfigurationListener implements IServiceConfigListener {
	
	private IAgentOperationsManager opsMgr;
	private long appAgentOperationInfoTimestamp = -1;

	public OperationInfoConfigurationListener(IAgentOperationsManager opsMgr) {
		this.opsMgr = opsMgr;
	}

	public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest) {
		if (appAgentConfigRequest.isFullConfigUpdateRequested()) {
			// On a full update only the reset timestamp is sent, with no operation status
			// attached.
			appAgentConfigRequest.setAppAgentOperationInfoTimestamp(-1);
		}
		else {
			appAgentConfigRequest.setAppAgentOperationInfoTimestamp(appAgentOperationInfoTimestamp);
			appAgentConfigRequest.setAppAgentOperationStatus(opsMgr.getOperationsStatusUpdate());
		}
	}

	@SuppressWarnings("unchecked")
	public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData) {
		AppAgentOperationInfo operationsInfo = serviceConfigData.getAppAgentOperationInfo();
		if (null != operationsInfo) {
			Collection<AppAgentOperation> newOperations = operationsInfo.getNewOperations();
			Collection<Long> cancelOperationForAddIds = operationsInfo.getCancelOperationIds();
			// Additions are handed to the manager before cancellations, and empty collections are
			// not passed on.
			if (newOperations.size() > 0) {
				opsMgr.addOperations(newOperations);
			}
			if (cancelOperationForAddIds.size() > 0) {
				opsMgr.cancelOperations(cancelOperationForAddIds);
			}
		}
		// Read from the request itself, outside the null check, so it is updated even when no
		// operation info arrived.
		appAgentOperationInfoTimestamp = serviceConfigData.getAppAgentOperationInfoTimestamp();
	}

}
