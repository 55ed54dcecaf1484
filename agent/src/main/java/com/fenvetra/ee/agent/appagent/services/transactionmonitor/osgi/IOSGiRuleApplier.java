/*
 * Contract for objects that install bytecode interception rules through a supplied BCI engine.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.osgi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

public interface IOSGiRuleApplier {
	public void start(IBCIEngineService bciEngine);

}
