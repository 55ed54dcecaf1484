/*
 * Ends async exit calls started through the SDK, matching each one by the object used when the
 * call began. endExitCall drives the inherited begin-tracking path with the identifying properties
 * as the only argument. The overrides then supply the SDK registration info and use the invoked
 * object as payload. They also rebuild the exit call from the correlation info registered for that
 * object. The snapshot detail and exit point type come from the current external call marker. The
 * class is marked @Singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.SDKExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SDKAsyncExitPointEndInterceptor extends AAsyncExitPointEndInterceptor {

	private static final String NAME = "com.fenvetra.SDKAsyncExitPointEndInterceptor";
	private static final String DESC = "exit.SDKAsyncExitPointEndInterceptor";

	private final ADDRegistrationInfo asyncSdkExitRegInfo;
	private final CustomExternalCallDelegate externalCallDelegate;

	@Inject
	public SDKAsyncExitPointEndInterceptor(AFTEPConstructorArgs args,
										   AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
										   AsyncExitADDRegistrar exitADDRegistrar,
										   CustomExternalCallDelegate externalCallDelegate,
										   SensitiveDataScrubber sensitiveDataScrubber) {
		super(args, exitADDRegistrar, sensitiveDataScrubber);
		// Fetched once at construction; getADDRegistrationInfo returns it for every transformation
		// id.
		asyncSdkExitRegInfo = asyncExitADDRegInfoRegistry.getSdkExitADDRegInfo();
		this.externalCallDelegate = externalCallDelegate;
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
	protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
		return asyncSdkExitRegInfo;
	}

	/**
	 * The payload is the invoked object itself; arguments, return value and transformation id are
	 * ignored.
	 */
	@Override
	protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
		return invokedObject;
	}
	
	@Override
	protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
		// Null when no external call marker is current, so the snapshot gets no detail string.
		CustomExternalCallMarker marker = externalCallDelegate.getCurrentExternalCallMarker();
		return marker == null ? null : marker.getInvokedServiceDisplayName();
	}

	@Override
	protected CurrentExitCall createCurrentExitCall(
			IBTContext btContext,
			AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
			Object invokedObject, String className, String methodName,
			Object[] paramValues, int transformationId) {
		// Start times in ms and ns and the snapshot exit call come from the correlation info
		// recorded when the call began, so the exit call is timed from that original start rather
		// than from this call.
		AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(invokedObject);
		//no correlation info is registered for this object, so there is no exit call to end
		if(correlationInfo == null) {
			return null;
		}
		return new SDKExitCall(this, correlationInfo.getStartTimeInMS(), correlationInfo.getStartTimeInNS(), 0, null, false, null,
                correlationInfo.getSnapshotExitCall());
	}
	
	@Override
	protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,  
													Object invokedObject,
													String className,
													String methodName,
													Object[] paramValues,
													Throwable thrownException,
													Object returnValue,
													SnapshotExitCall exitCallDetail) {
		// Same marker lookup as getSnapshotDetailString; none of the other arguments are used.
		CustomExternalCallMarker marker = externalCallDelegate.getCurrentExternalCallMarker();
		exitCallDetail.setDetailString(marker == null ? null : marker.getInvokedServiceDisplayName());
	}
	
	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject,
													  String className,
                                                      String methodName,
                                                      Object[] paramValues,
                                                      Throwable thrownException,
													  Object returnValue,
													  IRequestDataStore context,
                                                      CurrentExitCall exitCall) {
		// A new resolver is built on every call, and none of the call's arguments are passed to
		// it.
		return new SDKAsyncExitPointEndResolver();
	}

	/**
	 * Empty class and method names and transformation id 0 are passed, and the overrides here
	 * ignore them; identifyingProps travels as the only element of paramValues. Example:
	 * endExitCall(handle, props) looks up correlation info for handle, and if none is registered
	 * no exit call is created.
	 */
	public void endExitCall(Object invokedObject, Map<String, String> identifyingProps) {
		super.onMethodBeginTracked(invokedObject,"","",new Object[]{identifyingProps},0);
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		CustomExternalCallMarker marker = externalCallDelegate.getCurrentExternalCallMarker();
		// Falls back to CUSTOM_ASYNC when no marker is current; otherwise the marker's own exit
		// point type is used.
		return marker == null ? TransactionExitPointType.CUSTOM_ASYNC : marker.getExitPointType();
	}
}
