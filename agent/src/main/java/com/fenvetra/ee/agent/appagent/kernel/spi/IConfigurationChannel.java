/*
 * Read access to the agent's link with the controller: registration and enablement flags,
 * controller host, port, version and GUID, and the identifiers the controller assigned to the
 * node, component, application and account. Listeners can be added for service configuration
 * changes, registration completion, connectivity events and controller GUID updates.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.config.IConnectivityEventListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.util.httpclient.HttpProxyCredential;
import com.fenvetra.ee.util.version.ControllerVersion;

public interface IConfigurationChannel
{
	public IConfigurationChannelContext getConfigurationContext();

	public String getAccountKey();

	public boolean isStopReportingData();

	public boolean isInitialized();
	
	public boolean isControllerCommunicationActive();
	public boolean isRegisteredAndAgentEnabled();

	public String getControllerHost();
	
	public int getControllerPort();
	
	public String getMachineID();

	public String getNodeIDString();

	/**
	 * The node ID is exposed both as a string and as a long, and the component ID below follows
	 * the same pattern.
	 */
	public long getNodeID();

	public String getComponentIDString();

	public long getComponentID();

	public String getApplicationID();

	public String getVendorID();

	public String getServerID();
	
	public IControllerTimeSkewHandler getSkewHandler();

	public boolean isTestMode();
	/**
	 * The only setter among these getters; it records the server version as a string.
	 */
	public void setServerVersion(String version);

	public boolean isAgentEnabled();

	public boolean isRegistered();

	public String getApplicationName();

	public String getComponentName();

	public String getComponentNodeName();

	public String getUniqueHostInformation();
	public ControllerVersion getControllerVersion();

	public void addListener(String serviceName, IServiceConfigListenerBase iDynamicClientConfigChangeListener);
	
	public String getAccountGUID();
	public String getControllerGUID();
	public boolean isSelfService();
	
	public boolean isComponentNameGenerated();

	/**
	 * Registration and deregistration take the same listener instance, so a listener removed below
	 * must be the object that was added here.
	 */
	public void registerRegistrationCompleteListener(IConfigChannelRegistrationCompleteListener listener);
	
	public void deregisterRegistrationCompleteListener(IConfigChannelRegistrationCompleteListener listener);

	public void receivedContinuingTranFromSameComponent(String getuId);

	public boolean isSupportCrossAppCorrelation();

	public int getFullConfigRequestsCount();

	public void addEventListener(IConnectivityEventListener eventListener);
	
	public void addMetricAggregatorFactory(IMetricAggregatorFactory metricAggregatorFactory);

    public HttpProxyCredential getHttpProxyCredential();

	/**
	 * Reuses the registration-complete listener type, so one implementation can serve both this
	 * and registerRegistrationCompleteListener.
	 */
	void registerControllerGuidUpdateListener(IConfigChannelRegistrationCompleteListener iConfigChannelRegistrationCompleteListener);
}
