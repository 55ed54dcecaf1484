/*
 * Sets up instrumentation for WebSphere's JAX-WS outbound path. The constructor creates the rule
 * applier and binds WASJAXWSServiceInterceptor in the interceptor registry. applyRules then
 * installs, as one rule set, a single rule that attaches WASHttpCorelationInterceptor to the send
 * method of the SOAP-over-HTTP sender. A retransformation failure is reported through the logger
 * instead of being thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxws;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.WASHttpCorelationInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class WASJAXWSRuleApplier  {
	
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WASJAXWSRuleApplier");

    public static final String WAS_JAXWS_HTTP_CORELATOR = "com.ibm.ws.websvcs.transport.http.SOAPOverHTTPSender";
    public static final String WAS_JAXWS_HTTP_CORELATOR_METHOD = "send";
    

    private final BCIRuleApplier ruleApplier;

    public WASJAXWSRuleApplier(IBCIEngineService bciEngineService, ITransactionSnapshotServiceBase snapshotService){
    	 ruleApplier = new BCIRuleApplier(logger, bciEngineService);
        
        // Binds the service interceptor class by name only; no rule in this class attaches it.
        InterceptorClassRegistryBoot.bindClass(WASJAXWSServiceInterceptor.class.getName(), WASJAXWSServiceInterceptor.class);
	
    }
    
    public void applyRules() {
        try {

            ruleApplier.startApplyingNewSet();

            applyCorelationRules();

            ruleApplier.finishApplyingNewSet(); //must be last
        } catch (UnableToRetransformException e) {
            // On failure the finish step is skipped, and the error is logged under the simple
            // class name plus ".applyRules()".
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }
    }
	
    private void applyCorelationRules(){
      // Matches only the method named exactly send on SOAPOverHTTPSender.
      MatchClassNameFilter wasCorelationFilter = new MatchClassNameFilter(WAS_JAXWS_HTTP_CORELATOR,
                new StringMatchBoot(StringMatchBootType.EQUALS, WAS_JAXWS_HTTP_CORELATOR_METHOD));
      TransformationRule wasCorelationRule = new TransformationRule(wasCorelationFilter, WASHttpCorelationInterceptor.class);
      ruleApplier.applyInterceptor(wasCorelationRule);
    }
	
}
