/*
 * Holds the on/off switch for end-to-end latency monitoring and instruments the methods that mark
 * the end of an async transaction. The constructor registers two listeners:
 * LatencyMonitoringConfiguration for the threshold property, and this object for the demarcator
 * list and the enable flag. It also binds AsyncTransactionEndDemarcator in the boot interceptor
 * registry. configure sets the initial enable state, and later property changes either rebuild the
 * set of interception rules or flip the flag. The demarcator reads isEnabled and
 * getLatencyThreshold on every intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messageprocessing;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class LatencyMonitor implements IServicePropertyListener {
	 private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LatencyMonitor");
	 public static final String SEPARATOR = "/";
	 private final LatencyMonitoringConfiguration monitoringConfig;
	 private final BCIRuleApplier bciRuleApplier;
	 /**
	  * Starts as true, so monitoring is on until a property turns it off. The flag is atomic, so a
	  * change made by the config thread is visible to the threads running the interceptor.
	  */
	 private final AtomicBoolean enabled = new AtomicBoolean(true);
	 
	 public LatencyMonitor(IConfigManager configManager, IBCIEngineService bciEngine){
		 monitoringConfig = new LatencyMonitoringConfiguration(); 
		 configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", "end-to-end-message-latency-threshold-millis", monitoringConfig);
		 configManager.registerConfigPropertyChangeListener("TransactionMonitoringService",  
				new String[]{"async-transaction-demarcator" , "enable-latency-monitoring"}, this);
		 bciRuleApplier = new BCIRuleApplier(logger, bciEngine); 
		 InterceptorClassRegistryBoot.bindClass(AsyncTransactionEndDemarcator.class.getName(), AsyncTransactionEndDemarcator.class);
	 }
	
	/**
	 * A null property map or a missing enable key leaves the current state unchanged.
	 */
	public void configure(IServiceConfig serviceConfig){
		Map<String, String> props = serviceConfig.getConfigProperties();
		if(props == null){
			return;
		}
		
		String enabledPropValue = props.get("enable-latency-monitoring"); 
		if(enabledPropValue!=null){
			setEnabledFromProp(enabledPropValue);
		}
	}
	
	@Override
	public void servicePropertyChanged(String serviceName,
			String propertyName, String newPropertyValue) {
		try{
			if(propertyName.equals("async-transaction-demarcator")){
				// Rules applied between startApplyingNewSet and finishApplyingNewSet make up one
				// new set of async demarcator rules.
				bciRuleApplier.startApplyingNewSet();
				if(StringOperations.isEmpty(propertyName)){
					return;
				}
				String[] interceptorList = StringOperations.parseCommaSeparatedStringToArray(newPropertyValue);
				if(logger.isDebugEnabled()){
					logger.debug("Interceptor List " + Arrays.toString(interceptorList));
				}
				// each entry has the form className/methodName
				for(String className_MethodName : interceptorList){
					// The entry is split at the first "/": "org.example.Consumer/onMessage" gives
					// class org.example.Consumer and method onMessage. Every matching method then
					// gets AsyncTransactionEndDemarcator.
					String className = className_MethodName.substring(0, className_MethodName.indexOf(SEPARATOR));
					String methodName = className_MethodName.substring(className_MethodName.indexOf(SEPARATOR)+1);
					BCIMatchRule matchRule = new BCIMatchRule(POJOMatchTypeBoot.MATCHES_CLASS, className, methodName, AsyncTransactionEndDemarcator.class);
					bciRuleApplier.applyInterceptor(matchRule);
					logger.info("Added rule for async demarcator " + className + "." + methodName);
				}
				bciRuleApplier.finishApplyingNewSet();
			}else if(propertyName.equals("enable-latency-monitoring")){
				setEnabledFromProp(newPropertyValue);
			}
		}catch(UnableToRetransformException e){
			// A failure to retransform is reported through the exception's own sendError, labelled
			// with this method.
			e.sendError(logger, this.getClass().getSimpleName() + ".servicePropertyChanged()");
		}
		
		
	}

	private void setEnabledFromProp(String propValue) {
		// The current flag is passed as the fallback, so a value that cannot be parsed keeps the
		// present state.
		boolean  shouldBeEnabled = StringOperations.safeParseBoolean(propValue, enabled.get());
		enabled.set(shouldBeEnabled);
		logger.info("End to End latency monitoring enabled [" + enabled.get() +"]");
	}
	
	public boolean isEnabled(){
		return enabled.get();
	}
	
	public int getLatencyThreshold(){
		return monitoringConfig.getThreshold();
	}

}
