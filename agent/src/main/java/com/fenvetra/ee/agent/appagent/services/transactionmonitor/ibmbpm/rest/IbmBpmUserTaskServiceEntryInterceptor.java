/*
 * Entry interceptor for user-task service requests, built on ServletInterceptor. It extracts the
 * HTTP request from the intercepted object through IbmBpmUtils, supplies no response object, and
 * fills a cached IbmBpmUserTaskServiceRequest payload using the thread-local holder, the naming
 * configuration and IbmBpmUtils. Afterwards, unless the data collector configuration is disabled,
 * it copies the actual URL, the basic data, the service name and the activity name from that
 * payload into the current transaction for the configured data scopes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmConstants;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmDataCollectorConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IbmBpmUserTaskServiceEntryInterceptor extends ServletInterceptor implements IbmBpmConstants {
	
	private static final String INTERCEPTOR = "IbmBpmUserTaskServiceEntryInterceptor";
	private static final String NAME = "com.fenvetra." + INTERCEPTOR;
	private static final String DESC = "entry.ibmbpm.rest." + INTERCEPTOR;
	private static final int ID = FastInterceptorClassRegistry.Id.IbmBpmUserTaskServiceEntryInterceptor.ordinal();
	
	private final IbmBpmUtils ibmBpmUtils;
	private final IbmBpmUserTaskThreadLocalHolder ibmBpmUserTaskThreadLocalHolder;
	private final IbmBpmUserTaskBTNamingConfiguration ibmBpmUserTaskBTNamingConfiguration;
	private final IbmBpmDataCollectorConfiguration ibmBpmDataCollectorConfiguration;
	/**
	 * Captured once, in the constructor, from dataCollectorConfiguration.getDataScopes() and
	 * reused for every request.
	 */
	private final Set<DataScope> dataScopes;

	@Inject
	public IbmBpmUserTaskServiceEntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager,
			IbmBpmUserTaskThreadLocalHolder threadUtil,
			IbmBpmUserTaskBTNamingConfiguration btNamingConfiguration,
			IbmBpmDataCollectorConfiguration dataCollectorConfiguration,
			IbmBpmUtils ibmBpmUtils) {
		super(args, configManager);
		this.ibmBpmUtils = ibmBpmUtils;
		this.ibmBpmUserTaskThreadLocalHolder = threadUtil;
		this.ibmBpmUserTaskBTNamingConfiguration = btNamingConfiguration;
		this.ibmBpmDataCollectorConfiguration = dataCollectorConfiguration;
		this.dataScopes = dataCollectorConfiguration.getDataScopes();
	}

	@Override
	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESC;
	}
	
	@Override
	public String getLoggerName() {
		return "com.fenvetra.tm.ibmbpm." + INTERCEPTOR;
	}

	@Override
	protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
		return ibmBpmUtils.extractRequestFromObject(logger, invokedObject);
	}

	@Override
	protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
		// No response object is extracted; the superclass always receives null here.
		return null;
	}

	@Override
	protected ServletRequest initRequestPayload(IBTContext btContext,
			Object httpRequest, Object invokedObject,
			String className) {
		
		// The payload instance comes from the btContext cache and may be reused. Its
		// loaded-parameters flag is therefore reset to false before init, so a reused instance
		// does not keep the value left from an earlier use.
		IbmBpmUserTaskServiceRequest payload = (IbmBpmUserTaskServiceRequest) btContext.getCachedPayloadInstance(IbmBpmUserTaskServiceRequest.class);
		payload.setAppHasLoadedParameters(false);
		
		return payload.init(httpRequest, invokedObject, className, ibmBpmUserTaskThreadLocalHolder, ibmBpmUserTaskBTNamingConfiguration, ibmBpmUtils);
	}
	
	@Override
	protected void addCustomDataForSnapshotAndAnalytics(
			IBTContext btContext,
			IMatchPointPayload payload,
			boolean snapshotEnabled) {
		
		// When collection is disabled, nothing is added for snapshots or analytics, whatever the
		// value of snapshotEnabled.
		if (!ibmBpmDataCollectorConfiguration.isDisabled()) {
			// The cast relies on initRequestPayload having produced this payload type for the same
			// request.
			IbmBpmUserTaskServiceRequest ibmBpmPayload = (IbmBpmUserTaskServiceRequest) payload;
			ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
			
			String actualUrl = ibmBpmPayload.getUrl();
			
			// The order is: the URL through the naming configuration, then the basic data, then
			// the service and activity names under fixed labels. Every step writes to the same ctc
			// and dataScopes, and snapshotEnabled is passed to every IbmBpmUtils call but not to
			// the URL step.
			ibmBpmUserTaskBTNamingConfiguration.addActualUrlToSnapshotData(logger, actualUrl, ctc, dataScopes);
			ibmBpmUtils.addBasicIbmBpmData(ctc, dataScopes, ibmBpmPayload, snapshotEnabled);
			ibmBpmUtils.addIbmBpmData("SERVICE NAME", ibmBpmPayload.getServiceName(), ctc, dataScopes, snapshotEnabled);
			ibmBpmUtils.addIbmBpmData("ACTIVITY NAME", ibmBpmPayload.getActivityName(), ctc, dataScopes, snapshotEnabled);
		}
	}
	
}
