/*
 * Holds the end-to-end latency threshold in milliseconds and updates it when the threshold
 * property changes. LatencyMonitor returns this value to the demarcator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messageprocessing;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.concurrent.atomic.AtomicInteger;

public class LatencyMonitoringConfiguration implements IServicePropertyListener {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LatencyMonitoringConfiguration");
	/**
	 * Stays 0 until the property arrives. With 0, every latency above 0 ms counts as slow.
	 */
	private  AtomicInteger threshold = new AtomicInteger(0);

	@Override
	public void servicePropertyChanged(String serviceName,
			String propertyName, String newPropertyValue) {
		if(propertyName.equals("end-to-end-message-latency-threshold-millis")){
			// A value that cannot be parsed as an integer falls back to 0.
			Integer thres = StringOperations.safeParseInteger(newPropertyValue, 0);
			if(thres == 0){
				threshold.set(0);
			}else{
				threshold.set(thres);
			}
			logger.info("End to End latency montioring threshold set to [" + thres + "] ms");
		}

	}

	public int getThreshold(){
		return threshold.get();
	}

}
