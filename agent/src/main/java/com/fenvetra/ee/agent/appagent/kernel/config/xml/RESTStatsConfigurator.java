/*
 * Links two kernel properties to RESTRequestTrackingManager: init passes the log directory on and
 * registers this object as the listener for both keys, after which each change to either key is
 * parsed and pushed into the manager.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.config.KernelProperties;
import com.fenvetra.ee.agent.commonservices.IPropertyChangeListener;
import com.fenvetra.ee.rest.RESTRequestTrackingManager;
import com.fenvetra.ee.util.string.StringOperations;

public class RESTStatsConfigurator implements IPropertyChangeListener {
	
	public static final String REST_TRACKING_ENABLED = "rest-stats-tracking-enabled";

	public static final String REST_TRACKING_FREQUENCY_IN_SECONDS = "rest-stats-tracking-frequency-in-seconds";
	
	public void init(String logsDir){
		
		RESTRequestTrackingManager.setLogDir(logsDir);
		KernelProperties.getKernelProperties().addListener(REST_TRACKING_ENABLED, this);
		KernelProperties.getKernelProperties().addListener(REST_TRACKING_FREQUENCY_IN_SECONDS, this);
	}

	@Override
	public void propertyChanged(String propertyName, String newPropertyValue) {
		if(propertyName.equals(REST_TRACKING_ENABLED)){
			RESTRequestTrackingManager.setRestRequestTrackingEnabled(StringOperations.safeParseBoolean(newPropertyValue,false));
		}else if(propertyName.equals(REST_TRACKING_FREQUENCY_IN_SECONDS)){
			// false and 60 are passed as the fallback values for the enabled flag and the report
			// frequency in seconds; any other property name falls through both branches and is
			// ignored.
			RESTRequestTrackingManager.setStatsReportFrequencyInSeconds(StringOperations.safeParseInteger(newPropertyValue, 60));
		}
		
	}
	
	

}
